/*
 * Shows a visit's patient summary, lays out the visit's image and report attachments as a
 * two-column grid of selectable tiles, and submits the doctor's feedback choice together with the
 * selected tiles. onCreateView inflates the layout once and then calls findViews, setupViews and
 * initData in that order, because each step uses fields the one before it fills. The public visit
 * field must be set before the view is first created. The shared arrayList_selectedData list of
 * item indices is filled while the tiles are built, toggled by tile clicks, and read by
 * visitConfirm when submit is pressed. Report tiles whose file is not yet stored locally start a
 * download that updates their label.
 */
package com.ralsara.doctoreach.fragments;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.dm.DownloadInfo;
import cn.finalteam.okhttpfinal.dm.DownloadListener;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseCompatActivity;
import com.ralsara.doctoreach.activities.BaseFragment;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.models.VisitDataItem;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitConfirmResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragmentConsultFeedbackSecond extends BaseFragment implements View.OnClickListener {
    /**
     * Must be assigned by the caller before the view is first created, because initData finishes
     * the activity when it is null. Tile tags and the submitted selection are indices into its
     * data list.
     */
    public Visit visit;
    /**
     * Cached root view, so that a later onCreateView reuses the built tiles and the current
     * selection instead of rebuilding them.
     */
    private View mView;
    private TextView tv_info;
    private LinearLayout layout_content;
    /**
     * Indices into visit.data of the tiles currently marked as chosen, kept in insertion order;
     * this order is the order in which they are submitted.
     */
    private ArrayList<Integer> arrayList_selectedData = new ArrayList<>();
    private RadioGroup radioGroup;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates and fills the view; later calls return the same view, so
        // the tiles and the selection survive view recreation.
        if(mView==null){
            mView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_consultfeedback_second, container, false);
            findViews();
            setupViews();
            initData();
        }
        else{
            // A view that still has a parent cannot be added to a new container, so the old parent
            // is emptied first; this removes all of that parent's children, not only mView.
            ViewGroup viewParent = (ViewGroup)mView.getParent();
            if(viewParent!=null){
                viewParent.removeAllViews();
            }
        }
        return mView;
    }

    private void findViews() {
        tv_info = (TextView) mView.findViewById(R.id.info);
        layout_content = (LinearLayout) mView.findViewById(R.id.layout_content);
        radioGroup = (RadioGroup) mView.findViewById(R.id.radioGroup);
    }

    private void setupViews() {
        mView.findViewById(R.id.submit).setOnClickListener(this);
    }

    private void initData() {
        // A fragment the system restores (e.g. on turning the phone) has no visit set.
        if (visit == null) {
            ToastManager.show(getActivity(), "数据错误");
            getActivity().finish();
            return;
        }
        // Label is first name, sex, the age computed by Utils.getAge from the birthday followed by
        // 岁, then the visit's baseSiacrisisName.
        tv_info.setText(visit.patientId.firstName + " " + visit.patientId.sex + " " + Utils.getAge(visit.patientId.birthday) + "岁 " + visit.baseSiacrisisName);

        initDataItem();
    }

    private void initDataItem() {
        ArrayList<VisitDataItem> list_visitDataItem = visit.data;
        if(list_visitDataItem!=null){
            int width = mView.getResources().getDisplayMetrics().widthPixels;
            int columnCount = 2;
            LinearLayout linearLayout = null;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 8;layoutParams.rightMargin = 8;layoutParams.topMargin = 4;layoutParams.bottomMargin = 4;
            // Each tile is square, half of the screen width minus 136 px; for example, a 1080 px
            // screen gives (1080-104-32)/2 = 472 px. The margins above are raw pixels, not dp.
            layoutParams.width = (width-104-32)/columnCount;
            layoutParams.height = (width-104-32)/columnCount;
            FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            fLayoutParams.gravity = Gravity.RIGHT;
            FrameLayout.LayoutParams fLayoutParams_center = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            fLayoutParams_center.gravity = Gravity.CENTER;
            // Cleared so that the selection holds only tiles built in this pass.
            arrayList_selectedData.clear();
            for (int i = 0; i < list_visitDataItem.size(); i++) {
                final VisitDataItem visitDataItem = list_visitDataItem.get(i);
                // Text and audio items get no tile, but the loop index still advances, so tile
                // tags are positions in visit.data, not positions in the grid.
                if (CommonConst.CONSULT_TYPE.TEXT.getType().equalsIgnoreCase(visitDataItem.getType())) {
                    continue;
                }
                if (CommonConst.CONSULT_TYPE.AUDIO.getType().equalsIgnoreCase(visitDataItem.getType())) {
                    continue;
                }
                // A new row starts when the current row already holds a multiple of columnCount
                // tiles. For example, the third shown tile sees childCount 2, and 2 % 2 == 0, so
                // it opens row two.
                if (linearLayout == null || linearLayout.getChildCount() % columnCount == 0) {
                    linearLayout = new LinearLayout(mView.getContext());
                    layout_content.addView(linearLayout);
                }
                FrameLayout frameLayout = new FrameLayout(mView.getContext());
                frameLayout.setBackgroundResource(R.drawable.kuang_gray);
                // The check-mark overlay has the same id in every tile; the click listener
                // searches only inside the clicked tile, so one id per tile is enough. It is
                // visible by default, matching the initial all-selected state.
                ImageView imageView_choose = new ImageView(mView.getContext());
                imageView_choose.setImageResource(R.drawable.icon_choose);
                imageView_choose.setId(R.id.imageView);
                if (CommonConst.CONSULT_TYPE.IMG.getType().equalsIgnoreCase(visitDataItem.getType())) {
                    ImageView imageView = new ImageView(mView.getContext());
                    imageView.setAdjustViewBounds(true);//这两组属性组合可使图片尽可能大并且同时还完整的显示在父控件中
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setSelected(true);
                    FileManager.downloadImg(mView.getContext(), visitDataItem.getUrl(), imageView);
                    LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>url:" + visitDataItem.getUrl());

                    frameLayout.setOnClickListener(onClickListener);
                    // Stores the item's index in visit.data; both the click and long-click
                    // handlers read it back.
                    frameLayout.setTag(i);
                    frameLayout.addView(imageView);
                    frameLayout.addView(imageView_choose, fLayoutParams);
                    linearLayout.addView(frameLayout,layoutParams);
                    frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                // Opens the full-size image for the tagged item. Failures are only
                                // logged, and returning true consumes the long press so no click
                                // toggle follows it.
                                ViewsUtils.jumpToBigImage(getContext(),visit.data.get((int)v.getTag()).getUrl());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                    // Every image and report tile starts out selected, matching its visible check
                    // mark.
                    arrayList_selectedData.add(i);
                } else if (CommonConst.CONSULT_TYPE.BOX.getType().equalsIgnoreCase(visitDataItem.getType())) {
                    final TextView tv_pdfHint = new TextView(mView.getContext());
                    tv_pdfHint.setTextSize(14);
                    tv_pdfHint.setGravity(Gravity.CENTER);
                    tv_pdfHint.setSelected(true);
                    // There are three states. With no URL, the report is still being processed.
                    // With a URL but no local file found by FileManager.getFileByKey, a download
                    // starts. With the file present, the tile shows the long-press hint.
                    if (visitDataItem.getUrl() == null) {
                        tv_pdfHint.setText("报告\n" + visitDataItem.getContent() + "\n处理中");
                    } else if (!FileManager.getFileByKey(mView.getContext(), visitDataItem.getUrl()).exists()) {
                        downloadPdf(tv_pdfHint, visitDataItem.getUrl(), visitDataItem.getContent());
                    } else {
                        tv_pdfHint.setText("长按查看报告(" + visitDataItem.getContent() + ")");
                    }

                    frameLayout.setOnClickListener(onClickListener);
                    frameLayout.setTag(i);
                    frameLayout.addView(tv_pdfHint, fLayoutParams_center);
                    frameLayout.addView(imageView_choose, fLayoutParams);
                    linearLayout.addView(frameLayout,layoutParams);
                    frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try{
                                // The local file is looked up again from the URL at press time, so
                                // a download that finished after the layout was built is still
                                // found.
                                File fileLocal = FileManager.getFileByKey(mView.getContext(), visit.data.get((int) v.getTag()).getUrl());
                                LogUtil.e("aaaaaa", ",,,,,,,,,,,exists:" + fileLocal.exists() + ",path:" + fileLocal.getAbsolutePath());
                                ViewsUtils.jumpToMuPdf(mView.getContext(), fileLocal.getAbsolutePath());
                            }catch (ActivityNotFoundException anfe){
                                ToastManager.show(mView.getContext(),"打开失败");
                                anfe.printStackTrace();
                            }catch(RuntimeException runException){
                                ToastManager.show(mView.getContext(),"打开失败");
                                runException.printStackTrace();
                            }catch (Exception e){
                                ToastManager.show(mView.getContext(),"打开失败");
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                    arrayList_selectedData.add(i);
                }
            }
        }
    }

    /**
     * Toggles a tile. If its index is already selected, the check mark is hidden and the index
     * removed; otherwise the mark is shown and the index appended to the end.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View chosen = v.findViewById(R.id.imageView);
            int position = (int)v.getTag();
            if(arrayList_selectedData.contains(position)){
                chosen.setVisibility(View.GONE);
                // Boxing forces remove(Object). remove(int) would delete by list position instead,
                // so with [1, 3] and position 3 it would throw rather than remove the value 3.
                arrayList_selectedData.remove(new Integer(position));
            }
            else{
                chosen.setVisibility(View.VISIBLE);
                arrayList_selectedData.add(position);
            }
            for (int i = 0; i < arrayList_selectedData.size(); i++) {
                LogUtil.e(TAG, "<<<<size:" + arrayList_selectedData.size()+",position:"+arrayList_selectedData.get(i));
            }
        }
    };

    /**
     * Sets a downloading label and starts FileManager.download for the URL; the listener replaces
     * the label on error or on finish. barcode is the item's content text shown in the labels. A
     * null path does nothing.
     */
    private void downloadPdf(final TextView tv_pdfHint, String path, final String barcode) {
        if (path != null) {
            tv_pdfHint.setText("报告\n" + barcode + "\n下载中");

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
                    tv_pdfHint.setText("报告\n" + barcode + "\n下载失败");
                }

                @Override
                public void onFinish(DownloadInfo downloadInfo) {
                    super.onFinish(downloadInfo);
                    tv_pdfHint.setText("长按查看报告(" + barcode + ")");
                    LogUtil.d("aaaaa", "Load:" + downloadInfo.getUrl() + " ,onFinish, " + downloadInfo.getTargetPath() + "....");
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is registered with this listener.
        switch (v.getId()) {
            case R.id.submit:
                visitConfirm();
                break;
        }
    }

    private void visitConfirm() {
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("id", visit._id);
        // Any radio state other than radio1 being checked, including none checked, sends this
        // default feedback text.
        String selected = "回来复诊";
        if(radioGroup.getCheckedRadioButtonId()==R.id.radio1){
            selected = "维持原治疗";
        }
        options.put("feedback", selected);
        // Copies the selected indices into an int array in list order, so tiles re-selected by a
        // click come after the ones selected initially.
        int[] list = new int[arrayList_selectedData.size()];
        for(int i=0;i<arrayList_selectedData.size();i++){
            list[i] = arrayList_selectedData.get(i);
        }
        ((BaseCompatActivity)getActivity()).showProgressDialog(false,"数据确认中，请稍候");
        ApiManager.getDoctorApi().baseVisitFeedBack2(SessionManager.getInstance(mView.getContext()).getToken(), visit._id,selected,list,new Callback<VisitConfirmResponse>() {
            @Override
            public void success(VisitConfirmResponse res, Response response) {
                // Returns before touching the activity if the fragment was detached while the
                // request was pending, since getActivity would then be null.
                if (!isAdded()) return;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                // Code 0 means accepted. The new status is written into the shared visit object
                // before the activity finishes; other codes show the text NetCode maps them to.
                if (res.code == 0) {
                    ToastManager.show(mView.getContext(), "反馈提交成功！");
                    visit.status = res.data.status;
                    getActivity().finish();
                } else {
                    ToastManager.show(getContext(), NetCode.getCodeString(res.code));
                }
            }
            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });
    }
}
