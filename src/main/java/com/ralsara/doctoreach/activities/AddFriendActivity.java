/*
 * Screen for finding a user by phone number and listing the matches. onCreate binds the views
 * first, because setupViews attaches listeners to them. A text watcher keeps the input at 11
 * characters or fewer. The search view checks the length and then calls searchUser with the
 * session token. Matches replace the adapter's rows, while an empty result or a non-zero code only
 * shows a toast and leaves the previous rows in place.
 */
package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.adapters.AdapterAddFriend;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.UserResponse;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {

    private SwipyRefreshLayout swipeLayout;
    private TextView tv_search;
    private EditText et_search;
    private ListView userListView;
    /**
     * Holds the rows shown in userListView; created in findViews and filled only by a successful
     * non-empty search.
     */
    private AdapterAddFriend adapterAddFriend;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfriend);
        findViews();
        setupViews();
    }

    private void findViews() {
        et_search = (EditText) findViewById(R.id.editText);
        swipeLayout = (SwipyRefreshLayout) findViewById(R.id.layout_swipe);
        userListView = (ListView) findViewById(R.id.listView);
        adapterAddFriend = new AdapterAddFriend(this);
        userListView.setAdapter(adapterAddFriend);
        tv_search = (TextView) findViewById(R.id.search);

    }


    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("好友添加");
        tv_search.setOnClickListener(this);
        ImageView iv_back=(ImageView)findViewById(R.id.iv_back);
        iv_back.setImageResource(R.drawable.ic_arrow_back_white);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);

        swipeLayout
                .setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh(SwipyRefreshLayoutDirection direction) {
                        // No reload happens here; the indicator is switched off as soon as a pull
                        // starts, so the spinner never stays on.
                        swipeLayout.setRefreshing(false);
                    }
                });

        et_search.addTextChangedListener(new TextWatcher() {
            // Snapshot of the text taken in beforeTextChanged, used to roll back an edit that
            // pushes the length past 11.
            String stringBefore = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: with 11 digits typed, a 12th makes the length 12, so the 11-digit
                // snapshot is restored and a toast is shown. The restoring setText fires this
                // watcher again, but that pass sees length 11 and does nothing.
                if (et_search.getText().toString().length() > 11) {
                    et_search.setText("" + stringBefore);
                    // setText resets the cursor, so it is moved back to the end to keep the typing
                    // position.
                    et_search.setSelection(et_search.getText().length());
                    ToastManager.show(AddFriendActivity.this, "手机号不正确");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                stringBefore = et_search.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.search:
                requestSearchUser();
                break;
        }
    }

    private void requestSearchUser() {
        // Checks the trimmed length: empty gets one toast and any length other than 11 gets
        // another, so only exactly 11 characters reach the network call.
        if (et_search.getText().toString().trim().length() == 0) {
            ToastManager.show(AddFriendActivity.this, "输入不正确");
        } else if (et_search.getText().toString().trim().length() != 11) {
            ToastManager.show(AddFriendActivity.this, "请输入正确的手机号码");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("keyword", et_search.getText().toString());
            // Shown before the request; both callbacks dismiss it, so it closes on success, on an
            // error code and on failure.
            showProgressDialog();
            ApiManager.getDoctorApi().searchUser(getSessionManager().getToken(), params,
                    new Callback<UserResponse>() {

                        @Override
                        public void success(UserResponse res, Response response) {
                            dimissProgressDialog();
                            if (res.code == 0) {
                                // An empty list keeps the old results visible; otherwise the old
                                // rows are cleared before the new users are added.
                                if (res.data.users.size() == 0) {
                                    ToastManager
                                            .show(AddFriendActivity.this, "无搜索用户");
                                } else {
                                    adapterAddFriend.clearData();
                                    adapterAddFriend.addAllData(res.data.users, true);
                                }
                            } else {
                                // Any non-zero code is turned into a message through NetCode and
                                // the list stays as it was.
                                ToastManager.show(AddFriendActivity.this,
                                        NetCode.getCodeString(res.code));
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dimissProgressDialog();
                            ToastManager.show(AddFriendActivity.this,
                                    getString(R.string.toast_network_error));
                        }
                    });
        }
    }

}
