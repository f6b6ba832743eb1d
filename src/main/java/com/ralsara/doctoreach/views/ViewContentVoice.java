/*
 * Shows one voice message of a consultation chat as a tappable bubble: a received message fetched
 * by key, or a recorded one that is uploaded. setVoiceUrl either points localPath at an existing
 * local file or starts a download, and requestVisitVoice uploads a file and, on success, appends
 * an audio item to the public visit's data list. Both paths fill localPath, which a tap then plays
 * through the view's MediaPlayer. The isDownFail and isSendFail flags make a tap retry the failed
 * download or upload instead of playing. visit must be assigned before requestVisitVoice runs,
 * because its _id is read there.
 */
package com.ralsara.doctoreach.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.dm.DownloadInfo;
import cn.finalteam.okhttpfinal.dm.DownloadListener;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.ConsultCommon;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.gif.GifView;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.models.VisitDataItem;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.response.AddVisitResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * 音频会话显示View
 */
public class ViewContentVoice extends FrameLayout {
    private ImageView iv_head;
    private TextView tv_time;
    private TextView tv_voice;
    private GifView gifView;

    private String localPath;

    private MediaPlayer mediaPlayer;
    private boolean isSendFail = false;//判断是否发送失败
    private String sendText = "";
    private boolean isDownFail = false;//判断是否下载失败
    private String downKey = "";

    public Visit visit;
    private ConsultCommon.ConsultCallback consultCallback;

    /**
     * isRight picks the sender-side layout, otherwise the other-side layout; consultCallback may
     * be null because every use checks it first.
     */
    public ViewContentVoice(Context context, boolean isRight, ConsultCommon.ConsultCallback consultCallback) {
        super(context);
        initViews(isRight);
        this.consultCallback = consultCallback;
    }

