/*
 * Runs the first step of a visit's feedback, where the user records voice clips by press-and-hold,
 * types text, takes photos or scans barcodes. Each item goes to ConsultCommon, which adds it to
 * layout_content together with this fragment as its ConsultCallback. The sendRequest, finish and
 * faile callbacks raise and lower sendCount, and the next button is refused while that count is
 * above zero. init reads the Visit from the host activity's intent and disables every input once
 * feedback is already submitted. Next either asks the server to advance and opens the second
 * fragment for base doctors, or submits the feedback and closes the activity.
 */
package com.ralsara.doctoreach.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseCompatActivity;
import com.ralsara.doctoreach.activities.BaseFragment;
import com.ralsara.doctoreach.activities.CapturePortraitActivity;
import com.ralsara.doctoreach.activities.ConsultFeedbackActivity;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.config.Config;
import com.ralsara.doctoreach.helpers.ConsultCommon;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.MyUtils;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.models.VisitDataItem;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitConfirmResponse;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The host activity must be a BaseCompatActivity for the progress dialog, must be a
 * ConsultFeedbackActivity for requestNext, and must carry the Visit under "extra_params".
 */
public class FragmentConsultFeedbackFirst extends BaseFragment implements View.OnClickListener, ConsultCommon.ConsultCallback {
    private TextView tv_next;
    private TextView tv_press;
    private TextView tv_name;
    private EditText editText;
    /**
     * toggleEditText swaps layout_press and layout_editText so only one input mode shows at a
     * time, while layout_content holds the item views.
     */
    private LinearLayout layout_press,layout_editText,layout_content;
    /**
     * Root view kept across onCreateView calls, so items already added to layout_content survive
     * when the fragment's view is rebuilt.
     */
    private View mView;
    private Chronometer chronometer;
    /**
     * Non-null only between a successful startRecord and the following stopRecord, and released on
     * every exit path.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Read by the delayed handler check so it does nothing once the press has ended.
     */
    private boolean isRecording = false;
    private Visit visit;
    private User self;

    /**
     * Output file of the most recent recording, read again by the handler check and by stopRecord.
     */
    private Uri recordFileURI;
    /**
     * Target of the latest camera request, set by addImage and read back in onActivityResult.
     */
    private Uri fileUri;
    private ScrollView scrollView;
    /**
     * Number of item sends started but not yet finished or failed.
     */
    private AtomicInteger sendCount =new AtomicInteger(0);
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and wire up only the first time, and return the same view on later calls.
        if(mView==null) {
            mView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_consultfirst, container, false);

