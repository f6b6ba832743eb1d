/*
 * Confirmation dialog built from the dialog_confirm layout. It shows a content text with left,
 * middle and right buttons whose click listeners the caller supplies. An arbitrary data object can
 * be attached with setDialogData and read back inside those listeners through getDialogData.
 */
package com.ralsara.doctoreach.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralsara.doctoreach.R;

public class DialogConfirm extends Dialog{
    private TextView tv_content;
    private Object data;


    public DialogConfirm(Context context) {
        super(context, R.style.dialog_normal);
        initViews();
    }

    private void initViews() {

        setContentView(R.layout.dialog_confirm);
        tv_content = (TextView) findViewById(R.id.content);
    }

    public void setContentText(String text) {
        // Concatenating with "" turns a null argument into the text "null" instead of passing null
        // to setText.
        tv_content.setText("" + text);
    }

    /**
     * Each setter finds its button by id every time it is called; this works because the
     * constructor has already set the content view.
     */
    public void setLeftListner(View.OnClickListener listener) {
        findViewById(R.id.left).setOnClickListener(listener);
    }
    public void setMiddleListener(View.OnClickListener listener){
        findViewById(R.id.middle).setOnClickListener(listener);
    }
    public void setRightListener(View.OnClickListener listener){
        findViewById(R.id.right).setOnClickListener(listener);
    }

    public void setDialogData(Object data) {
        this.data = data;
    }

    public Object getDialogData() {
        return data;
    }
}
