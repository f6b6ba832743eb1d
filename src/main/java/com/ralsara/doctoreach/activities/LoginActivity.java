/*
 * Signs a user in with a mobile number and a one-time code sent by the server. Typing in the
 * mobile field enables the send-code button, and a successful send locks the button behind a
 * 60-second countdown. The login button validates both fields before calling the server. A
 * successful login stores the token and user in the session manager, opens the main screen and
 * finishes this activity, unless the returned user is flagged as not available but confirmed.
 */
package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsara.doctoreach.AppController;
import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.ActivityConst;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.BaseResponse;
import com.ralsara.doctoreach.net.response.UserResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText fieldMobile;
    private EditText fieldVerifyCode;
    private TextView btnGetVerifyCode;
    /**
     * Set to true once a code is sent successfully, back to false when the cooldown ends. While it
     * is true, typing in the mobile field cannot change the send button's state.
     */
    private boolean isSendingLimit = false;

    /**
     * The cooldown started after a successful send, kept so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViews();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            // Cancelling stops onTick and onFinish from updating the button after the activity is
            // gone.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void findViews() {
        fieldMobile = (EditText) findViewById(R.id.field_login_mobile);
        fieldVerifyCode = (EditText) findViewById(R.id.field_login_verify_code);
        btnGetVerifyCode = (TextView) findViewById(R.id.btn_get_verify_code);
    }

    private void setupViews() {
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_relief).setOnClickListener(this);
        btnGetVerifyCode.setOnClickListener(this);
        // The send button starts disabled until the mobile field holds at least 11 characters.
        setVerifyCodeBtnClickable(false);

        fieldMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped during the cooldown so an edit cannot re-enable the button early. The
                // length is not trimmed, so 11 characters including spaces also enable it, while
                // login validation below trims.
                if (!isSendingLimit) {
                    if (s.length() >= 11) {
                        setVerifyCodeBtnClickable(true);
                    } else {
                        setVerifyCodeBtnClickable(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Routes the three views registered in setupViews; any other id is ignored.
        switch (id) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_get_verify_code:
                getVerifyCode();
                break;
            case R.id.tv_relief:
                // Opens the help screen with the agreement address passed under
                // ActivityConst.EXTRA_PARAM.
                Bundle bundle = new Bundle();
                bundle.putString(ActivityConst.EXTRA_PARAM, "http://app.example/agreement");
                ViewsUtils.jumpToHelp(this, bundle);
                break;
        }
    }

    /**
     * Clickability and look change together, so a disabled button is both inert and drawn in the
     * disabled colours.
     */
    private void setVerifyCodeBtnClickable(boolean isClickable) {
        if (isClickable) {
            btnGetVerifyCode.setClickable(true);
            btnGetVerifyCode.setTextColor(getResources().getColor(R.color.white));
            btnGetVerifyCode.setBackgroundResource(R.drawable.bg_btn_submit);
        } else {
            btnGetVerifyCode.setClickable(false);
            btnGetVerifyCode.setTextColor(getResources().getColor(R.color.text_hint_for_black_theme));
            btnGetVerifyCode.setBackgroundColor(getResources().getColor(R.color.btn_disabled_bg));
        }
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        String mobile = fieldMobile.getText().toString();
        showProgressDialog();
        // The number is sent as typed, without trimming or validation; only the button state gates
        // this call.
        ApiManager.getDoctorApi().getAuthCode(mobile, new Callback<BaseResponse>() {
            @Override
            public void success(final BaseResponse res, Response response) {
                dimissProgressDialog();
                LogUtil.e(TAG, ",kkkkkkkkkkkkkkkkkkk, msg:" + res.msg);
                // A code of 0 means success; any other code is turned into a message by NetCode.
                if (res.code == 0) {
                    //开启定时器 禁用获取验证码按钮个60s
                    isSendingLimit = true;
                    setVerifyCodeBtnClickable(false);
                    ToastManager.show(LoginActivity.this, getString(R.string.toast_send_verify_code_successfully));
                    // 60000 ms in total with a 500 ms tick, so the label refreshes twice a second;
                    // with 59500 ms left it shows the button text followed by (59).
                    countDownTimer = new CountDownTimer(60000, 500) {
                        public void onTick(long millisUntilFinished) {
                            btnGetVerifyCode.setText(getString(R.string.btn_get_verify_code) + "(" + millisUntilFinished / 1000 + ")");
                        }

                        public void onFinish() {
                            // Clearing the flag before re-enabling lets the text watcher control
                            // the button again.
                            isSendingLimit = false;
                            btnGetVerifyCode.setText(getString(R.string.btn_get_verify_code));
                            setVerifyCodeBtnClickable(true);
                        }
                    }.start();
                } else {
                    ToastManager.show(LoginActivity.this, NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                // A transport failure shows a generic network-error toast and leaves the button as
                // it was, so the user can retry.
                ToastManager.show(LoginActivity.this, getString(R.string.toast_network_error));
            }
        });
    }

    /**
     * 登录验证
     */
    private boolean validateInput() {
        // Both checks always run, so a bad number and a short code are reported together.
        boolean result = true;
        String verifyCode = fieldVerifyCode.getText().toString();
        // The trimmed number must be exactly 11 characters, while the code needs at least 6; a
        // 10-digit number fails even with a valid code.
        if (fieldMobile.getText().toString().trim().length() != 11) {
            ToastManager.show(this, "请输入正确的手机号码");
            result = false;
        }
        if (verifyCode.length() < 6) {
            fieldVerifyCode.setError(getString(R.string.error_verify_code_format));
            result = false;
        }

        return result;
    }

    private void login() {

        if (validateInput()) {
            // Values are read again untrimmed, so spaces around the number are sent to the server.
            String mobile = fieldMobile.getText().toString();
            String verifyCode = fieldVerifyCode.getText().toString();
            showProgressDialog();
            ApiManager.getDoctorApi().loginByAuthCode(mobile, verifyCode, new Callback<UserResponse>() {
                @Override
                public void success(final UserResponse res, Response response) {
                    dimissProgressDialog();
                    LogUtil.e(TAG, ",lllllllllllllllll msg:" + res.msg);
                    if (res.code == 0) {
                        //存储当前用户
                        getSessionManager().setToken(res.data.token);
                        if (res.data.user == null) {
                            //数据错误
                            ToastManager.show(LoginActivity.this, "数据错误,请重新操作");

                        } else {

                            User tmpUser = res.data.user;
                            // Only the combination of not available and confirmed stops here with
                            // a review message; every other combination, including not confirmed,
                            // continues.
                            if (!tmpUser.available && tmpUser.confirmed) {
                                //账户正在审核中
                                ToastManager.show(LoginActivity.this, "你的账户正在审核，请耐心等待!");
                            } else {
                                // Storing the user first means the session manager handed to
                                // jumpMainJudgement already holds it; setAlias and finish follow
                                // so this screen leaves the back stack.
                                getSessionManager().updateUser(tmpUser);

                                ViewsUtils.jumpMainJudgement(LoginActivity.this, null, getSessionManager());
                                AppController.getInstance().setAlias();
                                finish();
                            }
                        }
                    } else {
                        ToastManager.show(LoginActivity.this, NetCode.getCodeString(res.code));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    dimissProgressDialog();
                    ToastManager.show(LoginActivity.this, getString(R.string.toast_network_error));
                }
            });
        }

    }
}
