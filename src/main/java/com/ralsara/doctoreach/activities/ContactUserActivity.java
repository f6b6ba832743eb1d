package com.ralsara.doctoreach.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.adapters.AdapterContaceUser;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.UserResponse;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends the phone numbers of the device's contacts to the server and lists the doctors found
 * among them. The next button goes on to the main screen whether or not any were found.
 */
public class ContactUserActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_CONTACTS = 1001;

    private ListView listView;
    private AdapterContaceUser adapterContaceUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactuser);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.listView);
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("通讯录中的医生");
        findViewById(R.id.btn_next).setOnClickListener(this);
        adapterContaceUser = new AdapterContaceUser(this);
        listView.setAdapter(adapterContaceUser);
    }

    private void initData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
        } else {
            requestContactUser();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestContactUser();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                ViewsUtils.jumpMainJudgement(this, null, getSessionManager());
                finish();
                break;
        }
    }

    /**
     * Digits only; a longer number keeps its last 11 digits, which drops a country code like 86.
     */
    private Set<String> readPhoneNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return numbers;
        }
        while (cursor.moveToNext()) {
            String number = cursor.getString(0);
            if (number == null) {
                continue;
            }
            number = number.replaceAll("[^0-9]", "");
            if (number.length() > 11) {
                number = number.substring(number.length() - 11);
            }
            if (number.length() != 0) {
                numbers.add(number);
            }
        }
        cursor.close();
        return numbers;
    }

    private void requestContactUser() {
        Set<String> numbers = readPhoneNumbers();
        LogUtil.d(TAG, "contacts:" + numbers.size());
        if (numbers.isEmpty()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("phoneNumbers", TextUtils.join(",", numbers));
        showProgressDialog();
        ApiManager.getDoctorApi().uploadContact(getSessionManager().getToken(), params, new Callback<UserResponse>() {
            @Override
            public void success(UserResponse res, Response response) {
                dimissProgressDialog();
                if (res.code == 0) {
                    adapterContaceUser.addAllData(res.data.friends, true);
                } else {
                    ToastManager.show(ContactUserActivity.this, NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                ToastManager.show(ContactUserActivity.this, getString(R.string.toast_network_error));
            }
        });
    }
}
