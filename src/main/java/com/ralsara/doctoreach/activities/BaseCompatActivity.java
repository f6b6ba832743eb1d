package com.ralsara.doctoreach.activities;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that host support fragments. One progress dialog is created on first use
 * and reused.
 */
public class BaseCompatActivity extends FragmentActivity {
    protected final String TAG = getClass().getSimpleName();

    private ProgressDialog progressDialog;

    public void showProgressDialog() {
        showProgressDialog(false, "加载中...");
    }

    public void showProgressDialog(boolean cancelable, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setCancelable(cancelable);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dimissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
