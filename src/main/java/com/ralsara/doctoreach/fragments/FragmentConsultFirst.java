/*
 * Collects the items of a consult for the Visit passed in the activity's intent extra
 * "extra_params": typed text, camera photos, audio recorded while a label is held down, and
 * scanned one-dimensional barcodes. Each captured item is handed to a ConsultCommon helper
 * together with layout_content, scrollView, visit and this fragment as the ConsultCallback.
 * Through that callback, sendRequest raises sendCount and finish or faile lower it. The "next"
 * button is refused while sendCount is above zero or visit.data is empty; otherwise it calls
 * processVisit and, on code 0, asks ConsultCreateActivity to show the second step with the updated
 * visit.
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
import android.util.Log;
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
import com.ralsara.doctoreach.activities.ConsultCreateActivity;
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
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Consult first step.
 * provide: scan barcode, take photo, input text, record audio
 */
public class FragmentConsultFirst extends BaseFragment implements View.OnClickListener, ConsultCommon.ConsultCallback
{
    /**
     * Root view kept across onCreateView calls, so findViews, setupViews and init run only once
     * per fragment instance.
     */
    private View mView;

    private Chronometer chronometer;
    private LinearLayout layout_content;
    private ScrollView scrollView;
    private LinearLayout layout_press, layout_editText;
    private TextView tv_press, tv_name;
    private EditText editText;

    /**
     * Non-null only between a successful startRecord and the following stopRecord; a failed
     * prepare or start releases it and sets it back to null.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Read by the delayed handler check to tell whether a recording is still running when its
     * message arrives.
     */
    private boolean isRecording = false;
    private Visit visit;
    /**
     * Set in addImage before the camera is launched and read back in onActivityResult, because the
     * camera writes to this URI instead of returning the image in the result intent.
     */
    private Uri fileUri;
    /**
     * A new file URI is made for every press, so each recording goes to its own file.
     */
    private Uri recordFileURI;
    private User self;

