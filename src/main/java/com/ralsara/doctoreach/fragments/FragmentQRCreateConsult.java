/*
 * Scans QR codes continuously with the camera view and turns the cardNo field of a scanned JSON
 * payload into a create-visit request. The scanner callback parses the text, shows the card number
 * as status text and calls requestCreateVisit. While a request is pending, isLoading makes later
 * scans return at once. On success the returned visit is passed in a Bundle to the patient
 * confirmation screen, and a button replaces this fragment with FragmentCreateConsult for a
 * different way to start a consult.
 */
package com.ralsara.doctoreach.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.ResultPoint;
import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseCompatActivity;
import com.ralsara.doctoreach.activities.BaseFragment;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitSingleResponse;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 扫描二维码创建问诊
 */
public class FragmentQRCreateConsult extends BaseFragment implements View.OnClickListener {
    private View mView;
    private CompoundBarcodeView barcodeView;
    private boolean isLoading=false;
    /**
     * Runs for every decoded result because decoding is continuous. The text must be a JSON object
     * with a cardNo field; otherwise the exception is caught and an invalid-code toast shown.
     * Example: {"cardNo":"123"} shows 123 and requests a visit for "123".
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result.getText());
                    LogUtil.e(TAG, "<<<result:" + jsonObject.toString());
                    String cardNo = jsonObject.getString("cardNo");
                    barcodeView.setStatusText(cardNo + "");
                    requestCreateVisit(cardNo + "");
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.show(mView.getContext(), "无效二维码");
                }

            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance) {
        // The view is inflated once; on later calls its old parent drops all children so it can be
        // attached again.
        if (mView == null) {
            mView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_qrcreateconsult, container, false);
            setupViews();
            initData();
        } else {
            ViewGroup viewParent = (ViewGroup) mView.getParent();
            if (viewParent != null) {
                viewParent.removeAllViews();
            }
        }
        return mView;
    }

    private void setupViews() {
        mView.findViewById(R.id.phone).setOnClickListener(this);
        barcodeView = (CompoundBarcodeView) mView.findViewById(R.id.barcode_scanner);
        // Continuous decoding can report the same code many times, which is why requestCreateVisit
        // checks isLoading.
        barcodeView.decodeContinuous(callback);
    }

    private void initData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera preview runs only between onResume and onPause.
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone:
                // Replaces the content_main container's fragment without adding to the back stack.
                getFragmentManager().beginTransaction().replace(R.id.content_main, new FragmentCreateConsult()).commit();
                break;
        }
    }


    private void requestCreateVisit(final String cardNo) {
        // Drops scans while a request is pending; both callbacks clear the flag so the next scan
        // is accepted.
        if(isLoading)
            return;
        isLoading=true;
        ((BaseCompatActivity)getActivity()).showProgressDialog(false,"验证码请求中...");
        ApiManager.getDoctorApi().createVisitByCardNo(SessionManager.getInstance(mView.getContext()).getToken(), cardNo, new Callback<VisitSingleResponse>() {
            @Override
            public void success(VisitSingleResponse res, Response response) {
                if (!isAdded()) return;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                isLoading=false;
                LogUtil.e("CreateConsult", ",kkkkkkkkkkkkkkkkkkk, msg:" + res.msg);
                // On code 0 the visit from the response goes under "extra_params" to the patient
                // confirmation screen; other codes show the NetCode text.
                if (res.code == 0) {
                    Bundle bundle=new Bundle();
                    bundle.putString("extra_params", cardNo);
                    bundle.putSerializable("extra_params", res.data.visit);
                    ViewsUtils.jumpToPatientConfirm(getContext(),bundle);
                }  else {
                    ToastManager.show(mView.getContext(), NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                isLoading=false;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });
    }


}
