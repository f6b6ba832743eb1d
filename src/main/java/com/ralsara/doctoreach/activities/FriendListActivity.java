package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.adapters.AdapterFriend;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.FriendResponse;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The user's friend records, sent and received. Incoming requests are accepted or rejected
 * through AdapterFriend's dialog.
 */
public class FriendListActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private AdapterFriend adapterFriend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendlist);
        findViews();
        setupViews();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.listView);
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("我的好友");
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_add).setOnClickListener(this);
        adapterFriend = new AdapterFriend(this);
        listView.setAdapter(adapterFriend);
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestFriends();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_add:
                ViewsUtils.jumpToAddFriend(this, null);
                break;
        }
    }

    private void requestFriends() {
        showProgressDialog();
        ApiManager.getDoctorApi().getMyFriends(getSessionManager().getToken(), new HashMap<String, Object>(), new Callback<FriendResponse>() {
            @Override
            public void success(FriendResponse res, Response response) {
                dimissProgressDialog();
                if (res.code == 0) {
                    adapterFriend.clearData();
                    adapterFriend.addAllData(res.data.friends, true);
                } else {
                    ToastManager.show(FriendListActivity.this, NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                ToastManager.show(FriendListActivity.this, getString(R.string.toast_network_error));
            }
        });
    }
}
