/*
 * Keeps the login session in a private SharedPreferences file through a single process-wide
 * instance, and holds the current User record from the local database. getInstance creates the
 * instance together with the static preferences and editor that every accessor uses, so it must
 * run first. Setters commit synchronously. setUserId also reloads the held user, updateUser merges
 * server data into the stored row, and logout deletes that row and resets the id and push flags.
 */
package com.ralsara.doctoreach.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsara.doctoreach.models.User;

import java.util.List;

public class SessionManager {
    // LogCat tag
    private static final String TAG = SessionManager.class.getSimpleName();
    /**
     * Created lazily by getInstance. pref and editor below are assigned in the same step and
     * shared by all calls.
     */
    private static SessionManager sessionManager;
    // Shared Preferences
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;
    // Shared preferences file name
    private static final String PREF_NAME = "Eyecare";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_IS_GUIDE = "is_guide";
    private static final String KEY_IS_PUSH_ALIAS = "is_push_alias";
    private static final String KEY_IS_PUSH_SERVER = "is_push_server";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LAST_USER_ID = "last_user_id";
    private static final String HAS_UPPER = "has_upper";

    /**
     * Held copy of the current user's row. setUserId replaces it and getUser fills it on demand.
     */
    private User user = null;

    public static SessionManager getInstance(Context ctx) {
        // Using the application context keeps the singleton from holding on to an Activity.
        Context context = ctx.getApplicationContext();
        if (sessionManager == null) {
            sessionManager = new SessionManager();
            pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            editor = pref.edit();
        }
        return sessionManager;
    }

    public String getToken() {
        // Returns an empty string when no token is stored. FileManager sends this value with its
        // download lookups.
        return pref.getString(KEY_TOKEN, "");
    }

    /**
     * set user token
     */
    public void setToken(String token) {
        editor.putString(KEY_TOKEN, token);
        editor.commit();
        LogUtil.d(TAG,"Set User Token Successfully");
    }

    public boolean isGuide() {
        // Defaults to true, so the guide counts as pending until setKeyIsGuide(false) is called.
        return pref.getBoolean(KEY_IS_GUIDE, true);
    }

    public void setKeyIsGuide(boolean flag) {
        editor.putBoolean(KEY_IS_GUIDE, flag).commit();
    }

    public boolean isSetPushAlias() {
        return pref.getBoolean(KEY_IS_PUSH_ALIAS, false);
    }

    public void setPushAlias(boolean flag) {
        editor.putBoolean(KEY_IS_PUSH_ALIAS, flag).commit();
    }

    public void setIsPushServer(boolean flag) {
        editor.putBoolean(KEY_IS_PUSH_SERVER, flag).commit();
    }

    public boolean isPushServer() {
        return pref.getBoolean(KEY_IS_PUSH_SERVER, false);
    }

    public String getLastUserId() {
        // Only non-blank ids overwrite this value, so it keeps the previous user after logout
        // stores an empty id.
        return pref.getString(KEY_LAST_USER_ID, "");
    }

    public void setHasUpper(boolean flag) {
        editor.putBoolean(HAS_UPPER, flag).commit();
    }

    public boolean hasUpper() {
        return pref.getBoolean(HAS_UPPER, false);
    }

    private String getUserId() {
        return pref.getString(KEY_USER_ID, "");

    }

    public void setUserId(String userId) {

        // The row is looked up before the id is stored. An empty id matches nothing, which leaves
        // user null.
        List<User> list = User.find(User.class, "_id = ?", userId);
        if (list.size() > 0) {
            user = list.get(0);
        } else {
            user = null;
        }
        LogUtil.e(TAG, "user iggggglist size:" + list.size());

        editor.putString(KEY_USER_ID, userId);
        if (userId != null && userId.trim().length() != 0) {
            editor.putString(KEY_LAST_USER_ID, userId);
        }

        // A single commit writes both keys together.
        editor.commit();

    }

    public User getUser() {

        // A miss leaves user null, so every later call repeats the query until a row exists.
        if (user == null) {

            try {
                List<User> list = User.find(User.class, "_id = ?", getUserId());
                if (list.size() > 0) {
                    user = list.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return user;
    }

    /**
     * Deletes the local row first, while the stored id still finds it. The token and last user id
     * are left as they are.
     */
    public void logout() {
        if (getUser() != null) {
            user.delete();
        }
        this.setUserId("");
        this.setHasUpper(false);
        this.setIsPushServer(false);
        this.setPushAlias(false);

    }

    public void updateUser(User tmpUser) {
        if (tmpUser != null) {
            // This value is replaced by setUserId's lookup of tmpUser's id on the next line, so
            // the row updated is the one matching the new id, or a new User if none exists.
            // Another user's row is left untouched.
            user = getUser();

            this.setUserId(tmpUser.get_id());
            if (user == null) {
                user = new User();

            }
            user._id = tmpUser._id;
            user.email = tmpUser.email;

            user.sex = tmpUser.sex;
            user.firstName = tmpUser.firstName;
            user.lastName = tmpUser.lastName;
            user.birthday = tmpUser.birthday;
            user.mobile = tmpUser.mobile;

            user.identity = tmpUser.identity;
            user.head = tmpUser.head;
            user.qualification = tmpUser.qualification;
            user.country = tmpUser.country;
            user.province = tmpUser.province;
            user.city = tmpUser.city;


            user.userType = tmpUser.userType;
            user.institutions = tmpUser.institutions;
            user.department = tmpUser.department;
            user.specialist = tmpUser.specialist;
            user.title = tmpUser.title;
            user.clinicCardNo = tmpUser.clinicCardNo;

            user.wechatOpenId = tmpUser.wechatOpenId;
            user.wechatSubscribeAt = tmpUser.wechatSubscribeAt;

            user.specialtyIntroduction = tmpUser.specialtyIntroduction;
            user.selfIntroduction = tmpUser.selfIntroduction;

            user.avatar = tmpUser.avatar;
            user.password = tmpUser.password;
            user.nameLetter = tmpUser.nameLetter;
            user.confirmed = tmpUser.confirmed;
            user.available = tmpUser.available;

            // Saving writes every copied field to the local database, inserting the row if it was
            // just created.
            user.save();
        }
    }

}
