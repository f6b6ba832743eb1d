/*
 * Imitates the JPush push SDK, but no push service runs here: init, stopPush and resumePush only
 * read or write a stored flag.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

/**
 * Stand-in for the JPush push SDK, which needs its own servers. It keeps the stopped/resumed
 * state per app in its preferences and answers setAliasAndTags with success (code 0) on the main
 * thread.
 */
public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREF_NAME = "jpush_standin";
    private static final String KEY_STOPPED = "push_stopped";

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode)
            Log.d(TAG, "init, stopped:" + isPushStopped(context));
    }

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        // No server is contacted, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (debugMode)
                    Log.d(TAG, "alias set:" + alias);
                if (callback != null)
                    callback.gotResult(0, alias, tags);
            }
        });
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean(KEY_STOPPED, false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
