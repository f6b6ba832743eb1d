/*
 * Collects a doctor's name, province, city, hospital, ID-card number and an image verification
 * code, and submits them for license validation. The form starts from the signed-in user's stored
 * details, with province and city picked in a positioned DialogCity and the hospital in a spinner
 * dialog. The hospital list is fetched once and filtered by the chosen province and city whenever
 * the city dialog closes. Each onResume reloads the verification image on a background thread and
 * hands the bitmap to the main thread through the Handler. A successful submit stores the returned
 * user and moves on; any failure reloads the verification image.
 */
package com.ralsara.doctoreach.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.HospitalsEntity;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.StationResponse;
import com.ralsara.doctoreach.net.response.UserResponse;
import com.ralsara.doctoreach.views.DialogCity;
import com.ralsara.doctoreach.views.DialogSpinnerText;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QualificationValidateActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_name;
    /**
     * 所在省份
     */
    private TextView tv_province;
    /**
     * 所在城市
     */
    private TextView tv_city;
    /**
     * 执业医院
     */
    private EditText et_hospital;
    /**
     * 身份证件号
     */
    private EditText et_idCard;
    /**
     * 验证码编辑框
     */
    private EditText et_validateCode;

    /**
     * Shows the verification image; tapping it loads a new one.
     */
    private ImageView iv_getCode;
    /**
     * Hospital picker; its list is refilled by resetHospital and its selection copied into
     * et_hospital when it closes.
     */
    private DialogSpinnerText dialogSpinner_station;
    /**
     * Shared province/city picker; the same dialog is switched between province and city lists
     * before each show.
     */
    private DialogCity dialogCity = null;
    /**
     * All hospitals from the server; empty until requestHospital succeeds, which is what onResume
     * uses to decide whether to fetch again.
     */
    private ArrayList<HospitalsEntity> list_stations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qualificationvalidate);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
        et_name = (EditText) findViewById(R.id.name);
        tv_province = (TextView) findViewById(R.id.province);
        tv_city = (TextView) findViewById(R.id.city);
        et_hospital = (EditText) findViewById(R.id.hospital);
        et_idCard = (EditText) findViewById(R.id.idcard);
        et_validateCode = (EditText) findViewById(R.id.validatecode);
        iv_getCode = (ImageView) findViewById(R.id.validatehint);
    }

    private void setupViews() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("执业资格验证");

        findViewById(R.id.config).setOnClickListener(this);
        findViewById(R.id.healthambassador).setOnClickListener(this);
        iv_getCode.setOnClickListener(this);
        tv_province.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        et_hospital.setOnClickListener(this);
    }

    private void initData() {
        // Both dialogs must exist before initInfo runs and before resetHospital can use the
        // spinner.
        initDialogCity();
        initDialogStation();
        // Runs after initDialogCity, so the stored user's province, city and hospital overwrite
        // the dialog's defaults.
        initInfo();
    }

    private void initDialogCity() {
        dialogCity = new DialogCity(this);
        tv_province.setText("" + dialogCity.getProvinceString());
        tv_city.setText("" + dialogCity.city);
        dialogCity.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tv_province.setText("" + dialogCity.getProvinceString());
                // The province is always copied back, but the city only when the dialog has one.
                if (dialogCity.city != null) {
                    tv_city.setText("" + dialogCity.city);
                }
                // A new province or city makes the current hospital invalid, so the list is
                // rebuilt for the new place.
                resetHospital();
            }

        });
    }

    private void initDialogStation() {
        dialogSpinner_station = new DialogSpinnerText(this);
        dialogSpinner_station.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                et_hospital.setText("" + dialogSpinner_station.getSelectedString());
            }

        });

    }

    private void initInfo() {
        User user = getSessionManager().getUser();
        /**
         * 姓名
         */
        et_name.setText(user.firstName);
        /**
         * 所在省份
         */
        tv_province.setText(user.province);
        /**
         * 所在城市
         */
        tv_city.setText(user.city);
        /**
         * 执业医院
         */
        et_hospital.setText(user.institutions);
        /**
         * 身份证件号
         */
        et_idCard.setText(user.qualification);
    }

    /**
     * Keeps only hospitals whose province and city equal the trimmed field text, ignoring case,
     * then preselects the first match. With no matches the field is emptied and shows a hint
     * instead.
     */
    private void resetHospital() {

        String str_province = tv_province.getText().toString().trim();
        String str_city = tv_city.getText().toString().trim();
        ArrayList<String> arrayList_stations = new ArrayList<String>();
        for (int i = 0; i < list_stations.size(); i++) {
            HospitalsEntity hospitalsEntity = list_stations.get(i);
            if (str_province.equalsIgnoreCase(hospitalsEntity.province)
                    && str_city.equalsIgnoreCase(hospitalsEntity.city)) {
                arrayList_stations.add(hospitalsEntity.name);
            }
        }
        dialogSpinner_station.setListData(arrayList_stations);
        // Cleared first so that an empty result does not leave a hospital from another place in
        // the field.
        et_hospital.setText("");
        if (arrayList_stations.size() == 0) {
            et_hospital.setHint("该地区暂无医院数据");
        } else {
            et_hospital.setText("" + arrayList_stations.get(0));
        }

    }

    /**
     * Places the city dialog directly below the province field, as wide as the field and centred
     * horizontally.
     */
    private void setDialogOnProvincePosition() {
        int down = tv_province.getBottom();
        int width = tv_province.getWidth();
        Window window = dialogCity.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        wl.y = down;
        wl.width = width;
        // Height is the list's own height, capped to the room below the field less 100 px: with a
        // screen height of 1920 and a field bottom at 400, the cap is 1420, so a 1600 px list is
        // cut to 1420.
        int canSetDialogListHeight = getScreenHeight() - down - 100;
        if (dialogCity.getDialogListHeight() <= canSetDialogListHeight) {
            wl.height = dialogCity.getDialogListHeight();
        } else {
            wl.height = canSetDialogListHeight;
        }
        window.setAttributes(wl);
    }

    private void setDialogOnCityPosition() {
        int down = tv_city.getBottom();
        int width = tv_city.getWidth();
        Window window = dialogCity.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Same sizing as for the province, but top gravity only, without horizontal centring.
        wl.gravity = Gravity.TOP;
        wl.y = down;
        wl.width = width;
        int canSetDialogListHeight = getScreenHeight() - down - 100;
        if (dialogCity.getDialogListHeight() <= canSetDialogListHeight) {
            wl.height = dialogCity.getDialogListHeight();
        } else {
            wl.height = canSetDialogListHeight;
        }
        window.setAttributes(wl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.province:
                // The adapter is set before positioning, so getDialogListHeight reflects the list
                // about to be shown.
                dialogCity.setProvinceAdapter();
                setDialogOnProvincePosition();
                dialogCity.show();
                break;
            case R.id.city:
                dialogCity.setCityAdapter();
                setDialogOnCityPosition();
                dialogCity.show();
                break;
            case R.id.hospital:
                dialogSpinner_station.show();
                break;
            case R.id.validatehint:
                getValidateCode();
                break;
            case R.id.config:
                btnConfig();
                break;
            case R.id.healthambassador:
                // Leaves for the health ambassador validation screen and removes this one from the
                // back stack.
                ViewsUtils.jumpToHealAmbassadorValidate(this, null);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void btnConfig() {
        // Only an empty verification code is caught here; all other fields go to the server
        // unchecked.
        if (et_validateCode.getText().toString().trim().length() == 0) {
            ToastManager.show(this, "验证码不能为空");
        } else {
            doctorValidate();
        }
    }

    @Override
    protected void onResume() {
        // The verification image is reloaded on every resume, while hospitals are fetched only
        // while none have been loaded yet.
        super.onResume();
        getValidateCode();
        if (list_stations.size() == 0) {
            requestHospital();
        }
    }

    private void getValidateCode() {
        // The progress dialog opened here is dismissed by the Handler once the bitmap arrives.
        showProgressDialog(false, "正在加载验证码，请稍候");
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message message = new Message();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", getSessionManager().getToken());
                // Fetched off the main thread with the session token in the Authorization header;
                // the result, possibly null, is posted to the Handler.
                message.obj = Utils.getHttpBitmap(ApiManager.getHost() + "/v1/nhfpc/doctorsearchVerifyCode",
                        headers);
                handler.sendMessage(message);
            }
        }).start();

    }

    private void requestHospital() {
        showProgressDialog(false, "服务站数据加载中，请稍候");
        ApiManager.getDoctorApi().getHospitals(getSessionManager().getToken(), new Callback<StationResponse>() {

            @Override
            public void success(StationResponse res, Response response) {
                dimissProgressDialog();
                // Code 0 with a hospital list replaces the stored list and refilters it; a null
                // list shows a toast and leaves the stored list empty.
                if (res.code == 0) {
                    list_stations.clear();
                    if (res.data.hospitals == null) {
                        ToastManager.show(QualificationValidateActivity.this, "医院数据查询失败");
                    } else {
                        list_stations.addAll(res.data.hospitals);
                        resetHospital();
                    }
                } else if (res.code == 900) {
                    Intent intent = new Intent();
                    intent.setClass(QualificationValidateActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    ToastManager.show(QualificationValidateActivity.this, NetCode.getCodeString(res.code));
                }

            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                ToastManager.show(QualificationValidateActivity.this,
                        getString(R.string.toast_network_error));
            }
        });
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and can
     * touch the ImageView.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Whatever the worker thread put in obj is shown, and the loading dialog is closed
            // even if the image is null.
            iv_getCode.setImageBitmap((Bitmap) msg.obj);
            dimissProgressDialog();
        }

    };

    private void doctorValidate() {
        showProgressDialog(false, "数据验证中，请稍候");
        ApiManager
                .getDoctorApi()
                .doctorValidate(getSessionManager().getToken(), et_name.getText().toString(),
                        tv_province.getText().toString(), tv_city.getText().toString(),
                        et_hospital.getText().toString(), et_idCard.getText().toString(),
                        et_validateCode.getText().toString(), new Callback<UserResponse>() {

                            @Override
                            public void success(UserResponse res, Response response) {
                                dimissProgressDialog();
                                if (res.code == 0) {
                                    // A progress dialog is reused here to show the success text
                                    // while the user is saved and the next screen opens.
                                    showProgressDialog(false, "验证成功");
                                    getSessionManager().updateUser(res.data.user);
                                    ViewsUtils.jumpMainJudgement(QualificationValidateActivity.this, null,
                                            getSessionManager());
                                    finish();
                                } else {
                                    // A rejected submit loads a new verification image, so the
                                    // next attempt needs the new code.
                                    getValidateCode();
                                    ToastManager.show(QualificationValidateActivity.this, NetCode.getCodeString(res.code));
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                dimissProgressDialog();
                                ToastManager.show(QualificationValidateActivity.this,
                                        getString(R.string.toast_network_error));
                                getValidateCode();
                            }
                        });
    }

}
