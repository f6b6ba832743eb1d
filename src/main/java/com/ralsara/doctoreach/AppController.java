package com.ralsara.doctoreach;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.response.BaseResponse;
import com.orm.SugarApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppController extends SugarApp {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_REGISTER_SERVER = 1002;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before init() so that getInstance() already returns this object during push setup.
        mInstance = this;
        init();
    }

    private void init() {
        initJPush();
    }

    private void initJPush() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        setAlias();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }



    public void setAlias() {
        // Runs only once per stored flag and only when a user is in the session; an empty or
        // rejected alias ends silently with no retry.
        if (!SessionManager.getInstance(this).isSetPushAlias() && SessionManager.getInstance(this).getUser() != null) {
            String alias = SessionManager.getInstance(this).getUser()._id;
            if (TextUtils.isEmpty(alias)) {
                return;
            }
            if (!Utils.isValidTagAndAlias(alias)) {
                return;
            }
            // Sent through the handler so the first attempt and the delayed retries take the same
            // path.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
        }
    }
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success.[" + alias + "]";
                    LogUtil.i(TAG, logs);
                    SessionManager.getInstance(AppController.this).setPushAlias(true);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.[" + alias + "]";
                    LogUtil.i(TAG, logs);
                    // Timeout code 6002 retries after a minute; other failure codes are only logged.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;

                default:
                    logs = "Failed with errorCode = " + code + ".[" + alias + "]";
                    Log.e(TAG, logs);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the application.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    LogUtil.d(TAG, "Set alias in handler.");
                    // Rechecked here because a delayed retry may arrive after an earlier attempt
                    // already succeeded.
                    if (!SessionManager.getInstance(AppController.this).isSetPushAlias()) {
                        JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                        // Runs on every alias attempt, whatever the alias result turns out to be.
                        pushRegister();
                    }
                    break;
                case MSG_REGISTER_SERVER:
                    pushRegister();
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };

    private void pushRegister() {
        // A retry that comes after logout finds no user in the session and ends here; otherwise
        // the user's id is sent as the device token.
        if (SessionManager.getInstance(this).getUser() == null) {
            return;
        }
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("deviceToken", SessionManager.getInstance(this).getUser()._id);
        ApiManager.getDoctorApi().jpushUploadAlias(SessionManager.getInstance(this).getToken(),options, new retrofit.Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse res, Response response) {
                LogUtil.e(TAG, ",pushRegister msg:" + res.msg);
                if(res.code == 0){
                    SessionManager.getInstance(AppController.this).setIsPushServer(true);
                }else{
                    // Any non-zero code or network failure retries after 10000 ms, with no retry
                    // limit.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REGISTER_SERVER), 1000 * 10);
                }
            }
            @Override
            public void failure(RetrofitError error) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REGISTER_SERVER), 1000 * 10);
            }
        });
    }

}