    private void initViews(boolean isRight) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (isRight) {
            view = inflater.inflate(R.layout.view_consult_voice, null);
        } else {
            view = inflater.inflate(R.layout.view_consult_voice_left, null);
        }
        this.addView(view);
        tv_time = (TextView) view.findViewById(R.id.time);
        iv_head = (ImageView) view.findViewById(R.id.head);
        tv_voice = (TextView) view.findViewById(R.id.voice);
        gifView = (GifView) view.findViewById(R.id.gifView);
        gifView.setGif(R.drawable.loading);
        // A failed download is retried before anything else is checked. While localPath is still
        // null (download pending, or a key without the "rec" prefix), a tap does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownFail) {
                    downlodVoice(downKey);
                    return;
                }
                if (localPath != null) {
                    if(!isSendFail) {
                        play(localPath);
                    } else {
                        // The retry re-uploads the same file with the text kept from the first
                        // attempt.
                        requestVisitVoice(new File(localPath), sendText);
                    }
                }
            }
        });
        // One player per view, reused on every tap. It is released when the view leaves its
        // window (the screen is left) and made again by the next tap.
        mediaPlayer = new MediaPlayer();
    }

    public void setVoiceUrl(final String voiceUrl) {
        // Only keys starting with "rec" are handled; null or any other value leaves localPath
        // unset, so the bubble never plays.
        if (voiceUrl != null && voiceUrl.startsWith("rec")) {
            File fileLocal = FileManager.getFileByKey(getContext(), voiceUrl);
            if (fileLocal.exists()) {//存在就直接使用该本地文件
                localPath = fileLocal.getAbsolutePath();
            } else {//否则通过key下载音频文件
                downlodVoice(voiceUrl);
            }
        }
    }

    public void setTimeText(String timeText) {
        tv_time.setText("" + timeText);
    }

    private void play(String path) {
        LogUtil.e(",,,,,,,,", ">>>>>>>>>>>>>>>path begin:" + path);
        try {
            LogUtil.e(",,,,,,,,", ">>>>>>>>>>>>>>>path begin1111111111111:" + path);
            File audioFile = new File(path);
            // The player is null after onDetachedFromWindow, so a tap after returning to the
            // screen builds a new one here.
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            // reset puts the player back to idle so setDataSource is legal on a second tap;
            // without it, replaying would throw and fall into the catch.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
            //Prepare
            mediaPlayer.prepare();
            //Start
            mediaPlayer.start();
            LogUtil.e(",,,,,,,,", ">>>>>>>>>>>>>>>path eeeeeeeeeeeeeeeee:" + path);
        } catch (Exception e) {
            ToastManager.show(getContext(), "文件播放失败");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setHeadImage(String netUrl) {
        FileManager.downloadImg(getContext(), netUrl, iv_head);
    }

    private void setGifVisible(boolean flag) {
        // The status text is cleared on both show and hide, so a retry prompt disappears once a
        // retry starts.
        tv_voice.setText("");
        if (flag) {
            gifView.play();
            gifView.setVisibility(VISIBLE);
        } else {
            gifView.pause();
            gifView.setVisibility(GONE);
        }
    }

    private void downlodVoice(String key) {
        // Kept so a tap after onError can call this method again with the same key.
        downKey = key;
        setGifVisible(true);
        FileManager.load(getContext(), key, new DownloadListener() {
            @Override
            public void onProgress(DownloadInfo downloadInfo) {
                super.onProgress(downloadInfo);
                LogUtil.e("aaaaa","Load:" + downloadInfo.getUrl() + ", onProgress....");
            }

            @Override
            public void onError(DownloadInfo downloadInfo) {
                super.onError(downloadInfo);
                LogUtil.e("aaaaa","Load:" + downloadInfo.getUrl() + ", onError....");
                setGifVisible(false);
                isDownFail = true;
                tv_voice.setText("点击重新下载");
            }

            @Override
            public void onFinish(DownloadInfo downloadInfo) {
                super.onFinish(downloadInfo);
                LogUtil.e("aaaaa","Load:" + downloadInfo.getUrl() + " ,onFinish....");
                setGifVisible(false);
                isDownFail = false;
                // localPath is filled only when the download finishes, so taps before then are
                // ignored by the click handler.
                localPath = downloadInfo.getTargetPath();
            }
        });
    }

    public void requestVisitVoice(final File audioFile, String text) {
        // Stored so a retry tap resends the same text with the file.
        sendText = text;
        localPath = audioFile.getAbsolutePath();

        Map<String, TypedFile> files = new HashMap<>();
        String mime = FileManager.getMimeType(audioFile.getAbsolutePath());
        // The multipart map holds a single entry, keyed by the file's own name.
        files.put(audioFile.getName(), new TypedFile(mime, audioFile));

        setGifVisible(true);

        if(consultCallback != null)
            consultCallback.sendRequest(CommonConst.CONSULT_TYPE.AUDIO.getType());
        ApiManager.getDoctorApi().addVisitAudio(SessionManager.getInstance(getContext()).getToken(), visit._id, text, files, new Callback<AddVisitResponse>() {
            @Override
            public void success(AddVisitResponse res, Response response) {
                LogUtil.e("CreateConsult",",requestVisitrequestVisitVoice, msg:" + res.msg);
                setGifVisible(false);
                if(consultCallback != null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.AUDIO.getType());
                // A code of 0 counts as success; any other code keeps the local file and offers a
                // re-upload.
                if (res.code == 0) {
                    // The stored path is the upload's file name under an audio prefix; for a file
                    // named a.amr the item holds audio/a.amr.
                    VisitDataItem visitDataItem = new VisitDataItem(CommonConst.CONSULT_TYPE.AUDIO.getType(),"audio/" + audioFile.getName());
                    visitDataItem.sender = SessionManager.getInstance(getContext()).getUser()._id;
                    // The list is created lazily, so a visit without earlier items still accepts
                    // the new one.
                    if (visit.data == null)
                        visit.data = new ArrayList<VisitDataItem>();
                    visit.data.add(visitDataItem);
                    isSendFail = false;
                } else {
                    isSendFail = true;
                    tv_voice.setText("上传失败，点击重新上传");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ToastManager.show(getContext(), getContext().getString(R.string.toast_network_error));
                setGifVisible(false);
                isSendFail = true;
                tv_voice.setText("上传失败，点击重新上传");

                if(consultCallback != null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.AUDIO.getType());
            }
        });
    }

}
