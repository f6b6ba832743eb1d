package com.ralsara.doctoreach.helpers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.models.VisitDataItem;
import com.ralsara.doctoreach.views.ViewConsultPdf;
import com.ralsara.doctoreach.views.ViewContentTextImage;
import com.ralsara.doctoreach.views.ViewContentVoice;

import java.io.File;

/**
 * Adds the consult bubbles to a fragment's content list, either uploading a new item at once
 * (isSend) or showing one already stored on the visit.
 */
public class ConsultCommon {
    private ConsultCommon() {
    }

    /**
     * An upload started by a bubble reports sendRequest, then finish or faile, with the item type.
     */
    public interface ConsultCallback {
        void sendRequest(String type);

        void finish(String type);

        void faile(String type);
    }

    public static void showText(User sender, String text, boolean isRight, Context context, LinearLayout layout_content,
                                ScrollView scrollView, Visit visit, boolean isSend, ConsultCallback consultCallback) {
        ViewContentTextImage view = new ViewContentTextImage(context, isRight, consultCallback);
        view.visit = visit;
        if (sender != null)
            view.setHeadImage(sender.avatar);
        addView(view, layout_content, scrollView);
        if (isSend)
            view.sendVisitText(text);
        else
            view.setViewText(text);
    }

    /**
     * pathOrKey is a local file to upload when isSend, otherwise the stored image's key or URL.
     */
    public static void showImg(User sender, String pathOrKey, boolean isRight, Context context, LinearLayout layout_content,
                               ScrollView scrollView, Visit visit, boolean isSend, ConsultCallback consultCallback) {
        ViewContentTextImage view = new ViewContentTextImage(context, isRight, consultCallback);
        view.visit = visit;
        if (sender != null)
            view.setHeadImage(sender.avatar);
        addView(view, layout_content, scrollView);
        if (isSend)
            view.sendVisitImg(new File(pathOrKey));
        else
            view.setConsultNetImage(pathOrKey);
    }

    /**
     * pathOrKey is a recorded file to upload when isSend, otherwise the stored audio's key.
     * timeLabel is the length shown beside the bubble, e.g. 5".
     */
    public static void showAudio(User sender, String pathOrKey, String timeLabel, boolean isRight, Context context,
                                 LinearLayout layout_content, ScrollView scrollView, Visit visit, boolean isSend,
                                 ConsultCallback consultCallback) {
        ViewContentVoice view = new ViewContentVoice(context, isRight, consultCallback);
        view.visit = visit;
        if (sender != null)
            view.setHeadImage(sender.avatar);
        view.setTimeText(timeLabel);
        addView(view, layout_content, scrollView);
        if (isSend)
            view.requestVisitVoice(new File(pathOrKey), timeLabel);
        else
            view.setVoiceUrl(pathOrKey);
    }

    /**
     * url is the stored report's key or URL (null while sending or before the report exists).
     */
    public static void addShowBarcode(User sender, String url, String barcode, boolean isRight, Context context,
                                      LinearLayout layout_content, ScrollView scrollView, Visit visit, boolean isSend,
                                      ConsultCallback consultCallback) {
        ViewConsultPdf view = new ViewConsultPdf(context, isRight, consultCallback);
        view.visit = visit;
        if (sender != null)
            view.setHeadImage(sender.avatar);
        view.setBarcode(barcode);
        addView(view, layout_content, scrollView);
        if (isSend)
            view.sendVisitBox(barcode);
        else
            view.setPdfUrl(url);
    }

    /**
     * Shows every stored item of the visit without uploading; the session user's items go on the
     * right. Items of an unknown type are skipped.
     */
    public static void addVisitDataItemView(Context context, LinearLayout layout_content, ScrollView scrollView,
                                            Visit visit, ConsultCallback consultCallback) {
        User self = SessionManager.getInstance(context).getUser();
        for (VisitDataItem item : visit.data) {
            User sender = findSender(visit, item.sender);
            boolean isRight = self != null && item.sender != null && item.sender.equals(self._id);
            String type = item.getType();
            if (CommonConst.CONSULT_TYPE.TEXT.getType().equalsIgnoreCase(type)) {
                showText(sender, item.getContent(), isRight, context, layout_content, scrollView, visit, false, consultCallback);
            } else if (CommonConst.CONSULT_TYPE.IMG.getType().equalsIgnoreCase(type)) {
                showImg(sender, item.getUrl(), isRight, context, layout_content, scrollView, visit, false, consultCallback);
            } else if (CommonConst.CONSULT_TYPE.AUDIO.getType().equalsIgnoreCase(type)) {
                showAudio(sender, item.getUrl(), item.getContent(), isRight, context, layout_content, scrollView, visit, false, consultCallback);
            } else if (CommonConst.CONSULT_TYPE.BOX.getType().equalsIgnoreCase(type)) {
                addShowBarcode(sender, item.getUrl(), item.getContent(), isRight, context, layout_content, scrollView, visit, false, consultCallback);
            }
        }
    }

    private static User findSender(Visit visit, String userId) {
        User[] users = {visit.patientId, visit.basedoctorId, visit.upperdoctorId};
        for (User user : users) {
            if (user != null && user._id != null && user._id.equals(userId))
                return user;
        }
        return null;
    }

    private static void addView(View view, LinearLayout layout_content, final ScrollView scrollView) {
        layout_content.addView(view);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
