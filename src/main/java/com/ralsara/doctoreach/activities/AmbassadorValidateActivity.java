/*
 * Health-ambassador application form: name, province and city, service station, ID card number and
 * a captcha, sent to ambassadorValidate. onCreate builds the city and station dialogs and then
 * fills the fields from the session user. onResume loads the station list once and fetches a new
 * captcha on a background thread, which the handler puts on screen. Closing the city dialog
 * filters the stations by the chosen province and city into the station dialog. A successful
 * submit logs the user out and goes to login, and any rejected or failed submit fetches a new
 * captcha.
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
import com.ralsara.doctoreach.helpers.SessionManager;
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

public class AmbassadorValidateActivity extends BaseActivity implements
        View.OnClickListener {
    private EditText et_name, et_hospital, et_idCard, et_validateCode;
    private ImageView iv_getCode;
    private DialogCity dialogCity = null;
    private DialogSpinnerText dialogSpinner_station;
    private TextView tv_province, tv_city, tv_config;
    /**
     * Full station list from the server, filled by requestStation and filtered by resetHospital.
     * While it is empty, onResume requests it again.
     */
    private ArrayList<HospitalsEntity> list_stations = new ArrayList<HospitalsEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ambassadorvalidate);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
        et_name = (EditText) findViewById(R.id.name);
        et_hospital = (EditText) findViewById(R.id.hospital);
        et_idCard = (EditText) findViewById(R.id.idcard);
        et_validateCode = (EditText) findViewById(R.id.validatecode);
        iv_getCode = (ImageView) findViewById(R.id.validatehint);
        tv_province = (TextView) findViewById(R.id.province);
        tv_city = (TextView) findViewById(R.id.city);
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("健康大使验证");
        findViewById(R.id.config).setOnClickListener(this);
        findViewById(R.id.qualification).setOnClickListener(this);
        iv_getCode.setOnClickListener(this);
        tv_province.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        et_hospital.setOnClickListener(this);
    }

    private void initData() {
        initDialogCity();
        initDialogStation();
        initInfo();
    }

    private void initDialogCity() {
        dialogCity = new DialogCity(this);
        // Starting text from the dialog's current choice; initInfo runs afterwards and replaces it
        // with the user's saved province and city.
        tv_province.setText("" + dialogCity.getProvinceString());
        tv_city.setText("" + dialogCity.city);
        dialogCity.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tv_province.setText("" + dialogCity.getProvinceString());
                // A null city after dismissal keeps the previous city text, while the province
                // text is always refreshed.
                if (dialogCity.city != null) {
                    tv_city.setText("" + dialogCity.city);
                }
                // Runs on every dismissal, even when nothing changed, so the station field is
                // reset to the first match each time.
                resetHospital();
            }
        });
    }

    /**
     * Example: with province "A" and city "B", only stations whose province and city equal those
     * names, ignoring case, go into the spinner. Two matches put the first name in the field; no
     * match leaves the field empty with the no-data hint.
     */
    private void resetHospital() {
        String province = tv_province.getText().toString().trim();
        String city = tv_city.getText().toString().trim();
        ArrayList<String> arrayList_stations = new ArrayList<String>();
        for (int i = 0; i < list_stations.size(); i++) {
            HospitalsEntity hospitalsEntity = list_stations.get(i);
            if (province.equalsIgnoreCase(hospitalsEntity.province) && city.equalsIgnoreCase(hospitalsEntity.city)) {
                arrayList_stations.add(hospitalsEntity.name);
            }
        }

        dialogSpinner_station.setListData(arrayList_stations);
        // Cleared first so that, when nothing matches, the hint shows instead of an old station
        // name.
        et_hospital.setText("");
        if (arrayList_stations.size() == 0) {
            et_hospital.setHint("该地区暂无服务站数据");
        } else {
            et_hospital.setText("" + arrayList_stations.get(0));
        }
    }

    private void initDialogStation() {
        dialogSpinner_station = new DialogSpinnerText(this);
        dialogSpinner_station.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Copies the spinner's current selection into the field on every dismissal.
                et_hospital.setText("" + dialogSpinner_station.getSelectedString());
            }
        });
    }

    /**
     * Prefills the form from the session user; it runs after initDialogCity, so these values
     * override the dialog's defaults.
     */
    private void initInfo() {
        User user = getSessionManager().getUser();
        et_name.setText(user.firstName);
        tv_province.setText(user.province);
        tv_city.setText(user.city);
        et_idCard.setText(user.identity);
        et_hospital.setText(user.institutions);
    }

    /**
     * Places the dialog just below the province view with the same width. Its height is the list
     * height capped at screen height minus the view's bottom minus 100. Example: screen 1920 and
     * bottom 300 give a cap of 1520, so a 2000-pixel list gets 1520 and an 800-pixel list keeps
     * 800.
     */
    private void setDialogOnProvincePosition() {
        int top = tv_province.getBottom();
        int width = tv_province.getWidth();
        Window window = dialogCity.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.TOP | Gravity.CENTER;
        wl.y = top;
        wl.width = width;
        int totalHeight = getScreenHeight() - top - 100;
        if (dialogCity.getDialogListHeight() <= totalHeight) {
            wl.height = dialogCity.getDialogListHeight();
        } else {
            wl.height = totalHeight;
        }
        window.setAttributes(wl);
    }

    private void setDialogOnCityPosition() {
        int top = tv_city.getBottom();
        int width = tv_city.getWidth();
        Window window = dialogCity.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Same layout as the province placement, but only TOP gravity, without horizontal
        // centering.
        wl.gravity = Gravity.TOP;
        wl.y = top;
        wl.width = width;
        int totalHeight = getScreenHeight() - top - 100;
        if (dialogCity.getDialogListHeight() <= totalHeight) {
            wl.height = dialogCity.getDialogListHeight();
        } else {
            wl.height = totalHeight;
        }
        window.setAttributes(wl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.province:
                // One dialog serves both province and city; the adapter set here picks which list
                // it shows before it is placed and opened.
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
                ambassadorValidate();
                break;
            case R.id.qualification:
                ViewsUtils.jumpToQualificationValidate(this, null);
                // Leaves for qualification validation and closes this form.
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stations are fetched only while none are loaded, but a new captcha is requested on every
        // resume.
        if (list_stations.size() == 0) {
            requestStation();
        }
        getValidateCode();
    }

    private void getValidateCode() {
        // The image download runs off the main thread. The bitmap travels in a Message to the
        // handler, which updates the view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", getSessionManager().getToken());
                // The URL is the API host plus "/v1/captcha", with the session token sent as the
                // Authorization header.
                message.obj = Utils.getHttpBitmap(ApiManager.getHost() + "/v1/captcha", headers);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Created as a field while the activity is constructed, so it runs on the main thread. It also
     * calls dimissProgressDialog, which closes any progress dialog that is showing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            iv_getCode.setImageBitmap((Bitmap) msg.obj);
            dimissProgressDialog();
        }
    };

    private void requestStation() {
        showProgressDialog(false, "服务站数据加载中，请稍候");
        ApiManager.getDoctorApi().getStations(getSessionManager().getToken(),
                new Callback<StationResponse>() {
                    @Override
                    public void success(StationResponse res, Response response) {
                        dimissProgressDialog();
                        if (res.code == 0) {
                            // The list is cleared before the null check, so a null station list
                            // leaves it empty and the next resume asks again.
                            list_stations.clear();
                            if (res.data.stations == null) {
                                ToastManager.show(AmbassadorValidateActivity.this, "数据错误");
                            } else {
                                list_stations.addAll(res.data.stations);
                                resetHospital();
                            }
                        } else if (res.code == 900) {
                            Intent intent = new Intent();
                            intent.setClass(AmbassadorValidateActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            ToastManager.show(AmbassadorValidateActivity.this, NetCode.getCodeString(res.code));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dimissProgressDialog();
                        ToastManager.show(AmbassadorValidateActivity.this,
                                getString(R.string.toast_network_error));
                    }
                });
    }

    private void ambassadorValidate() {
        // Checks run in order (name, station, ID length of 15 or 18, captcha not empty) and the
        // first failure shows a toast and stops. Example: a 17-character ID is rejected before the
        // captcha is checked.
        if (et_name.getText().toString().trim().length() == 0) {
            ToastManager.show(this, "姓名不能为空");
        } else if (et_hospital.getText().toString().trim().length() == 0) {
            ToastManager.show(this, "工作服务站不能为空");
        } else if (et_idCard.getText().toString().trim().length() != 15
                && et_idCard.getText().toString().trim().length() != 18) {
            ToastManager.show(this, "身份证数据不正确");
        } else if (et_validateCode.getText().toString().trim().length() == 0) {
            ToastManager.show(this, "验证码不能为空");
        } else {
            showProgressDialog(false, "数据验证中，请稍候");
            ApiManager.getDoctorApi().ambassadorValidate(getSessionManager().getToken(),
                    et_name.getText().toString(),
                    tv_province.getText().toString(),
                    tv_city.getText().toString(),
                    et_hospital.getText().toString(),
                    et_idCard.getText().toString(),
                    et_validateCode.getText().toString(),
                    new Callback<UserResponse>() {
                        @Override
                        public void success(UserResponse res, Response response) {
                            dimissProgressDialog();
                            if (res.code == 0) {
                                ToastManager.show(AmbassadorValidateActivity.this, "您的申请已提交成功，请耐心等待审核！");
                                // On acceptance the session is logged out, the app jumps to login
                                // and this screen closes.
                                SessionManager.getInstance(AmbassadorValidateActivity.this).logout();
                                ViewsUtils.jumpToLogin(AmbassadorValidateActivity.this, null, true);
                                finish();
                            } else {
                                // A rejected submit gets a new captcha image before the error
                                // message is shown.
                                getValidateCode();
                                ToastManager.show(AmbassadorValidateActivity.this, NetCode.getCodeString(res.code));
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dimissProgressDialog();
                            ToastManager.show(
                                    AmbassadorValidateActivity.this,
                                    getString(R.string.toast_network_error));
                            getValidateCode();
                        }
                    });
        }
    }
}
