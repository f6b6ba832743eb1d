package com.ralsara.doctoreach.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Locale;

/**
 * Bottom popup with a date picker (no later than today) and a confirm button. Only the button
 * dismisses it: it takes the picked day, then the caller's OnDismissListener runs.
 */
public class SelectBirthday extends PopupWindow {
    private DatePicker datePicker;
    private String selectedDay;

    public SelectBirthday(Activity activity) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        Button btn_confirm = new Button(activity);
        btn_confirm.setText("确定");
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDay = String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
                        datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                dismiss();
            }
        });
        layout.addView(btn_confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        datePicker = new DatePicker(activity);
        datePicker.setMaxDate(System.currentTimeMillis());
        layout.addView(datePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The confirmed day as yyyy-MM-dd, or null before the first confirm.
     */
    public String getSelectedDay() {
        return selectedDay;
    }
}
