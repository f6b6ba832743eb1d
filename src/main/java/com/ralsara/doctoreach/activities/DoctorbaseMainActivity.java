package com.ralsara.doctoreach.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.ActivityConst;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.fragments.FragmentMyConsultUpper;
import com.ralsara.doctoreach.fragments.FragmentQRCreateConsult;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.User;

/**
 * Main screen. An upper doctor sees the consults sent to him, every other user the panel that
 * creates a consult; both live in content_main.
 */
public class DoctorbaseMainActivity extends BaseActivity implements View.OnClickListener {
    private FragmentMyConsultUpper fragmentMyConsultUpper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctorbase_main);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("首页");
        findViewById(R.id.tv_myconsult).setOnClickListener(this);
        findViewById(R.id.tv_friend).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);
        findViewById(R.id.tv_account).setOnClickListener(this);
    }

    private void initData() {
        User user = getSessionManager().getUser();
        if (CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equals(user.userType)) {
            fragmentMyConsultUpper = new FragmentMyConsultUpper();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragmentMyConsultUpper).commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, new FragmentQRCreateConsult()).commit();
        }
        registerReceiver(new String[]{"action_newhealth"});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_myconsult:
                ViewsUtils.jumpToMyConsult(this, null);
                break;
            case R.id.tv_friend:
                ViewsUtils.jumpToFriend(this, null);
                break;
            case R.id.tv_setting:
                ViewsUtils.jumpToSetting(this, null);
                break;
            case R.id.tv_account:
                Bundle bundle = new Bundle();
                bundle.putString(ActivityConst.EXTRA_PARAM, ActivityConst.EXTRA_USER.DETAIL.getData());
                ViewsUtils.jumpToUserDetail(this, bundle);
                break;
        }
    }

    @Override
    protected void handleReceiver(Context context, Intent intent) {
        // The fragment's list exists only once its view has been created.
        if (fragmentMyConsultUpper != null && fragmentMyConsultUpper.getView() != null) {
            fragmentMyConsultUpper.requestNewConsult();
        }
    }
}
