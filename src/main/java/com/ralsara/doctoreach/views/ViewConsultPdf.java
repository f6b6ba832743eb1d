/*
 * Shows a consultation item that displays a PDF report and can post a barcode ("box") entry for
 * the current visit. setPdfUrl turns a path into a local file, either a cached one found by key or
 * a fresh download, then stores localPath and switches to the PDF view. sendVisitBox posts the
 * barcode with a spinning gif while it waits and tells consultCallback when the request starts and
 * ends. On success it appends a "box" item to visit.data; on failure it sets isSendFail, so a tap
 * resends the same barcode. visit must be assigned before sendVisitBox, because it reads
 * visit._id.
 */
package com.ralsara.doctoreach.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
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
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.helpers.gif.GifView;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.models.VisitDataItem;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.response.AddVisitResponse;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewConsultPdf extends FrameLayout {

    private TextView tv_loading;
    private PDFView view_pdf;
    public Visit visit;
    private ImageView iv_head;
    private TextView tv_id;
    private GifView gifView;
    /**
     * Set only by sendVisitBox's callbacks; while true, a tap resends instead of opening the PDF.
     */
    private boolean isSendFail = false;
    /**
     * Last barcode given to sendVisitBox, kept so the tap retry can reuse it; empty until the
     * first send.
     */
    private String barcode = "";
    private TextView tv_uploadTextHint;
    /**
     * Absolute path of the PDF on disk, or null until setPdfUrl finds or downloads it.
     */
    private String localPath;
    private ConsultCommon.ConsultCallback consultCallback;

    /**
     * isRight chooses which layout is inflated; consultCallback may be null, and every use below
     * checks for that.
     */
    public ViewConsultPdf(Context context,boolean isRight,ConsultCommon.ConsultCallback consultCallback) {
        super(context);
        initViews(isRight);
        this.consultCallback=consultCallback;
    }

    private void initViews(boolean isRight){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // Both layouts must define the same view ids, because the lookups below run whichever one
        // was chosen.
        if (isRight)
            view=inflater.inflate(R.layout.view_consult_pdf, null);
        else
            view=inflater.inflate(R.layout.view_consult_pdf_left, null);

        this.addView(view);
        view_pdf = (PDFView) view.findViewById(R.id.pdfView);
        iv_head=(ImageView)view.findViewById(R.id.head);
        tv_id=(TextView)view.findViewById(R.id.tid);
        tv_loading=(TextView)view.findViewById(R.id.loading);
        tv_uploadTextHint=(TextView)view.findViewById(R.id.uploadhint);
        view_pdf.enableSwipe(false);
        gifView=(GifView)view.findViewById(R.id.gifView);
        gifView.setGif(R.drawable.loading);
        // A click retries a failed send, otherwise opens the downloaded PDF
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSendFail)
                    sendVisitBox(barcode);
                else{
                    // While the download is still pending, localPath is null and a tap does
                    // nothing.
                    if (localPath!=null) {
                        // Launch errors, such as no activity able to handle the file, are caught
                        // and printed so the tap cannot crash the view.
                        try {
                            ViewsUtils.jumpToMuPdf(getContext(),localPath);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }catch (RuntimeException runException){
                            runException.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only changes the label; the barcode used for retries is set by sendVisitBox.
     */
    public void setBarcode(String code){
        tv_id.setText("ID:" + code);
    }

    public void setHeadImage(String netUrl) {
        FileManager.downloadImg(getContext(), netUrl, iv_head);
    }

    private void setGifVisible(boolean flag){
        // The upload hint is always hidden here, so failure paths must show it after calling this
        // method, as they do.
        tv_uploadTextHint.setVisibility(View.GONE);
        if (flag){
            gifView.play();
            gifView.setVisibility(VISIBLE);
        }else{
            gifView.pause();
            gifView.setVisibility(GONE);
        }
    }

    /**
     * Returns without effect when no local file is known; any exception while showing the view
     * replaces the loading text with a failure message.
     */
    private void loadPdf(){
        if (localPath==null)
            return;
        try {
            LogUtil.e("aaaaaaa", "kkkkkkkload:" + localPath);
            setPdfVisible(true);
        }catch (RuntimeException runtimeException){
            tv_loading.setText("报告加载失败");
            runtimeException.printStackTrace();
        }catch (Exception e){
            tv_loading.setText("报告加载失败");
            e.printStackTrace();
        }
    }

    private void setPdfVisible(boolean flag){
        if (flag){
            view_pdf.setVisibility(VISIBLE);
            tv_loading.setText("点击查看详情");
        }else{
            view_pdf.setVisibility(GONE);
            tv_loading.setVisibility(VISIBLE);
        }
    }

    /**
     * A null path is ignored. An existing cached file is shown at once. Otherwise the download's
     * onFinish supplies the target path. onError only logs, so localPath stays null and a tap
     * stays inert.
     */
    public void setPdfUrl(String path) {
        LogUtil.d("Consultpdf", ">>>>>>>>path:" + path);
        if (path != null) {
            File fileLocal = FileManager.getFileByKey(this.getContext(), path);
            if (fileLocal.exists()) {
                localPath = fileLocal.getAbsolutePath();
                loadPdf();
            } else {
                FileManager.download(getContext(), path, new DownloadListener() {
                    @Override
                    public void onProgress(DownloadInfo downloadInfo) {
                        super.onProgress(downloadInfo);
                        LogUtil.d("aaaaa", "Load:" + downloadInfo.getUrl() + ", onProgress....");
                    }

                    @Override
                    public void onError(DownloadInfo downloadInfo) {
                        super.onError(downloadInfo);
                        LogUtil.d("aaaaa", "Load:" + downloadInfo.getUrl() + ", onError....");
                    }

                    @Override
                    public void onFinish(DownloadInfo downloadInfo) {
                        super.onFinish(downloadInfo);
                        LogUtil.d("aaaaa", "Load:" + downloadInfo.getUrl() + " ,onFinish, " + downloadInfo.getTargetPath() + "....");
                        localPath = downloadInfo.getTargetPath();
                        loadPdf();
                    }
                });
            }
        }
    }



    /**
     * The barcode is stored first so that a failure leaves it ready for the tap retry.
     */
    public void sendVisitBox(String barcode) {
        this.barcode=barcode;
        setGifVisible(true);
        // The loading text stays hidden while sending and is shown again only on a success code.
        tv_loading.setVisibility(View.GONE);
        if (consultCallback!=null)
            consultCallback.sendRequest(CommonConst.CONSULT_TYPE.BOX.getType());
        ApiManager.getDoctorApi().addVisitBox(SessionManager.getInstance(getContext()).getToken(), visit._id, barcode, new Callback<AddVisitResponse>() {
            @Override
            public void success(AddVisitResponse res, Response response) {
                setGifVisible(false);
                if (consultCallback!=null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.BOX.getType());
                LogUtil.e("CreateConsult", ",sssssssssssssss, msg:" + res.msg);
                // Only code 0 counts as success; any other code is treated like a network failure
                // but without the toast.
                if (res.code == 0) {
                    VisitDataItem visitDataItem = new VisitDataItem("box", barcode);
                    visitDataItem.sender = SessionManager.getInstance(getContext()).getUser()._id;
                    // res.data can be null; the resulting exception is caught, and the item is
                    // still added without a URL.
                    try{
                        if (res.data.key!=null)
                            visitDataItem.setUrl(res.data.key);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The list is created lazily, because a visit with no items may carry a null
                    // list.
                    if (visit.data == null)
                        visit.data = new ArrayList<VisitDataItem>();
                    visit.data.add(visitDataItem);
                    isSendFail = false;
                    tv_loading.setVisibility(View.VISIBLE);
                    tv_uploadTextHint.setVisibility(View.GONE);
                } else {
                    isSendFail = true;
                    tv_uploadTextHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtil.e("CreateConsult", ",mmmmmm, msg:" + error.getMessage());
                // Spinner is stopped before the hint is shown, since setGifVisible hides the hint.
                setGifVisible(false);
                isSendFail = true;
                tv_uploadTextHint.setVisibility(View.VISIBLE);
                ToastManager.show(getContext(), getContext().getString(R.string.toast_network_error));
                if (consultCallback!=null)
                    consultCallback.finish(CommonConst.CONSULT_TYPE.BOX.getType());
            }
        });
    }
}
