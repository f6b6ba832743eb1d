/*
 * Popup list of strings shown in a dialog. setListData replaces the contents and preselects the
 * first entry. A tap records its position and closes the dialog. getSelectedString and
 * getSelectionPosition then report the choice.
 */
package com.ralsara.doctoreach.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.adapters.AdapterString;
import com.ralsara.doctoreach.helpers.Utils;

import java.util.ArrayList;

public class DialogSpinnerText extends Dialog implements AdapterView.OnItemClickListener {
    private AdapterString adapter;

    private ListView listView;

    /**
     * -1 means no selection. It stays -1 until a non-empty list is set.
     */
    private int selectedPosition = -1;

    public String choosed = "";

    public DialogSpinnerText(Context context) {
        super(context, R.style.dialog_nobg);
        initViews();
    }

    private void initViews() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        listView = new ListView(getContext());
        setContentView(listView, lp);
        listView.setBackgroundResource(R.drawable.kuang_blue_gray);

        adapter = new AdapterString(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setSelected(true);

    }


    /**
     * Clears first, so a null list leaves the adapter empty. selectedPosition becomes 0 only when
     * items exist; otherwise it keeps its earlier value.
     */
    public void setListData(ArrayList<String> list) {
        adapter.clearData();
        if (list != null) {
            adapter.addList(list);
            if (adapter.getCount() > 0) {
                selectedPosition = 0;
            }
        }

    }


    public int getDialogListHeight() {
        return Utils.getListViewHeight(listView);
    }

    /**
     * An empty adapter returns "" instead of indexing with a stale or -1 position.
     */
    public String getSelectedString() {
        if (adapter.getCount() <= 0)
            return "";
        else
            return adapter.getItem(selectedPosition);
    }

    public int getSelectionPosition() {
        return selectedPosition;
    }

    @Override
    public void show() {

        super.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

           // The tapped position is stored before dismissing, so the caller can read it once the
           // dialog closes.
           selectedPosition=position;
        dismiss();// close popup list
    }

}
