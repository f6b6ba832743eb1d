/*
 * Central navigation helper: each static method builds an explicit Intent for one screen and
 * starts it from the given Context, Activity or Fragment. Most methods pass the caller's Bundle
 * through setBundle, which attaches an empty Bundle when none is given; the guide, MuPDF and
 * big-image jumps take no Bundle. jumpMainJudgement reads the session's token and stored user and
 * picks one of these screens. The image picker jumps use startActivityForResult, so their result
 * comes back with the caller's request code.
 */
package com.ralsara.doctoreach.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.ralsara.doctoreach.activities.AddFriendActivity;
import com.ralsara.doctoreach.activities.AmbassadorValidateActivity;
import com.ralsara.doctoreach.activities.BigImageActivity;
import com.ralsara.doctoreach.activities.ConsultCreateActivity;
import com.ralsara.doctoreach.activities.ConsultFeedbackActivity;
import com.ralsara.doctoreach.activities.ContactUserActivity;
import com.ralsara.doctoreach.activities.DoctorbaseMainActivity;
import com.ralsara.doctoreach.activities.FriendListActivity;
import com.ralsara.doctoreach.activities.HelpActivity;
import com.ralsara.doctoreach.activities.LoginActivity;
import com.ralsara.doctoreach.activities.MyConsultActivity;
import com.ralsara.doctoreach.activities.PDFDetailActivity;
import com.ralsara.doctoreach.activities.PatientConfirmActivity;
import com.ralsara.doctoreach.activities.QualificationValidateActivity;
import com.ralsara.doctoreach.activities.ResponseConsultActivity;
import com.ralsara.doctoreach.activities.SettingActivity;
import com.ralsara.doctoreach.activities.UserDetailActivty;
import com.ralsara.doctoreach.activities.ViewPagerGuideActivity;
import com.ralsara.doctoreach.models.User;

public class ViewsUtils {
    /**
     * Private constructor so this static-only utility is never instantiated.
     */
    private ViewsUtils() {
    }

    /**
     * 根据登录状态和用户资料跳转到对应界面
     */
    public static void jumpMainJudgement(Context mContext, Bundle bundle, SessionManager sessionManager) {
        // The user counts as logged out when the token is the empty string or no user is stored;
        // login opens without clear-top and routing stops here.
        if (sessionManager.getToken().equals("") || sessionManager.getUser() == null) {
            jumpToLogin(mContext, null);
            return;
        } 

        User user = sessionManager.getUser();
        // Branch order matters: only a confirmed user with a non-blank department reaches the
        // doctor main screen. Example: confirmed=true and department="  " trims to length 0, so
        // this test fails and the confirmed branch below handles the user.
        if (user.confirmed && user.department != null && user.department.trim().length() != 0) {
            jumpToDoctorMain(mContext, null);
        } else if (user.confirmed) {
            // A confirmed user without a department goes on to fill in the profile when available;
            // otherwise a toast is shown and the user returns to login.
            if (user.available) {
                jumpToUserDetail(mContext, null);
            } else {
                ToastManager.show(mContext, "你的账户正在审核，请耐心等待!");
                // Clear-top means that if a LoginActivity is already in the task, the activities
                // above it are finished instead of another login being stacked on top.
                jumpToLogin(mContext, null, true);
            }
        } else {
            // An unconfirmed user with a non-blank institutions value goes to qualification
            // validation; a null or whitespace-only value selects ambassador validation.
            if (user.institutions != null && user.institutions.trim().length() != 0) {
                jumpToQualificationValidate(mContext, null);
            } else {
                jumpToHealAmbassadorValidate(mContext, null);
            }
        }
    }

    /**
     * Copies bundle's entries into the intent; a null bundle is replaced by a new empty Bundle, so
     * targets get an extras Bundle even when the caller passes null.
     */
    public static void setBundle(Intent intent, Bundle bundle) {
        if (intent == null || bundle == null)
            intent.putExtras(new Bundle());
        else
            intent.putExtras(bundle);
    }

