/*
 * Shows a patient's QR code and details so a doctor can confirm or fill in missing ones, then
 * sends them to the server. onCreate finds the views, wires the click handlers and fills the form
 * from the Visit passed in the launching Intent. Fields the patient already has are shown
 * read-only; empty ones stay editable, with a pop-up picker for the birthday. The confirm button
 * checks the phone and birthday, posts the values with the session token, and on a zero result
 * code opens the consult screen with the returned Visit and closes this one.
 */
package com.ralsara.doctoreach.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitSingleResponse;
import com.ralsara.doctoreach.views.SelectBirthday;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PatientConfirmActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_qrcode;
    private TextView tv_clinicCardNo;
    private EditText et_name;
    private RadioGroup radioGroup;
    private TextView tv_sex;
    private TextView tv_birthday;
    private EditText et_phone;

    /**
     * Bottom pop-up date picker; its selected day is both shown (as an age) and sent as the
     * birthday.
     */
    private SelectBirthday selectBirthday;
    /**
     * Visit received through the Intent extras; every later step reads the patient and doctor ids
     * from it.
     */
    private Visit visit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patientconfirm);
        findViews();
        setupViews();
        // Must run after findViews, because it writes into the views found there.
        initData();
    }

    private void findViews() {
        iv_qrcode = (ImageView) findViewById(R.id.qrcode);
        tv_clinicCardNo = (TextView) findViewById(R.id.cardno);
        et_name = (EditText) findViewById(R.id.name);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_birthday = (TextView) findViewById(R.id.birthday);
        et_phone = (EditText) findViewById(R.id.phone);
    }

    private void setupViews() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("确认患者信息");
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
    }

    private void initData() {
        // The extras must hold a Visit under "extra_params"; without extras or that key the screen
        // cannot be built.
        visit = (Visit) getIntent().getExtras().getSerializable("extra_params");
        initInfo();
        selectBirthday = new SelectBirthday(this);
        selectBirthday.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The text shows the value Utils.getAge returns for the picked day, not the date
                // itself, so the birthday check on confirm only sees that this text is non-empty.
                tv_birthday.setText("" + Utils.getAge(selectBirthday.getSelectedDay()));
            }
        });
    }

    private void initInfo() {
        initQrCode();
        final User patient = visit.patientId;
        tv_clinicCardNo.setText("No. " + patient.clinicCardNo);
        // 需要确认的值
        if (patient.mobile == null || patient.mobile.trim().length() == 0) {
        } else {
            et_phone.setText("" + patient.mobile);
            // Removing the key listener stops the EditText from accepting typed input, so the
            // stored mobile cannot be changed.
            et_phone.setKeyListener(null);
        }
        if (patient.firstName == null || patient.firstName.trim().length() == 0) {
        } else {
            et_name.setText("" + patient.firstName);
            et_name.setKeyListener(null);
        }
        if (patient.birthday == null || patient.birthday.trim().length() == 0) {
        } else {
            tv_birthday.setText("" + Utils.getAge(patient.birthday));
            // Dropping the click listener means the birthday picker can no longer be opened for a
            // patient whose birthday is known.
            tv_birthday.setOnClickListener(null);
        }
        // An unknown sex shows the radio group to choose from; a known one is shown as plain text,
        // and that visibility is what requestConfirmVisitUserInfo checks later.
        if (patient.sex == null || patient.sex.trim().length() == 0) {
            radioGroup.setVisibility(View.VISIBLE);
            tv_sex.setVisibility(View.GONE);
        } else {
            radioGroup.setVisibility(View.GONE);
            tv_sex.setVisibility(View.VISIBLE);
            tv_sex.setText("" + patient.sex);
        }
    }

    private void initQrCode() {
        int screen_width = getScreenWidth();
        // Sizes scale with screen width: on a 1080-pixel-wide screen the QR code is 1080*125/480 =
        // 281 px square and the centre icon 1080*20/480 = 45 px, using integer division.
        int qrCodeWidth = screen_width * 125 / 480;
        int picWidth = screen_width * 20 / 480;
        User user = visit.patientId;
        // Stays null if decoding the drawable throws, and null is then passed on as the icon.
        Bitmap bitmap_icon = null;
        try {
            bitmap_icon = BitmapFactory.decodeResource(getResources(), R.drawable.profle);
        } catch (Exception e) {
        }
        // The QR content is a JSON object holding the patient id, clinic card number and a fixed
        // product value.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", user._id);
            jsonObj.put("cardNo", user.clinicCardNo);
            jsonObj.put("product", "clinic.product.example");
            Bitmap bitmap = Utils.createQRCodeBitmap(jsonObj.toString(), bitmap_icon, picWidth, qrCodeWidth,
                    qrCodeWidth);
            iv_qrcode.setImageBitmap(bitmap);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.birthday:
                selectBirthday.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.confirm:
                requestConfirmVisitUserInfo();
                break;
            default:
                break;
        }
    }

    private void requestConfirmVisitUserInfo() {
        // The trimmed phone must have exactly 11 characters; the birthday text only has to be
        // non-empty. Either failure shows a toast and sends nothing.
        if (et_phone.getText().toString().trim().length() != 11) {
            ToastManager.show(this, "请输入正确的手机号码");
            return;
        } else if (tv_birthday.getText().toString().length() == 0) {
            ToastManager.show(this, "请选择患者的出生日期");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("id", visit._id);
        params.put("firstName", et_name.getText().toString());
        // A known sex (radio group hidden) is sent as stored. Otherwise anything other than radio1
        // being checked, including no selection, sends the second value.
        if (radioGroup.getVisibility() == View.GONE) {
            params.put("sex", visit.patientId.sex);
        } else if (radioGroup.getCheckedRadioButtonId() == R.id.radio1) {
            params.put("sex", "男");
        } else {
            params.put("sex", "女");
        }
        // The birthday sent always comes from the picker's selected day, not from the stored
        // patient value.
        params.put("birthday", selectBirthday.getSelectedDay());
        params.put("mobile", et_phone.getText().toString());
        params.put("patientId", visit.patientId._id);
        params.put("basedoctorId", visit.basedoctorId._id);

        // The session token goes with the request; the Callback runs success or failure when the
        // call finishes.
        ApiManager.getDoctorApi().confirmVisitUserInfo(getSessionManager().getToken(), params,
                new Callback<VisitSingleResponse>() {

                    @Override
                    public void success(VisitSingleResponse res, Response response) {
                        dimissProgressDialog();
                        LogUtil.e(TAG, ",lllllllllllllllll msg:" + res.msg);
                        // Code 0 means the server accepted the data; the returned Visit is handed
                        // to the consult screen in the same "extra_params" key this screen reads.
                        if (res.code == 0) {
                            LogUtil.e(TAG, ",llll88888 ddddd:" + res.data.visit.patientId.toString());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("extra_params", res.data.visit);
                            ViewsUtils.jumpToConsult(PatientConfirmActivity.this, bundle);
                            finish();
                        } else {
                            // A nonzero code is turned into a message by NetCode and the form
                            // stays open for another try.
                            ToastManager.show(PatientConfirmActivity.this, NetCode.getCodeString(res.code));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dimissProgressDialog();
                        ToastManager.show(PatientConfirmActivity.this,
                                getString(R.string.toast_network_error));
                    }
                });
    }
}
