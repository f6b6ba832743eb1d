/*
 * Shows one chat bubble that holds either text or an image, and can send either one to the server
 * for the current visit. setViewText shows text. setConsultNetImage loads an image by URL behind a
 * spinning gif and, once it loads, records the cached file in imgFile so a tap opens it full size.
 * sendVisitImg uploads a file as a multipart request and then shows it through setConsultNetImage
 * using its local path, while sendVisitText posts text. Each send brackets its request with
 * consultCallback.sendRequest and finish, and on success appends a VisitDataItem to visit.data, so
 * visit must be set first.
 */
package com.ralsara.doctoreach.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.ConsultCommon;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.helpers.gif.GifView;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.models.VisitDataItem;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.response.AddVisitResponse;
import com.ralsara.doctoreach.net.response.BaseResponse;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ViewContentTextImage extends FrameLayout {

    private TextView textView;
    private File imgFile;
    public Visit visit;
    /**
     * Last text handed to sendVisitText, kept for the tap retry.
     */
    private String sendText;
    private boolean isSendTextFail = false;
    private GifView gifView;
    private ImageView imageView;
    /**
     * URL last handed to setConsultNetImage, reused by the retry; after a successful image upload
     * it holds a local absolute path.
     */
    private String imgNetUrl = "";
    /**
     * Set when loading fails or is cancelled, and cleared on completion.
     */
    private boolean isLoadImageFail = false;
    /**
     * Set by sendVisitImg's failure paths, and cleared on a success code.
     */
    private boolean isSendImageFail = false;
    private ImageView iv_head;
    private ConsultCommon.ConsultCallback consultCallback;

    public ViewContentTextImage(Context context, boolean isRight, ConsultCommon.ConsultCallback consultCallback) {
        super(context);
        initViews(isRight);
        this.consultCallback = consultCallback;
    }

    private void initViews(boolean isRight) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if (isRight)
            view = inflater.inflate(R.layout.view_consulttextimage, null);
        else
            view = inflater.inflate(R.layout.view_consulttextimage_left, null);

        this.addView(view);
        textView = (TextView) view.findViewById(R.id.text);
        iv_head = (ImageView) view.findViewById(R.id.head);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        gifView = (GifView) view.findViewById(R.id.gifView);
        gifView.setGif(R.drawable.loading);
        // The spinner runs from construction, before any content is set.
        gifView.play();
        // A click retries whatever failed last, otherwise opens the image viewer
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When more than one flag is set, a text retry wins over a reload, and a reload
                // wins over a re-upload.
                if (isSendTextFail)
                    sendVisitText(sendText);
                else if (isLoadImageFail)
                    setConsultNetImage(imgNetUrl);
                else if (isSendImageFail)
                    sendVisitImg(imgFile);
                else if (imgFile != null) {
                    // imgFile is set either by sendVisitImg or by a completed image load; a text
                    // bubble or an image still loading has none, and a tap on it does nothing.
                    LogUtil.e(",,,,,,,", "<<<<<<<<<<<<<<<<<<<<< " + imgFile.getAbsolutePath());
                    ViewsUtils.jumpToBigImage(getContext(), imgFile.getAbsolutePath());

                }
            }
        });
    }

    public void setViewText(String text) {
        // String concatenation turns a null text into the literal "null" rather than throwing.
        textView.setText("" + text);
        setTextVisible(true);
    }

    /**
     * The text is hidden and the spinner replaces imageView until a listener callback runs.
     */
    public void setConsultNetImage(final String netUrl) {
        setTextVisible(false);
        imgNetUrl = netUrl;
        setGifVisible(true);
        FileManager.downloadImg(getContext(), netUrl, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // setGifVisible(false) hides the text, so setTextVisible(true) must follow it for
                // the retry prompt to appear.
                setGifVisible(false);
                isLoadImageFail = true;
                setTextVisible(true);
                textView.setText("点击重新下载图片");
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                LogUtil.e("<IMMMMM", ">>>>>>>>>>>>>>img uri:" + uri);
                // The file comes from the image loader's cache for this uri, and it becomes the
                // target that a tap opens.
                imgFile = FileManager.getImageLoaderFileFromUrl(uri);
                isLoadImageFail = false;
                LogUtil.e("<IMMMMM", ">>>>>>>22222222222222img uri:" + imgFile.getAbsolutePath());
                setGifVisible(false);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                setGifVisible(false);
                isLoadImageFail = true;
                setTextVisible(true);
                textView.setText("点击重新下载图片");
            }
        });
    }

    public void setHeadImage(String netUrl) {
        FileManager.downloadImg(getContext(), netUrl, iv_head);
    }

    private void setTextVisible(boolean flag) {
        if (flag)
            textView.setVisibility(VISIBLE);
        else
            textView.setVisibility(GONE);
    }

    /**
     * The spinner and imageView are shown one at a time, and the text is always hidden.
     */
    private void setGifVisible(boolean flag) {
        setTextVisible(false);
        if (flag) {
            gifView.play();
            gifView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        } else {
            gifView.pause();
            gifView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
        }
    }

    public void sendVisitImg(File imgFile) {
        // A null file only shows a toast; flags, the spinner and the callback are left untouched.
        if (imgFile == null) {
            ToastManager.show(getContext(), "发送图片时出现错误，请重新操作");
            return;
        }
        // The file is stored before the request so that a failed upload can be resent by a tap.
        this.imgFile = imgFile;
        Map<String, TypedFile> files = new HashMap<String, TypedFile>();
        final String mime = FileManager.getMimeType(imgFile.getAbsolutePath());
        // One multipart entry, keyed by the file name, with the MIME type derived from the path.
        files.put(imgFile.getName(), new TypedFile(mime, imgFile));
        setGifVisible(true);
        if (consultCallback != null)
            consultCallback.sendRequest(CommonConst.CONSULT_TYPE.IMG.getType());
        ApiManager.getDoctorApi().addVisitImg(SessionManager.getInstance(getContext()).getToken(), visit._id, imgFile.getName(), files, new Callback<AddVisitResponse>() {
            @Override
            public void success(AddVisitResponse res, Response response) {
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                setGifVisible(false);
                if (consultCallback != null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.IMG.getType());
                if (res.code == 0) {
                    isSendImageFail = false;
                    // The content is "image/" plus the file name, so a.jpg is stored as
                    // "image/a.jpg"; the URL comes from res.data.key.
                    VisitDataItem visitDataItem = new VisitDataItem("image", "image/" + imgFile.getName());
                    visitDataItem.sender = SessionManager.getInstance(getContext()).getUser()._id;
                    visitDataItem.setUrl(res.data.key);
                    if (visit.data == null)
                        visit.data = new ArrayList<VisitDataItem>();
                    visit.data.add(visitDataItem);
                    // Shows the uploaded picture from its local path; on completion imgFile is
                    // reset from the loader's cache.
                    setConsultNetImage(imgFile.getAbsolutePath());
                } else {
                    // A non-zero code keeps the spinner hidden and shows the retry prompt; the tap
                    // then calls sendVisitImg with the stored file.
                    isSendImageFail = true;
                    setTextVisible(true);
                    textView.setText("上传失败，点击重新上传");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                isSendImageFail = true;
                ToastManager.show(getContext(), getContext().getResources().getString(R.string.toast_network_error));

                setGifVisible(false);
                setTextVisible(true);
                textView.setText("上传失败，点击重新上传");
                if (consultCallback != null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.IMG.getType());
            }
        });
    }

    /**
     * The request body carries the visit id and the text, and sendText is kept for a possible
     * retry.
     */
    public void sendVisitText(final String sendText) {
        this.sendText = sendText;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", visit._id);
        params.put("text", sendText);
        setGifVisible(true);
        if (consultCallback != null)
            consultCallback.sendRequest(CommonConst.CONSULT_TYPE.TEXT.getType());
        ApiManager.getDoctorApi().sendText(SessionManager.getInstance(getContext()).getToken(), params, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse res, Response response) {
                setGifVisible(false);
                if (consultCallback != null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.TEXT.getType());
                LogUtil.e("CreateConsult", ",requestVisitText, msg:" + res.msg);
                if (res.code == 0) {
                    // The item type is the TEXT constant's value, and the sender is the logged-in
                    // user's id.
                    VisitDataItem visitDataItem = new VisitDataItem(CommonConst.CONSULT_TYPE.TEXT.getType(), sendText);
                    visitDataItem.sender = SessionManager.getInstance(getContext()).getUser()._id;
                    if (visit.data == null)
                        visit.data = new ArrayList<VisitDataItem>();
                    visit.data.add(visitDataItem);
                    isSendTextFail = false;
                    // On success the bubble shows the sent text in place of the spinner.
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("" + sendText);
                } else {
                    isSendTextFail = true;
                    setTextVisible(true);
                    textView.setText("上传失败，点击重新上传");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure ends the request for the callback before the retry prompt is
                // shown.
                setGifVisible(false);
                if (consultCallback != null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.TEXT.getType());
                isSendTextFail = true;
                setTextVisible(true);
                textView.setText("上传失败，点击重新上传");
            }
        });
    }
}
