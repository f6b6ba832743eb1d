/*
 * Builds a doctor's reply to a consultation: the doctor holds a button to record audio, types
 * text, takes photos or scans 1D barcodes, and each item is passed to ConsultCommon, which
 * displays it in layout_content and reports its sending through the ConsultCallback methods. Those
 * callbacks keep sendCount up to date, and the next button refuses to submit while any send is
 * still in flight. init reads the Visit from the hosting activity's intent and makes the screen
 * read-only once the visit already has feedback. Submitting calls one of two API endpoints, chosen
 * by the base doctor's user type; on success it copies the returned status into the visit and then
 * either shows the second fragment or finishes the activity.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.ralsara.doctoreach.activities.ResponseConsultActivity;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.config.Config;
import com.ralsara.doctoreach.helpers.ConsultCommon;
import com.ralsara.doctoreach.helpers.ConsultCommon.ConsultCallback;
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
 * 会诊回复第一步
 */
public class FragmentConsultResponseFirst extends BaseFragment implements
		OnClickListener, ConsultCallback {
	/**
	 * Cached inflated root, so the views are found and the listeners are attached only on the
	 * first onCreateView call.
	 */
	private View mView;
	private LinearLayout layout_content, layout_press, layout_editText;
	private TextView tv_press, tv_next, tv_name;
	private EditText editText;
	private Chronometer chronometer;
	private Visit visit;
	private Uri recordFileURI;
	private ScrollView scrollView;

	/**
	 * Exists only between a successful startRecord and the next stopRecord; set back to null after
	 * release.
	 */
	private MediaRecorder mRecorder = null;
	/**
	 * Read by the handler to decide whether the delayed file-size check still applies.
	 */
	private boolean isRecording = false;

	/**
	 * Written by addImage before the camera starts, and read back when the camera result arrives.
	 */
	private String imgPath;
	private User self;
	/**
	 * Number of ConsultCommon sends still in flight: sendRequest adds one, and finish or faile
	 * takes one away.
	 */
	private AtomicInteger sendCount = new AtomicInteger(0);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On later calls the cached view is reused, so it must first be detached from its old
		// parent, because a view with a parent cannot be added again; removeAllViews clears every
		// child of that parent.
		if (mView == null) {
			mView = LayoutInflater.from(container.getContext()).inflate(
					R.layout.fragment_consultfirst, container, false);
			findViews();
			setupViews();
			init();
		} else {
			ViewGroup viewParent = (ViewGroup) mView.getParent();
			if (viewParent != null) {
				viewParent.removeAllViews();
			}
		}
		return mView;
	}

	private void findViews() {
		chronometer = (Chronometer) mView.findViewById(R.id.chronometer);
		layout_content = (LinearLayout) mView.findViewById(R.id.content_main);
		layout_press = (LinearLayout) mView.findViewById(R.id.layout_press);
		layout_editText = (LinearLayout) mView
				.findViewById(R.id.layout_editText);
		tv_next = (TextView) mView.findViewById(R.id.next);
		tv_press = (TextView) mView.findViewById(R.id.press);
		tv_name = (TextView) mView.findViewById(R.id.name);
		editText = (EditText) mView.findViewById(R.id.editText);

		scrollView = (ScrollView) mView.findViewById(R.id.scrollView);
	}

	private void setupViews() {
		tv_next.setOnClickListener(this);
		// Listeners are enabled here, and init may turn them off again for a visit that already
		// has feedback.
		setEditable(true);
	}

	private void init() {
		// The visit arrives as the serializable extra "extra_params"; if it is null the activity
		// is closed and nothing below runs.
		visit = (Visit) getActivity().getIntent().getExtras()
				.getSerializable("extra_params");
		if (visit == null) {
			ToastManager.show(getActivity(), "数据错误");
			getActivity().finish();
			return;
		}
		// The session user is passed as the author of every item this screen adds.
		self = SessionManager.getInstance(mView.getContext()).getUser();

		User patientUser = visit.patientId;
		tv_name.setText(patientUser.firstName + " " + patientUser.sex + " "
				+ Utils.getAge(patientUser.birthday) + "岁 "
				+ visit.baseSiacrisisName);

		// The label is "完成" when the base doctor's type matches AMBASSADOR, ignoring case, and
		// "下一步" otherwise.
		if (CommonConst.USER_TYPE.AMBASSADOR.getUserType().equalsIgnoreCase(
				visit.basedoctorId.userType)) {
			tv_next.setText("完成");
		} else {
			tv_next.setText("下一步");
		}

		LogUtil.e(TAG, "<<<<<<?????<<status:" + visit.status);
		// For a visit that already has upper or base feedback, the next button is hidden and all
		// input listeners are removed.
		if (CommonConst.STATUS_VISIT.UPPERFEEDBACKED.getStatus()
				.equalsIgnoreCase(visit.status)
				|| CommonConst.STATUS_VISIT.BASEFEEDBACKED.getStatus()
						.equalsIgnoreCase(visit.status)) {
			tv_next.setVisibility(View.GONE);
			tv_next.setOnClickListener(null);
			setEditable(false);
		}

		// Items already stored on the visit are rendered through ConsultCommon, with this fragment
		// as the callback.
		if (visit.data != null) {
			ConsultCommon.addVisitDataItemView(mView.getContext(),
					layout_content, scrollView, visit, this);
		}
	}

	/**
	 * Attaches or removes the listeners on all five inputs together, so the screen is either fully
	 * editable or fully read-only.
	 */
	public void setEditable(boolean flag) {
		if (flag) {
			mView.findViewById(R.id.keyboard).setOnClickListener(this);
			mView.findViewById(R.id.camera).setOnClickListener(this);
			mView.findViewById(R.id.barcode).setOnClickListener(this);
			mView.findViewById(R.id.send).setOnClickListener(this);
			tv_press.setOnTouchListener(touchPress);
		} else {
			mView.findViewById(R.id.keyboard).setOnClickListener(null);
			mView.findViewById(R.id.camera).setOnClickListener(null);
			mView.findViewById(R.id.barcode).setOnClickListener(null);
			mView.findViewById(R.id.send).setOnClickListener(null);
			tv_press.setOnTouchListener(null);
		}
	}

	/**
	 * Hold to record: returning true consumes ACTION_DOWN, so the later UP or CANCEL of the same
	 * gesture comes back here; CANCEL also stops recording, so a gesture taken over by a parent
	 * view does not leave the recorder running.
	 */
	private OnTouchListener touchPress = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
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
			return true;
		}
	};

	/**
	 * Switches between the hold-to-talk bar and the text input, so that exactly one of them is
	 * visible.
	 */
	private void toggleEditText() {
		if (layout_editText.getVisibility() == View.VISIBLE) {
			layout_press.setVisibility(View.VISIBLE);
			layout_editText.setVisibility(View.GONE);
		} else {
			layout_press.setVisibility(View.GONE);
			layout_editText.setVisibility(View.VISIBLE);
		}
	}

	private void setPressBackground(boolean isPressed) {
		if (isPressed) {
			tv_press.setBackgroundResource(R.color.translucent);
		} else {
			tv_press.setBackgroundResource(R.color.transparent);
		}
	}

	public void addImage() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getActivity()
				.getPackageManager()) != null) {
			// The output path is stored before the camera is launched, because the result intent
			// does not carry it. On return, the camera branch reads the image from imgPath.
			imgPath = MyUtils.getOutputMediaFile(
					mView.getContext(),
					Config.MEDIA_TYPE_IMAGE).getPath();// 创建图片文件
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imgPath)));
			startActivityForResult(takePictureIntent,
					Config.REQUEST_CODE_CAMERA_NEW);
		} else {
			// A null path tells the camera result branch that no capture was started.
			imgPath = null;
			ToastManager
					.show(mView.getContext(),
							getString(R.string.toast_your_device_do_not_support_image_capturing));
		}
	}

	private void addBoxReport() {
		// The scan is limited to 1D formats and uses the portrait capture activity; its result is
		// parsed in the default branch of onActivityResult.
		IntentIntegrator integrator = IntentIntegrator
				.forSupportFragment(FragmentConsultResponseFirst.this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		integrator.setCaptureActivity(CapturePortraitActivity.class);
		integrator.setOrientationLocked(false);
		integrator.initiateScan();
	}

	private void startRecord() {
		LogUtil.d("start record", "start");
		// Each press records into a new audio file, whose URI is kept for stopRecord and the
		// handler.
		recordFileURI = MyUtils.getOutputMediaFileUri(mView.getContext(),
				Config.MEDIA_TYPE_AUDIO);
		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: source, output format, file, encoder, then prepare and
		// start.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(recordFileURI.getPath());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// If prepare or start throws, the exception is printed, the recorder released, and the
		// chronometer and the empty-file check are never started.
		try {
			mRecorder.prepare();
			isRecording = true;
			mRecorder.start();
			ToastManager.show(mView.getContext(),
					getString(R.string.toast_record_start));
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
			// One delayed message, 200 ms after start, checks whether the file has begun to grow.
			handler.sendEmptyMessageDelayed(0, 200);
		} catch (Exception e) {
			isRecording = false;
			mRecorder.release();
			mRecorder = null;
			e.printStackTrace();
		}
	}

	private void stopRecord() {
		try {
			// The flag is cleared and the pending check removed first, so the handler does not
			// test a file whose recording has stopped; if startRecord failed, mRecorder is null,
			// and the resulting exception falls into the catch, which shows the failure toast.
			isRecording = false;
			chronometer.stop();
			handler.removeMessages(0);
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>>stopRecord, time text:"
					+ chronometer.getText().toString());
			// "00:00" means less than one second passed, so the clip is rejected as too short; a
			// zero-size file points to storage or permission trouble.
			if ("00:00".equalsIgnoreCase(chronometer.getText().toString()
					.trim())) {
				ToastManager.show(mView.getContext(), "录音时间太短");
			} else if (FileManager.checkFileSize0(recordFileURI.getPath())) {
				ToastManager.show(mView.getContext(),
						"录音失败，请检查sd卡或是否已授权录音");
			} else {
				ToastManager.show(mView.getContext(),
						getString(R.string.toast_record_finish) + ",耗时:"
								+ Utils.getSeconds(chronometer.getText().toString()));
				// The duration label is the seconds count followed by a quote mark, for example 5
				// seconds gives 5"; ConsultCommon then displays and sends the clip.
				ConsultCommon
						.showAudio(
								self,
								recordFileURI.getPath(),
								Utils.getSeconds(chronometer.getText()
										.toString())
										+ "\"",
								true,
								mView.getContext(),
								layout_content,
								scrollView,
								visit,
								true,
								this);
			}

		} catch (Exception e) {
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
			ToastManager.show(mView.getContext(), "录音失败");
			e.printStackTrace();
		}
	}

	// Checks shortly after recording starts whether the recorder is writing data
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message is never posted again, so each recording gets this check only once, and
			// no check is made if recording has already stopped.
			if (!isRecording) {
				handler.removeMessages(0);
			} else {
				if (new File(recordFileURI.getPath()).length() == 0) {
					ToastManager.show(mView.getContext(), "录音失败，请检查是否已授权录音");
				}
				LogUtil.e(TAG, ">>>>>>>>>>>>>>>>>>stopRecord, length:"
						+ new File(recordFileURI.getPath()).length());
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			LogUtil.e(TAG, ">>>>>>>>>>count:" + sendCount.get());
			// A positive count means some ConsultCommon send has not yet reached finish or faile,
			// so submitting is refused until it does.
			if (sendCount.get() > 0) {
				ToastManager.show(mView.getContext(), "数据正在发送，请稍候再操作");
			} else {
				// An exact match on BASEDOCTOR goes to upperVisitNext; any other type goes to
				// upperVisitFeedBack.
				if (CommonConst.USER_TYPE.BASEDOCTOR.getUserType().equals(
						visit.basedoctorId.userType)) {
					requestNext();
				} else {
					visitConfirm();
				}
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
			// Only an empty field is rejected; text made only of spaces still passes, because
			// nothing trims it.
			if (editText.getText().toString().length() == 0) {
				ToastManager.show(mView.getContext(), "内容不能为空");
				return;
			}
			ConsultCommon.showText(self, "" + editText.getText().toString(),
					true, mView.getContext(), layout_content, scrollView,
					visit, true, FragmentConsultResponseFirst.this);
			// The field is cleared only after the text has been handed to showText.
			editText.setText("");
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results are ignored entirely, whatever the request code.
		if (resultCode != Activity.RESULT_CANCELED) {
			LogUtil.e(TAG, ",,,,requestcode:" + requestCode + ",resultcode:"
					+ resultCode + ",data null:" + (data == null));
			switch (requestCode) {
			// Audio and text results are appended straight to visit.data, and no view is built for
			// them.
			case Config.REQUEST_CODE_RECORD_NEW:
				String audio_path = data.getStringExtra("data");
				VisitDataItem item = new VisitDataItem(
						"audio", audio_path);
				visit.data.add(item);
				break;
			case Config.REQUEST_CODE_TEXT_NEW:
				String text = data.getStringExtra("data");
				VisitDataItem text_item = new VisitDataItem(
						"text", text);
				visit.data.add(text_item);
				break;
			// The camera request is the capture started by addImage. The image is compressed in
			// place before it is displayed and sent.
			case Config.REQUEST_CODE_CAMERA_NEW:
				LogUtil.e(
						"REsss",
						"kkkkkkkkkkkkkkkkkkkk," + (imgPath == null) + ",,,"
								+ imgPath);
				// A null path means addImage found no camera activity, so there is no image to
				// process.
				if (imgPath == null) {
					ToastManager.show(mView.getContext(), "图片处理中出错，请重新操作");
					return;
				}
				FileManager.compressImage(mView.getContext(), imgPath);
				ConsultCommon.showImg(self, imgPath, true, mView.getContext(),
						layout_content, scrollView, visit, true,
						FragmentConsultResponseFirst.this);
				break;
			// This request code only logs the intent.
			case Config.REQUEST_CODE_SCAN_NEW:
				Log.d("", data.toString());

				break;
			default:
				// Any other request code is treated as a ZXing scan result.
				IntentResult result = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, data);
				if (result == null || result.getContents() == null) {
					ToastManager.show(mView.getContext(),
							getString(R.string.toast_no_barcode));
				} else {
					String barcode = result.getContents();
					// A barcode must be exactly 23 characters long and must pass
					// Utils.isValidCommon; only then is it shown and sent.
					if (barcode.length() != 23) {
						ToastManager.show(mView.getContext(),
								getString(R.string.toast_barcode_not_match));
					} else {
						if (Utils.isValidCommon(barcode)) {
							ConsultCommon
									.addShowBarcode(
											self,
											null,
											barcode,
											true,
											mView.getContext(),
											layout_content,
											scrollView,
											visit,
											true,
											FragmentConsultResponseFirst.this);
						} else {
							ToastManager.show(mView.getContext(), "扫描失败");
						}

					}
				}

				break;
			}
		}

	}

	/**
	 * Asks the server to move the visit forward; the progress dialog stays up until one of the
	 * callbacks dismisses it.
	 */
	private void requestNext() {
		((BaseCompatActivity) getActivity()).showProgressDialog(false,
				"数据确认中，请稍候");
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("id", visit._id);
		ApiManager
				.getDoctorApi()
				.upperVisitNext(
						SessionManager.getInstance(mView.getContext())
								.getToken(), options,
						new Callback<VisitConfirmResponse>() {
							@Override
							public void success(VisitConfirmResponse res,
									Response response) {
								// The response can arrive after the fragment is detached, when
								// getActivity would be null, so both callbacks stop early in that
								// case.
								if (!isAdded()) return;
								((BaseCompatActivity) getActivity())
										.dimissProgressDialog();
								LogUtil.e("CreateConsult", ",requestVisit, msg:"
										+ res.msg);
								// A code of 0 means success; any other code is shown to the user
								// through NetCode.getCodeString.
								if (res.code == 0) {
									visit.status = res.data.status;
									if (CommonConst.USER_TYPE.BASEDOCTOR
											.getUserType().equals(
													visit.basedoctorId.userType)) {
										((ResponseConsultActivity) getActivity())
												.showFragmentSecond(visit);
									} else {
										ToastManager.show(getContext(), "数据已成功提交！");
										getActivity().finish();
									}
								} else {
									ToastManager.show(getContext(),
											NetCode.getCodeString(res.code));
								}
							}

							@Override
							public void failure(RetrofitError error) {
								if (!isAdded()) return;
								((BaseCompatActivity) getActivity())
										.dimissProgressDialog();
								ToastManager
										.show(mView.getContext(),
												FragmentConsultResponseFirst.this
														.getString(R.string.toast_network_error));
							}
						});
	}

	/**
	 * Submits the reply as feedback; on success it stores the new status and closes the activity.
	 */
	private void visitConfirm() {
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("id", visit._id);
		((BaseCompatActivity) getActivity()).showProgressDialog(false,
				"数据确认中，请稍候");
		ApiManager
				.getDoctorApi()
				.upperVisitFeedBack(
						SessionManager.getInstance(mView.getContext())
								.getToken(), options,
						new Callback<VisitConfirmResponse>() {
							@Override
							public void success(final VisitConfirmResponse res,
									final Response response) {
								if (!isAdded()) return;
								((BaseCompatActivity) getActivity())
										.dimissProgressDialog();
								LogUtil.e("CreateConsult",
										",requestVisitimg, msg:" + res.msg);
								if (res.code == 0) {
									ToastManager.show(mView.getContext(),
											"回复提交成功！");
									visit.status = res.data.status;
									getActivity().finish();
								} else {
									ToastManager.show(getContext(),
											NetCode.getCodeString(res.code));
								}
							}

							@Override
							public void failure(RetrofitError error) {
								if (!isAdded()) return;
								((BaseCompatActivity) getActivity())
										.dimissProgressDialog();
								ToastManager
										.show(mView.getContext(),
												FragmentConsultResponseFirst.this
														.getString(R.string.toast_network_error));
							}
						});
	}

	@Override
	public void sendRequest(String type) {
		// Every send must end in exactly one call to finish or faile, or the count stays above
		// zero and the next button stays blocked.
		sendCount.getAndIncrement();
	}

	@Override
	public void finish(String type) {
		// Called when a send completes, freeing one slot in the count.
		sendCount.getAndDecrement();
	}

	@Override
	public void faile(String type) {
		// A failed send also takes one off the count, so a failure does not block submitting.
		sendCount.getAndDecrement();
	}
}