            // findViews must run first because setupViews and init use the fields it fills, and
            // init must follow setupViews so it can remove the listeners.
            findViews();
            setupViews();
            init();
        }else{
            // Detaching mView from its old parent lets it be attached again, since adding a view
            // that still has a parent throws IllegalStateException.
            ViewGroup parent = (ViewGroup)mView.getParent();
            if(parent !=null){
                parent.removeAllViews();
            }
        }

        return mView;
    }

    private void findViews() {
        chronometer = (Chronometer) mView.findViewById(R.id.chronometer);
        layout_content = (LinearLayout) mView.findViewById(R.id.content_main);
        layout_press = (LinearLayout) mView.findViewById(R.id.layout_press);
        layout_editText = (LinearLayout) mView.findViewById(R.id.layout_editText);
        tv_next  = (TextView) mView.findViewById(R.id.next);
        tv_press = (TextView) mView.findViewById(R.id.press);
        tv_name = (TextView) mView.findViewById(R.id.name);
        editText = (EditText) mView.findViewById(R.id.editText);
        scrollView = (ScrollView) mView.findViewById(R.id.scrollView);
    }

    private void setupViews() {

        tv_next.setOnClickListener(this);
        mView.findViewById(R.id.keyboard).setOnClickListener(this);
        mView.findViewById(R.id.camera).setOnClickListener(this);
        mView.findViewById(R.id.barcode).setOnClickListener(this);
        mView.findViewById(R.id.send).setOnClickListener(this);

        // press-and-hold to record audio
        tv_press.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Recording lasts exactly as long as the finger is down, and CANCEL is handled as
                // well so the recorder also stops when a parent takes over the gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        setPressBackground(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord();
                        setPressBackground(false);
                        break;
                    default:
                        break;
                }
                // Consuming ACTION_DOWN is what lets this view receive the later UP or CANCEL.
                return true;
            }
        });

    }

    private void init(){
        // Throws if the intent has no extras at all, while a missing visit shows a toast and
        // closes the activity.
        visit = (Visit) getActivity().getIntent().getExtras().getSerializable("extra_params");
        if (visit == null){
            ToastManager.show(getActivity(),"数据错误");
            getActivity().finish();
            return;
        }
        self = SessionManager.getInstance(mView.getContext()).getUser();
        User user =  visit.patientId;
        tv_name.setText(user.firstName +" "+ user.sex+" "+ Utils.getAge(user.birthday)+"岁" );

        // Only the label differs by user type here, and the action taken on click is chosen in
        // onClick by a separate BASEDOCTOR check.
        if(CommonConst.USER_TYPE.AMBASSADOR.getUserType().equalsIgnoreCase(self.userType)){
            tv_next.setText("完成");
        }else {
            tv_next.setText("下一步");
        }
        // feedback already submitted: view is read-only
        if(CommonConst.STATUS_VISIT.BASEFEEDBACKED.getStatus().equalsIgnoreCase(visit.status)){
            tv_next.setVisibility(View.GONE);
            tv_next.setOnClickListener(null);
            mView.findViewById(R.id.keyboard).setOnClickListener(null);
            mView.findViewById(R.id.camera).setOnClickListener(null);
            mView.findViewById(R.id.barcode).setOnClickListener(null);
            mView.findViewById(R.id.send).setOnClickListener(null);
            tv_press.setOnTouchListener(null);
        }
        // Renders the items the visit already holds, passing this fragment as callback so their
        // sends are counted too.
        if(visit.data!=null)
            ConsultCommon.addVisitDataItemView(mView.getContext(),layout_content,scrollView,visit,FragmentConsultFeedbackFirst.this);
    }


    // checks shortly after recording starts whether anything is being written
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Message 0 is posted 200 ms after recording starts, and if the press has already
            // ended there is nothing to check.
            if(!isRecording)handler.removeMessages(0);
            else{
                // An output file still empty after 200 ms usually means the microphone gave
                // nothing, so the user is told to check the recording permission; recording is not
                // stopped.
                if(new File(recordFileURI.getPath()).length()==0){
                    ToastManager.show(mView.getContext(),"录音失败，请检查是否已授权录音");
                }
                LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>>stopRecord, length:" + new File(recordFileURI.getPath()).length());
            }
        }
    };

    /**
     * Flips between the press-to-record bar and the text input each time the keyboard button is
     * tapped.
     */
    private void toggleEditText(){
        if (layout_editText.getVisibility() == View.VISIBLE){
            layout_press.setVisibility(View.VISIBLE);
            layout_editText.setVisibility(View.GONE);
        } else {
            layout_press.setVisibility(View.GONE);
            layout_editText.setVisibility(View.VISIBLE);
        }
    }

    private void setPressBackground(boolean isPressed){
        if(isPressed)tv_press.setBackgroundResource(R.color.translucent);
        else tv_press.setBackgroundResource(R.color.transparent);
    }

    /**
     * The camera app writes the full image to fileUri through EXTRA_OUTPUT, and the result comes
     * back under REQUEST_CODE_CAMERA_NEW; a device with no app for the intent only gets a toast.
     */
    public void addImage(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            fileUri = MyUtils.getOutputMediaFileUri(mView.getContext(),Config.MEDIA_TYPE_IMAGE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(cameraIntent, Config.REQUEST_CODE_CAMERA_NEW);
        }else{
            ToastManager.show(mView.getContext(),getString(R.string.toast_your_device_do_not_support_image_capturing));
        }
    }

    private void addBoxReport() {
        // forSupportFragment delivers the scan result to this fragment's onActivityResult, where
        // it is parsed in the default branch.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(FragmentConsultFeedbackFirst.this);
        // Limits scanning to one-dimensional barcode formats, and the capture screen may rotate.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CapturePortraitActivity.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();


    }


    /**
     * MediaRecorder needs the source, then the format, then the output file, then the encoder,
     * before prepare. Any failure is printed, the recorder released, and no recording starts.
     */
    private void startRecord() {
        LogUtil.d("start record", "start");
        // Each recording gets a new file, so earlier clips are not overwritten.
        recordFileURI = MyUtils.getOutputMediaFileUri(mView.getContext(),Config.MEDIA_TYPE_AUDIO);
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(recordFileURI.getPath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            mRecorder.prepare();
            // The flag is set before start, so if start throws, the catch below clears it again.
            isRecording = true;
            mRecorder.start();
            ToastManager.show(mView.getContext(), getString(R.string.toast_record_start));

            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            // Schedules the empty-file check that the handler performs.
            handler.sendEmptyMessageDelayed(0, 200);

        } catch (Exception e) {
            isRecording = false;
            mRecorder.release();
            mRecorder = null;
            e.printStackTrace();
        }
    }


    /**
     * Runs on every UP or CANCEL even when startRecord failed; mRecorder is then null, and the
     * exception lands in the catch, which shows a failure toast.
     */
    private void stopRecord() {
        try {
            isRecording = false;
            chronometer.stop();
            // Cancels the pending 200 ms check so a very short press does not trigger it after the
            // recorder is gone.
            handler.removeMessages(0);
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>>stopRecord, time text:" + chronometer.getText().toString());
            // The chronometer text reads "00:00" for any press under one second, for example 0.8
            // s, so that clip is not shown. A press of 3.2 s reads "00:03", and the label passed
            // to showAudio is Utils.getSeconds of that text followed by a double quote.
            if ("00:00".equalsIgnoreCase(chronometer.getText().toString().trim())) {
                ToastManager.show(mView.getContext(),"录音时间太短");
            } else {
                // When FileManager.checkFileSize0 returns true the clip is neither shown nor sent.
                if (FileManager.checkFileSize0(recordFileURI.getPath())) {
                    ToastManager.show(mView.getContext(),"录音失败，请检查sd卡或是否已授权录音");
                }else{
                    ToastManager.show(mView.getContext(), getString(R.string.toast_record_finish)+",耗时:"+Utils.getSeconds(chronometer.getText().toString()));
                    ConsultCommon.showAudio(self,recordFileURI.getPath(),Utils.getSeconds(chronometer.getText().toString())+"\"",true,mView.getContext(),layout_content,scrollView,visit,true,FragmentConsultFeedbackFirst.this);
                }

            }
        } catch (Exception e) {
            // The recorder may already be null here if the exception came from a null mRecorder or
            // after its release.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            ToastManager.show(mView.getContext(), "录音失败");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.next:
                LogUtil.e(TAG, ">>>>>>>>>>count:" + sendCount.get());
                // wait until all pending uploads have finished
                if(sendCount.get()>0) {
                    ToastManager.show(mView.getContext(), "数据正在发送，请稍候再操作");
                    return;
                }
                // Base doctors move on to the second fragment through requestNext, and every other
                // user type submits with visitConfirm and leaves the screen.
                if(CommonConst.USER_TYPE.BASEDOCTOR.getUserType().equalsIgnoreCase(self.userType)) {
                    requestNext();
                }else {
                   visitConfirm();
                }
                break;
            case R.id.keyboard:
                toggleEditText();
                break;
            case R.id.camera:
                addImage();
                break;
            case R.id.barcode:
                addBoxReport();
                break;
            case R.id.send:
                // Only an empty string is rejected; whitespace-only text is accepted because it is
                // not trimmed.
                if(editText.getText().toString().length()==0){
                    ToastManager.show(mView.getContext(), "内容不能为空");
                }else {
                    ConsultCommon.showText(self, "" + editText.getText().toString(), true, mView.getContext(), layout_content, scrollView, visit, true,FragmentConsultFeedbackFirst.this);
                    // Clearing the input after handing the text to showText prevents the same text
                    // from being sent twice.
                    editText.setText("");
                }
                break;

        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, scan or sub-screen adds nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        LogUtil.e(TAG,",,,,requestcode:"+requestCode+",resultcode:"+resultCode+",data null:"+(data==null));
        switch (requestCode) {
            // The record and text requests return an audio or text payload in the "data" extra,
            // which is appended to the visit's items without a new view.
            case Config.REQUEST_CODE_RECORD_NEW: {
                String audioPath = data.getStringExtra("data");
                VisitDataItem item = new VisitDataItem("audio",audioPath);
                visit.data.add(item);
                break;
            }
            case Config.REQUEST_CODE_TEXT_NEW: {
                String text = data.getStringExtra("data");
                VisitDataItem item = new VisitDataItem("text",text);
                visit.data.add(item);
                break;
            }
            // The camera request comes from addImage. The photo is written to fileUri,
            // compressed in place, and then shown and uploaded.
            case Config.REQUEST_CODE_CAMERA_NEW: {
                // fileUri is assigned only in addImage, and without it there is no photo file to
                // read.
                if(fileUri==null){
                    ToastManager.show(mView.getContext(), "图片处理中出错，请重新操作");
                    return;
                }
                String absPath =fileUri.getPath();
                // Compressing before showImg means the smaller file is the one displayed and
                // passed on.
                FileManager.compressImage(mView.getContext(),absPath);
                ConsultCommon.showImg(self,absPath,true,mView.getContext(),layout_content,scrollView,visit,true,FragmentConsultFeedbackFirst.this);
                break;
            }

            // Results under this request code are ignored here.
            case Config.REQUEST_CODE_SCAN_NEW: {
                break;
            }

            default: {
                // parseActivityResult returns null for request codes that are not the
                // integrator's, so any unknown code ends in the no-barcode toast.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                        data);

                if (result == null || result.getContents() == null) {
                    ToastManager.show(mView.getContext(),
                            getString(R.string.toast_no_barcode));
                } else {
                    String barcode = result.getContents();
                    // Only 23-character codes are accepted, and these must also pass
                    // Utils.isValidCommon; a 13-digit product barcode, for example, fails the
                    // length test.
                    if (barcode.length() != 23) {
                        ToastManager.show(mView.getContext(),
                                getString(R.string.toast_barcode_not_match));
                        return;
                    } else if (!Utils.isValidCommon(barcode)) {
                        ToastManager.show(mView.getContext(),
                                "扫描失败");
                        return;
                    }
                    // The accepted barcode is added as an item through the same callback path as
                    // text, audio and images.
                    ConsultCommon.addShowBarcode(self,null,barcode,true,mView.getContext(),layout_content,scrollView,visit,true,FragmentConsultFeedbackFirst.this);

                }
                break;
            }
        }

    }

    /**
     * Asks the server to advance this visit. On code 0 it copies the returned status into the
     * visit and shows the second fragment; any other code shows NetCode's text for it.
     */
    private void requestNext(){
        ((BaseCompatActivity)getActivity()).showProgressDialog(false, "数据确认中，请稍候");
        ApiManager.getDoctorApi().baseVisitNext(SessionManager.getInstance(mView.getContext()).getToken(), visit._id,  new Callback<VisitConfirmResponse>() {
            @Override
            public void success(VisitConfirmResponse res, Response response) {
                // The response can arrive after the fragment is detached, when getActivity would
                // be null, so the callback stops there.
                if (!isAdded()) return;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                // Logs the server message before the code is checked, for both success and error
                // codes.
                LogUtil.e("CreateConsult",",requestVisitimg, msg:" + res.msg);
                if (res.code == 0) {
                    visit.status = res.data.status;
                    ((ConsultFeedbackActivity)getActivity()).showFragmentSecond(visit);

                }else {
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

    /**
     * Submits the feedback with the visit id in an options map. On code 0 it closes the activity;
     * other codes and network errors only toast, leaving the user free to try again.
     */
    private void visitConfirm(){
        HashMap<String,Object> options =new HashMap<>();
        options.put("id",visit._id);
        ((BaseCompatActivity)getActivity()).showProgressDialog(false, "数据确认中，请稍候");
        ApiManager.getDoctorApi().baseVisitFeedBack(SessionManager.getInstance(mView.getContext()).getToken(), options,  new Callback<VisitConfirmResponse>() {
            @Override
            public void success(VisitConfirmResponse res, Response response) {
                // Same detached-fragment guard as in requestNext.
                if (!isAdded()) return;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                LogUtil.e("CreateConsult",",requestVisitimg, msg:" + res.msg);
                if (res.code == 0) {
                    ToastManager.show(mView.getContext(), "反馈提交成功！");
                    visit.status = res.data.status;
                    // The updated status is stored only in this in-memory Visit object before the
                    // activity closes.
                    getActivity().finish();
                }else {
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

    /**
     * Counts one more send in flight; together with finish and faile it keeps sendCount equal to
     * sends started minus sends ended.
     */
    @Override
    public void sendRequest(String type) {
        sendCount.getAndIncrement();
    }

    @Override
    public void finish(String type) {
        // A successful end lowers the count so onClick allows next again once it reaches zero.
        sendCount.getAndDecrement();
    }

    @Override
    public void faile(String type) {
        // A failed send also lowers the count, so one failure does not block the next button
        // forever.
        sendCount.getAndDecrement();
    }
}
