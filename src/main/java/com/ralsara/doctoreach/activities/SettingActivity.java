/*
 * Runs the settings screen. It switches push delivery on and off through JPush, checks for a newer
 * app build through the Umeng update agent and shows the result in the version row, clears the
 * cache, and replaces the locally stored common-diagnosis list with a fresh server copy. It also
 * opens help pages. onCreate calls findViews, setupViews and then init in that order, because init
 * writes to tv_versionHint, which findViews must have looked up first. The update listener
 * registered in init is the only writer of updateInfo and hasUpdate, and the version-row click
 * reads both. onDestroy unregisters that listener.
 */
package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.ActivityConst;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.Diacrisis;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.response.DiacrisisResponse;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the installed version name after init. The update listener replaces it with the newer
     * version name in pink when an update is reported.
     */
    private TextView tv_versionHint;
    /**
     * Set only when the update listener receives status 0. It is handed to showUpdateDialog only
     * while hasUpdate is true.
     */
    private UpdateResponse updateInfo;
    /**
     * Created with the looper of the thread that builds the activity, so the delayed messages from
     * the cache click run on that thread. It handles only the DONE and FAIL codes, and ignores any
     * other what value.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Both branches dismiss the progress dialog opened by the cache click before showing
            // the result toast.
            if (msg.what == CommonConst.STATUS_PROGRESS.DONE.getData()) {
                dimissProgressDialog();
                ToastManager.show(SettingActivity.this, "缓存清理成功");
            } else if (msg.what == CommonConst.STATUS_PROGRESS.FAIL.getData()) {
                dimissProgressDialog();
                ToastManager.show(SettingActivity.this, "清理失败，请确保已插入内置卡或不正在使用其它文件管理软件");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViews();
        setupViews();
        init();
    }

    @Override
    protected void onDestroy() {
        // Clears the agent's global listener so the agent no longer holds the anonymous listener,
        // which refers to this activity and its text view.
        UmengUpdateAgent.setUpdateListener(null);
        super.onDestroy();
    }

    private void findViews() {
        tv_versionHint = (TextView) findViewById(R.id.version_hint);
    }

    private void setupViews() {

        ((TextView) findViewById(R.id.tv_title)).setText("设置");
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(this);
        findViewById(R.id.cache).setOnClickListener(this);
        findViewById(R.id.version).setOnClickListener(this);

        findViewById(R.id.product).setOnClickListener(this);
        findViewById(R.id.usage).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.law).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);

        findViewById(R.id.diacrisis_update).setOnClickListener(this);


        CheckBox checkBoxPush = (CheckBox) findViewById(R.id.checkbox1);

        // The checkbox mirrors the push state that is current when the screen opens.
        if (JPushInterface.isPushStopped(this))
            checkBoxPush.setChecked(false);
        else
            checkBoxPush.setChecked(true);


        // The listener is attached only after setChecked, so setting the initial state does not
        // itself call resumePush or stopPush.
        checkBoxPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking resumes push delivery and unchecking stops it, with immediate effect on
                // each change.
                if (isChecked)
                    JPushInterface.resumePush(SettingActivity.this);
                else
                    JPushInterface.stopPush(SettingActivity.this);
            }
        });
    }

    private void init() {
        // If the package lookup throws, the exception is only printed and the hint keeps the text
        // from the layout.
        try {
            String curr_version_name = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            tv_versionHint.setText("v" + curr_version_name);
            tv_versionHint.setTextColor(getResources().getColor(R.color.black_3d));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // With auto popup off, the check result reaches only the listener below, and the update
        // dialog appears only when the version row is tapped.
        UmengUpdateAgent.setUpdateAutoPopup(false);// 手动检测设置自动更新为false
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                // Any status other than 0 leaves the hint, updateInfo and hasUpdate unchanged.
                switch (updateStatus) {
                    case 0:// 有新版本
                        SettingActivity.this.updateInfo = updateInfo;
                        hasUpdate = true;
                        tv_versionHint.setText("新 v" + updateInfo.version);
                        tv_versionHint.setTextColor(getResources().getColor(R.color.pink));
                        break;
                    default:
                        break;
                }
            }
        });

        // Starts a fresh update check each time the screen is created; the outcome arrives later
        // through the listener set above.
        UmengUpdateAgent.forceUpdate(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.cache:
                // clearCache runs synchronously on the click. The result is posted 2000 ms later,
                // so the progress dialog stays up at least two seconds before the toast appears.
                showProgressDialog(false, "数据清理中");
                if (FileManager.clearCache(this)) {
                    handler.sendEmptyMessageDelayed(CommonConst.STATUS_PROGRESS.DONE.getData(), 2000);
                } else {
                    handler.sendEmptyMessageDelayed(CommonConst.STATUS_PROGRESS.FAIL.getData(), 2000);
                }
                break;
            case R.id.version:
                // hasUpdate stays false until the listener reports status 0, so a tap before the
                // check returns shows the up-to-date toast.
                if (hasUpdate) {
                    UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
                } else {
                    ToastManager.show(SettingActivity.this, "当前已是最新版本");
                }
                break;
            case R.id.diacrisis_update:
                requestDiacrisis();
                break;
            // Each help row puts an address into EXTRA_PARAM and opens the help screen through
            // jumpToHelp. The product and about rows send the same address.
            case R.id.product: {
                Bundle bundle = new Bundle();
                bundle.putString(ActivityConst.EXTRA_PARAM, "http://clinic-portal.example");
                ViewsUtils.jumpToHelp(this, bundle);
            }
            break;
            case R.id.usage: {
                Bundle bundle = new Bundle();
                bundle.putString(ActivityConst.EXTRA_PARAM, "http://clinic-portal.example/usage");
                ViewsUtils.jumpToHelp(this, bundle);
            }
            break;
            case R.id.help: {
                Bundle bundle = new Bundle();
                bundle.putString(ActivityConst.EXTRA_PARAM, "http://clinic-portal.example/faq");
                ViewsUtils.jumpToHelp(this, bundle);
            }
            break;
            case R.id.law: {
                Bundle bundle = new Bundle();
                bundle.putString(ActivityConst.EXTRA_PARAM, "http://clinic-portal.example/agreement");
                ViewsUtils.jumpToHelp(this, bundle);
            }
            break;
            case R.id.about: {
                Bundle bundle = new Bundle();
                bundle.putString(ActivityConst.EXTRA_PARAM, "http://clinic-portal.example");
                ViewsUtils.jumpToHelp(this, bundle);
            }
            break;
        }
    }

    /**
     * Read by the version-row click; only the update listener sets it to true.
     */
    private boolean hasUpdate = false;

    /**
     * Shows a progress dialog and fetches the diagnosis list with the session token. The dialog is
     * dismissed on success, on a non-zero code and on failure alike.
     */
    private void requestDiacrisis() {
        showProgressDialog(false, "数据更新中....");
        ApiManager.getDoctorApi().getDiacrisis(SessionManager.getInstance(getApplication()).getToken(), new Callback<DiacrisisResponse>() {
            @Override
            public void success(DiacrisisResponse res, Response response) {
                LogUtil.e("CreateConsult", ",requestDiacrisis, msg:" + res.msg);
                // Code 0 is the only success case. The list is saved before the dialog is
                // dismissed, so the dialog covers the database write.
                if (res.code == 0) {
                    saveDiacrisis(res.data.diacrisis);
                    dimissProgressDialog();
                } else {
                    dimissProgressDialog();
                    ToastManager.show(SettingActivity.this, "数据更新失败");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                ToastManager.show(SettingActivity.this, "数据更新失败");
            }
        });
    }

    /**
     * 常用诊断保存数据库
     *
     * @param diacrisis
     */
    private void saveDiacrisis(ArrayList<Diacrisis> diacrisis) {
        // A null list leaves the stored rows untouched. A non-null list, even an empty one, first
        // wipes the table. Each step has its own try, so a failed delete does not prevent the
        // save; exceptions are only printed.
        if (diacrisis != null) {
            try {
                Diacrisis.deleteAll(Diacrisis.class);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                // saveInTx writes the whole list in one transaction.
                Diacrisis.saveInTx(diacrisis);
                // Logs the row count after the save.
                LogUtil.e(TAG, ">>>>>>>>>count:" + Diacrisis.count(Diacrisis.class));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