    /**
     * Counts requests started through ConsultCommon that have not yet reported finish or faile; a
     * value above zero blocks the "next" step.
     */
    private AtomicInteger sendCount = new AtomicInteger(0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The first call inflates the layout and wires it up; later calls return the same view
        // with its captured items still in place.
        if (mView == null)
        {
            mView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_consultfirst, container, false);
            findViews();
            setupViews();
            init();
        }
        else
        {
            // The cached view may still be attached to the container of an earlier view creation,
            // and a view that has a parent cannot be added to another one. Detaching it first
            // avoids that error. removeAllViews clears every child of that parent, not only this
            // view.
            ViewGroup viewParent = (ViewGroup) mView.getParent();
            if (viewParent != null)
            {
                viewParent.removeAllViews();
            }
        }
        return mView;
    }

    private void findViews()
    {
        chronometer = (Chronometer) mView.findViewById(R.id.chronometer);
        layout_content = (LinearLayout) mView.findViewById(R.id.content_main);
        layout_press = (LinearLayout) mView.findViewById(R.id.layout_press);
        layout_editText = (LinearLayout) mView.findViewById(R.id.layout_editText);
        tv_press = (TextView) mView.findViewById(R.id.press);
        tv_name = (TextView) mView.findViewById(R.id.name);
        editText = (EditText) mView.findViewById(R.id.editText);
        scrollView = (ScrollView) mView.findViewById(R.id.scrollView);
    }

    private void setupViews()
    {
        mView.findViewById(R.id.next).setOnClickListener(this);
        mView.findViewById(R.id.keyboard).setOnClickListener(this);
        mView.findViewById(R.id.camera).setOnClickListener(this);
        mView.findViewById(R.id.barcode).setOnClickListener(this);
        mView.findViewById(R.id.send).setOnClickListener(this);

        tv_press.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // ACTION_DOWN starts a recording, and ACTION_UP or ACTION_CANCEL stops it, so a
                // gesture cut off by the system still ends the recording. The handler returns true
                // so the view goes on receiving the rest of the gesture; without consuming
                // ACTION_DOWN, the UP event would not arrive.
                switch (event.getAction())
                {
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

                return true;
            }
        });
    }

    private void init()
    {
        // A null visit shows an error toast and finishes the activity before any field that
        // depends on it is set.
        visit = (Visit) getActivity().getIntent().getExtras().getSerializable("extra_params");
        if (visit == null)
        {
            ToastManager.show(getActivity(), "数据错误");
            getActivity().finish();
            return;
        }
        self = SessionManager.getInstance(mView.getContext()).getUser();
        User patientUser = visit.patientId;
        // The header reads first name, sex and the age from Utils.getAge, followed by the "岁"
        // suffix.
        tv_name.setText(patientUser.firstName + " " + patientUser.sex + " " + Utils.getAge(patientUser.birthday) + "岁");

        // Items already stored on the visit are rebuilt as views, so returning to this step shows
        // what was captured before.
        if (visit.data != null)
        {
            ConsultCommon.addVisitDataItemView(mView.getContext(), layout_content, scrollView, visit, this);
        }
    }

    /**
     * Switches between the hold-to-talk area and the text input. Exactly one of the two is visible
     * after each call.
     */
    private void toggleEditText()
    {
        if (layout_editText.getVisibility() == View.VISIBLE)
        {
            layout_press.setVisibility(View.VISIBLE);
            layout_editText.setVisibility(View.GONE);
        }
        else
        {
            layout_press.setVisibility(View.GONE);
            layout_editText.setVisibility(View.VISIBLE);
        }
    }

    private void setPressBackground(boolean isPressed)
    {
        if (isPressed)
        {
            tv_press.setBackgroundResource(R.color.translucent);
        }
        else
        {
            tv_press.setBackgroundResource(R.color.transparent);
        }
    }

    public void addImage()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Launching only when some activity resolves the capture intent avoids an
        // ActivityNotFoundException on devices without a camera app.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            fileUri = MyUtils.getOutputMediaFileUri(mView.getContext(), Config.MEDIA_TYPE_IMAGE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, Config.REQUEST_CODE_CAMERA_NEW);
        }
        else
        {
            ToastManager.show(mView.getContext(), getString(R.string.toast_your_device_do_not_support_image_capturing));
        }
    }

    /**
     * ask to scan barcode.
     */
    private void addBoxReport()
    {
        // forSupportFragment routes the scan result to this fragment's onActivityResult, where the
        // default branch parses it.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        // The scan is limited to one-dimensional formats.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setCaptureActivity(CapturePortraitActivity.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * MediaRecorder needs its source, output format, output file and encoder set before prepare,
     * and start only after prepare; the encoder is set after the output format as the recorder
     * requires.
     */
    private void startRecord()
    {
        recordFileURI = MyUtils.getOutputMediaFileUri(mView.getContext(), Config.MEDIA_TYPE_AUDIO);
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(recordFileURI.getPath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // If prepare or start throws, the recorder is released, isRecording stays false and the
        // chronometer and the delayed check never start.
        try
        {
            mRecorder.prepare();
            mRecorder.start();
            isRecording = true;
            ToastManager.show(mView.getContext(), getString(R.string.toast_record_start));

            // The base is reset to the current time so the chronometer text starts at 00:00.
            // stopRecord later reads that text to get the duration.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();

            // Schedules a single check 200 ms after start. It finds the recording either still
            // running or already stopped.
            handler.sendEmptyMessageDelayed(0, 200);
        }
        catch (Exception e)
        {
            mRecorder.release();
            mRecorder = null;
            e.printStackTrace();
        }
    }

    /**
     * Handles message 0 from startRecord. If recording has already stopped, it only clears pending
     * messages. Otherwise it inspects the output file: a file still of length 0 at this point
     * produces a toast asking the user to check the recording permission, and the file length is
     * logged either way.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (!isRecording)
            {
                handler.removeMessages(0);
            }
            else
            {
                // an empty file shortly after start means recording is not permitted
                if (new File(recordFileURI.getPath()).length() == 0)
                {
                    ToastManager.show(mView.getContext(), "录音失败，请检查是否已授权录音");
                }
                LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>>stopRecord, length:" + new File(recordFileURI.getPath()).length());
            }
        }
    };

    /**
     * isRecording is cleared and the pending check is removed before the recorder stops, so the
     * delayed empty-file warning cannot fire for a recording that has already ended. If start
     * failed or stop() throws, the catch releases any recorder left and reports "录音失败".
     */
    private void stopRecord()
    {
        try
        {
            isRecording = false;

            chronometer.stop();
            handler.removeMessages(0);

            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>>stopRecord, time text:" + chronometer.getText().toString());

            // The chronometer text is in MM:SS form, so "00:00" means less than one second has
            // passed. For example, releasing after 0.8 s gives "00:00", a "too short" toast, and
            // no item is added.
            if ("00:00".equalsIgnoreCase(chronometer.getText().toString().trim()))
            {
                ToastManager.show(mView.getContext(), "录音时间太短");
            }
            else
            {
                // When FileManager.checkFileSize0 returns true for the recorded path, a failure
                // toast is shown and no audio item is added.
                if (FileManager.checkFileSize0(recordFileURI.getPath()))
                {
                    ToastManager.show(mView.getContext(), "录音失败，请检查sd卡或是否已授权录音");
                }
                else
                {
                    ToastManager.show(mView.getContext(), getString(R.string.toast_record_finish) + ",耗时:" + Utils.getSeconds(chronometer.getText().toString()));

                    // The duration label is the Utils.getSeconds result followed by a double
                    // quote. For example, a result of 5 gives the label 5".
                    ConsultCommon.showAudio(self, recordFileURI.getPath(), Utils.getSeconds(chronometer.getText().toString()) + "\"", true, mView.getContext(), layout_content, scrollView, visit, true, this);
                }
            }
        }
        catch (Exception e)
        {
            if (mRecorder != null)
            {
                mRecorder.release();
                mRecorder = null;
            }
            ToastManager.show(mView.getContext(), "录音失败");
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.next:
                LogUtil.e(TAG, ">>>>>>>>>>count:" + sendCount.get());
                // The checks run in order. Pending sends are refused first, then a visit with no
                // items, and only then is the request made.
                if (sendCount.get() > 0)
                {
                    ToastManager.show(mView.getContext(), "数据正在发送，请稍候再操作");
                }
                else if (visit.data == null || visit.data.size() == 0)
                {
                    ToastManager.show(mView.getContext(), "请输入至少一条数据!");
                }
                else
                {
                    requestNext();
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
                // Only a zero-length input is refused; text made only of spaces passes this check.
                if (editText.getText().toString().length() == 0)
                {
                    ToastManager.show(mView.getContext(), "内容不能为空");
                }
                else
                {
                    // The text is handed to ConsultCommon, and the field is cleared afterwards so
                    // the same text is not sent twice by a second tap.
                    ConsultCommon.showText(self, "" + editText.getText().toString(), true, mView.getContext(), layout_content, scrollView, visit, true, this);
                    editText.setText("");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Every result except RESULT_CANCELED is handled. A cancelled camera capture leaves
        // fileUri set but unused until the next addImage.
        if (resultCode != Activity.RESULT_CANCELED)
        {
            LogUtil.e(TAG, ",,,,requestcode:" + requestCode + ",resultcode:" + resultCode + ",data null:" + (data == null));
            switch (requestCode)
            {
                case Config.REQUEST_CODE_SCAN_NEW:
                    Log.d("", data.toString());
                    break;
                case Config.REQUEST_CODE_CAMERA_NEW:
                    if (fileUri != null)
                    {
                        String absPath = fileUri.getPath();
                        // The photo is compressed at its own path before ConsultCommon shows it,
                        // so the shown and stored image is the compressed one.
                        FileManager.compressImage(mView.getContext(), absPath);

                        ConsultCommon.showImg(self, absPath, true, mView.getContext(), layout_content, scrollView, visit, true, this);
                    }
                    else
                    {
                        ToastManager.show(mView.getContext(), "图片处理中出错，请重新操作");
                    }

                    break;
                // The text and audio result codes add a VisitDataItem straight to visit.data
                // without adding a view or going through ConsultCommon, so sendCount is not
                // touched.
                case Config.REQUEST_CODE_TEXT_NEW:
                    // input by text
                    String data_text = data.getStringExtra("data");
                    VisitDataItem item_text = new VisitDataItem("text", data_text);
                    visit.data.add(item_text);
                    LogUtil.e("consult texttttttt", "" + data_text);
                    break;
                case Config.REQUEST_CODE_RECORD_NEW:
                    // input by audio

                    String data_audio = data.getStringExtra("data");
                    VisitDataItem item_audio = new VisitDataItem("audio", data_audio);
                    visit.data.add(item_audio);
                    break;
                default:
                    // Scan results arrive under the request code chosen by IntentIntegrator, which
                    // matches none of the cases above, so they are parsed here. A null result or
                    // null contents shows the "no barcode" toast.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null && scanResult.getContents() != null)
                    {
                        String barcode = scanResult.getContents();
                        LogUtil.e("ConsultFirst", ">>>>>>>>>>>>>scan code:" + barcode);
                        // A code is accepted only if it is exactly 23 characters long and passes
                        // Utils.isValidCommon; any other code only shows a toast.
                        if (barcode.length() != 23)
                        {
                            ToastManager.show(mView.getContext(), getString(R.string.toast_barcode_not_match));
                        }
                        else if (!Utils.isValidCommon(barcode))
                        {
                            ToastManager.show(mView.getContext(), "扫描失败");
                        }
                        else
                        {
                            ConsultCommon.addShowBarcode(self, null, barcode, true, mView.getContext(), layout_content, scrollView, visit, true, this);
                        }
                    }
                    else
                    {
                        ToastManager.show(mView.getContext(), getString(R.string.toast_no_barcode));
                    }
                    break;
            }
        }
    }

    /**
     * request next action.
     */
    private void requestNext()
    {
        ((BaseCompatActivity) getActivity()).showProgressDialog(false, "数据确认中，请稍候");
        // Sends the session token and the visit id. The progress dialog shown just before stays up
        // until success or failure dismisses it.
        ApiManager.getDoctorApi().processVisit(SessionManager.getInstance(mView.getContext()).getToken(), visit._id, new Callback<VisitConfirmResponse>()
        {
            @Override
            public void success(VisitConfirmResponse res, Response response)
            {
                // The callback can arrive after the fragment is detached, when getActivity would
                // return null. Returning early skips the dialog and navigation calls.
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                if (res.code == 0)
                {
                    // Only the status from the response is copied onto the local visit, which is
                    // then passed whole to the second step.
                    visit.status = res.data.status;
                    ((ConsultCreateActivity) getActivity()).showFragmentSecond(visit);
                }
                else
                {
                    // A non-zero code is turned into a message by NetCode, and the user stays on
                    // this step.
                    ToastManager.show(getContext(), NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                // A network failure leaves the visit unchanged, so "next" can be tapped again.
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });
    }

    @Override
    public void sendRequest(String type)
    {
        // Called when ConsultCommon starts a request for an item; "next" is refused until the
        // matching decrement.
        sendCount.getAndIncrement();
    }

    @Override
    public void finish(String type)
    {
        // A successful completion releases the count taken in sendRequest.
        sendCount.getAndDecrement();
    }

    @Override
    public void faile(String type)
    {
        // A failure also releases the count, so a failed item does not block the "next" step
        // forever.
        sendCount.getAndDecrement();
    }
}
