/*
 * Starts a visit from a patient's phone number and a verification code sent to that phone, or
 * switches to a QR-based screen. A phone entry of 11 or more characters enables the code button. A
 * successful code request disables the button and starts a countdown on handler, which re-enables
 * the button when the countdown ends. Confirm checks the phone (exactly 11 characters after trim)
 * and the code (at least 6 characters), then calls createVisitByMobile and passes the returned
 * visit to the patient-confirm screen in a Bundle under "extra_params".
 */
package com.ralsara.doctoreach.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseCompatActivity;
import com.ralsara.doctoreach.activities.BaseFragment;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.BaseResponse;
import com.ralsara.doctoreach.net.response.VisitSingleResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragmentCreateConsult extends BaseFragment implements View.OnClickListener {

    private View mView;
    private EditText et_phone, et_validateCode;
    private TextView btnGetVerifyCode;
    private boolean isSendingLimit = false; // 手机号发送的次数限制

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and listener setup happen once. Later calls reuse the cached view after
        // detaching it from its old parent.
        if (mView == null) {
            mView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_createconsult, container, false);
            findViews();
            setupViews();
        } else {
            ViewGroup viewParent = (ViewGroup) mView.getParent();
            if (viewParent != null) {
                viewParent.removeAllViews();
            }
        }
        return mView;
    }

    private void findViews() {
        et_phone = (EditText) this.mView.findViewById(R.id.phone);
        et_validateCode = (EditText) this.mView.findViewById(R.id.field_login_verify_code);
        btnGetVerifyCode = (TextView) this.mView.findViewById(R.id.btn_get_verify_code);
    }

    private void setupViews() {
        mView.findViewById(R.id.confirm).setOnClickListener(this);
        mView.findViewById(R.id.qrcode).setOnClickListener(this);
        btnGetVerifyCode.setOnClickListener(this);

        // The button starts disabled until the phone field reaches the required length.
        setVerifyCodeBtnClickable(false);
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once isSendingLimit is true, the watcher no longer changes the button. The shown
                // code never resets the flag, so after a successful send only the countdown's end
                // re-enables the button.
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

    /**
     * Changes clickability and look together, so the button is never clickable while it looks
     * disabled, or the reverse.
     */
    private void setVerifyCodeBtnClickable(boolean isClickable) {
        if (isClickable) {
            btnGetVerifyCode.setClickable(true);
            btnGetVerifyCode.setTextColor(mView.getContext().getResources().getColor(R.color.white));
            btnGetVerifyCode.setBackgroundResource(R.drawable.bg_btn_submit);
        } else {
            btnGetVerifyCode.setClickable(false);
            btnGetVerifyCode.setTextColor(mView.getContext().getResources().getColor(R.color.text_hint_for_black_theme));
            btnGetVerifyCode.setBackgroundColor(mView.getContext().getResources().getColor(R.color.btn_disabled_bg));
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_verify_code:
                getVerifyCode();
                return;
            case R.id.qrcode:
                // The QR screen replaces this one in the content_main container. commit() is
                // called without addToBackStack.
                getFragmentManager().beginTransaction().replace(R.id.content_main, new FragmentQRCreateConsult()).commit();
                return;
            case R.id.confirm:
                requestCreateVisit();
                return;
            default:
                return;
        }
    }

    private void getVerifyCode() {
        // Raw, untrimmed field text is sent. The only gate is the watcher enabling the button at
        // 11 or more characters.
        String mobile = et_phone.getText().toString();
        ((BaseCompatActivity) getActivity()).showProgressDialog(false, "验证码请求中...");
        ApiManager.getDoctorApi().getAuthCode(mobile, new Callback<BaseResponse>() {
            public void success(BaseResponse res, Response response) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                LogUtil.e("CreateConsult", ",kkkkkkkkkkkkkkkkkkk, msg:" + res.msg);
                if (res.code == 0) {
                    // Blocks the phone watcher from re-enabling the button while the countdown
                    // runs.
                    isSendingLimit = true;
                    setVerifyCodeBtnClickable(false);
                    ToastManager.show(mView.getContext(), getString(R.string.toast_send_verify_code_successfully));

                    Message message = new Message();
                    // Starting value of the countdown. handler counts it down one step per second.
                    message.arg1 = 60;
                    handler.sendMessage(message);
                } else {
                    ToastManager.show(mView.getContext(), NetCode.getCodeString(res.code));
                }
            }

            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });
    }

    /**
     * Both checks always run, so both errors can show at once. The method returns false if either
     * check fails.
     */
    private boolean validateInput() {
        boolean result = true;
        String verifyCode = et_validateCode.getText().toString();

        if (et_phone.getText().toString().trim().length() != 11) {
            ToastManager.show(mView.getContext(), "请输入正确的手机号码");
            result = false;
        }

        // Only a minimum length is checked, and the error is shown on the field itself.
        if (verifyCode.length() < 6) {
            et_validateCode.setError(getString(R.string.error_verify_code_format));
            result = false;
        }
        return result;
    }

    private void requestCreateVisit() {
        if (!validateInput()) {
            return;
        }
        ((BaseCompatActivity) getActivity()).showProgressDialog(false, "验证码请求中...");
        // The phone is trimmed here but the code is sent as typed.
        ApiManager.getDoctorApi().createVisitByMobile(SessionManager.getInstance(mView.getContext()).getToken(), et_phone.getText().toString().trim(), et_validateCode.getText().toString(), new Callback<VisitSingleResponse>() {
            public void success(VisitSingleResponse res, Response response) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();

                if (res.code == 0) {
                    Bundle bundle = new Bundle();
                    // The returned visit travels as a Serializable extra under the key
                    // "extra_params".
                    bundle.putSerializable("extra_params", res.data.visit);

                    ViewsUtils.jumpToPatientConfirm(getContext(), bundle);
                } else ToastManager.show(mView.getContext(), NetCode.getCodeString(res.code));
            }

            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });
    }

    /**
     * Each message carries the remaining count in arg1. The label shows arg1 minus one, and the
     * handler posts a new message with that value one second later. With 60, the label shows 59
     * first and 0 last; the next message computes -1, restores the plain label and re-enables the
     * button, about 60 seconds after the first message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int time = msg.arg1 - 1;
            if (time < 0) {
                btnGetVerifyCode.setText(mView.getContext().getString(R.string.btn_get_verify_code));
                setVerifyCodeBtnClickable(true);
            } else {
                btnGetVerifyCode.setText(mView.getContext().getString(R.string.btn_get_verify_code) + "(" + time + ")");
                Message message = new Message();
                message.arg1 = time;
                handler.sendMessageDelayed(message, 1000);
            }
        }
    };

}