    /** 跳转登录 */
    public static void jumpToLogin(Context mContext, Bundle bundle) {
        // Default login jump, without clear-top.
        jumpToLogin(mContext, bundle, false);
    }

    public static void jumpToLogin(Context mContext, Bundle bundle, boolean isClearTop) {
        Intent intent = new Intent();
        intent.setClass(mContext, LoginActivity.class);
        // setFlags overwrites rather than adds, but the new Intent has no flags yet, so clear-top
        // ends up as its only flag.
        if (isClearTop)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setBundle(intent, bundle);
        // No FLAG_ACTIVITY_NEW_TASK is added here or in any jump below, so mContext is expected to
        // be an Activity context.
        mContext.startActivity(intent);
    }

    /** 跳转医生主界面 */
    public static void jumpToDoctorMain(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, DoctorbaseMainActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 跳转医学大使认证界面 */
    public static void jumpToHealAmbassadorValidate(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, AmbassadorValidateActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 跳转资质认证界面 */
    public static void jumpToQualificationValidate(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, QualificationValidateActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 跳转个人资料填写界面 */
    public static void jumpToUserDetail(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, UserDetailActivty.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 确认联系人列表界面 */
    public static void jumpToContaceUser(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, ContactUserActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 好友列表 */
    public static void jumpToFriend(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, FriendListActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 添加好友 */
    public static void jumpToAddFriend(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, AddFriendActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }




    /** 用户申请会诊 */
    public static void jumpToConsult(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, ConsultCreateActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 我的会诊 */
    public static void jumpToMyConsult(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, MyConsultActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 设置 */
    public static void jumpToSetting(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, SettingActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 帮助 */
    public static void jumpToHelp(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, HelpActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 确认会诊 */
    public static void jumpToPatientConfirm(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, PatientConfirmActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 会诊反馈 */
    public static void jumpToConsultFeedBack(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, ConsultFeedbackActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** PDF阅读 */
    public static void jumpToPDFDetail(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, PDFDetailActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 医生会诊受邀 */
    public static void jumpToResponseConsult(Context mContext, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(mContext, ResponseConsultActivity.class);
        setBundle(intent, bundle);
        mContext.startActivity(intent);
    }

    /** 图片多选(用于在Activity里面) */
    public static void jumpToImgSelected(Activity mActivity, int requestCode, Bundle bundle) {
        // The requestCode comes back to mActivity's onActivityResult with the picker's result,
        // which lets the caller tell this request apart from others.
        Intent intent = new Intent();
        intent.setClass(mActivity, ImgSelectedActivity.class);
        setBundle(intent, bundle);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /** 图片多选(用于在Fragment里面) */
    public static void jumpToImgSelectedFromFragment(Fragment fragment, int requestCode, Bundle bundle) {
        Intent intent = new Intent();
        // fragment.getContext() is non-null only while the fragment is attached, so call this
        // between attach and detach.
        intent.setClass(fragment.getContext(), ImgSelectedActivity.class);
        setBundle(intent, bundle);
        // Starting through the Fragment rather than its Activity sends the result to this
        // fragment's onActivityResult with the same requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    /** 欢迎导航页 */
    public static void jumpToGuide(Context mContext) {
        // Unlike the other jumps, this one attaches no extras at all, not even an empty Bundle.
        Intent intent = new Intent();
        intent.setClass(mContext, ViewPagerGuideActivity.class);
        mContext.startActivity(intent);
    }

    public static void jumpToMuPdf(Context mContext, String path) {
        // The path is parsed as a URI and sent with ACTION_VIEW as the intent's data, not as an
        // extra, so the document location is read from getData() on the receiving side.
        Uri uri = Uri.parse(path);
        Intent intent = new Intent(mContext, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        mContext.startActivity(intent);
    }
    /** 图片放大 */
    public static void jumpToBigImage(Context context, String uri) {
        Intent intent = new Intent(context, BigImageActivity.class);
        // The image location goes as a plain String extra under the key extra_params, which the
        // receiver has to read with the same key.
        intent.putExtra("extra_params", uri);
        context.startActivity(intent);
    }
}
