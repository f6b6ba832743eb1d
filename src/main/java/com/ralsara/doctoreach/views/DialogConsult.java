/*
 * Dialog in which a doctor accepts or rejects one consultation Visit. setVisit fills three summary
 * lines and wires the accept (left) and reject (right) buttons; onClick sends them to acceptVisit
 * or rejectVisit. Each of those shows a non-cancelable progress dialog and posts the visit id with
 * the session token through the ApiManager doctor API. On a code of 0, accepting copies the
 * returned status onto the visit and opens the response-consult screen with it, while rejecting
 * sets isReject; both then dismiss. Any other code toasts the NetCode text, and a Retrofit failure
 * toasts a network error, leaving the dialog open.
 */
package com.ralsara.doctoreach.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitConfirmResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DialogConsult extends Dialog implements View.OnClickListener {
    private TextView tv_title;
    private TextView handle;
    private TextView handleBack;
    private TextView textView1, textView2, textView3;
    private ImageView iv_head;
    private Visit visit;
    private ProgressDialog pDialog;

    /**
     * Set true only after a successful reject and reset to false by setVisit(null); setting a
     * non-null visit leaves it unchanged.
     */
    public boolean isReject=false;

    public DialogConsult(Context context) {
        super(context, R.style.dialog_normal);
        initViews();
    }


    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = layoutInflater.inflate(R.layout.dialog_consult, null, false);
        this.setContentView(root);
        findViews();
        setupViews();
    }

    private void findViews() {
        tv_title = (TextView) findViewById(R.id.title);
        handle = (TextView) findViewById(R.id.left);
        handleBack = (TextView) findViewById(R.id.right);

        textView1 = (TextView) findViewById(R.id.textView1);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView3 = (TextView) findViewById(R.id.textView3);
    }

    /**
     * Wires all three buttons once at construction. Later, setVisit(null) detaches only accept and
     * reject, so cancel always stays active.
     */
    private void setupViews() {
        handle.setOnClickListener(this);
        handleBack.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
        // Listeners are reattached first, so a dialog that was cleared with setVisit(null) becomes
        // clickable again when it is reused with a visit.
        handle.setOnClickListener(this);
        handleBack.setOnClickListener(this);
        // With no visit, the texts are blanked and the accept and reject listeners are removed, so
        // acceptVisit and rejectVisit, which read visit._id, cannot be reached.
        if (visit == null) {
            textView1.setText("");
            textView2.setText("");
            textView3.setText("");
            handle.setOnClickListener(null);
            handleBack.setOnClickListener(null);

            isReject=false;

        } else {
            // The 'Z' in the pattern is matched as a literal letter, so the zone is set to UTC
            // and the date is shown in the device's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Output format for the display date: year, month and day joined with the Chinese date
            // markers, without a time.
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy年MM月dd日");

            String reformattedStr = null;
            try {
                Date date = sdf.parse(visit.createdAt);
                reformattedStr = myFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                reformattedStr = visit.createdAt;
            }

            // A zero or negative amount shows the free label. Otherwise the amount comes first, so
            // a payAmount of 50 gives "50元 " followed by the date.
            if (visit.payAmount <= 0) {
                textView1.setText("免费 " + reformattedStr);
            } else {
                textView1.setText(visit.payAmount + "元 " + reformattedStr);
            }


            // Expects basedoctorId and patientId to be non-null.
            textView2.setText(visit.basedoctorId.institutions + " " + visit.basedoctorId.firstName);
            // Age is derived by Utils.getAge from the patient's birthday and is shown between the
            // sex and the disease name.
            textView3.setText(visit.patientId.sex + " " + Utils.getAge(visit.patientId.birthday)
                    + "岁 " + visit.baseSiacrisisName);//Disease

        }
    }

    @Override
    public void onClick(View v) {

        // Cancel only dismisses and sends no request; accept and reject each start a network call.
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.left:
                acceptVisit();
                break;
            case R.id.right:
                rejectVisit();
                break;
        }
    }


    /**
     * Created once and reused on later calls. It is non-cancelable, so it cannot be dismissed by
     * the user while the request is pending.
     */
    private void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(getContext());
            pDialog.setCancelable(false);
        }
        pDialog.setMessage("咨询处理中...");
        pDialog.show();

    }

    /**
     * Does nothing if no progress dialog was ever created.
     */
    public void dimissProgressDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    private void acceptVisit() {

        showProgressDialog();

        HashMap<String, String> params = new HashMap<>();
        // Only the visit id goes in the body map; the session token is passed separately as the
        // first argument.
        params.put("id", visit._id);
        ApiManager.getDoctorApi().upperAcceptVisit(SessionManager.getInstance(getContext())
                .getToken(), params, new Callback<VisitConfirmResponse>() {
            @Override
            public void success(VisitConfirmResponse res, Response response) {
                dimissProgressDialog();
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);

                // A code of 0 means success, as BaseResponse defines.
                if (res.code == 0) {

                    // The returned status is copied onto the visit before it is serialized under
                    // "extra_params", so the next screen sees the updated state.
                    visit.status = res.data.status;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_params", visit);
                    ViewsUtils.jumpToResponseConsult(getContext(), bundle);
                    dismiss();

                } else {
                    // On an error code the dialog stays open and the progress is already hidden,
                    // so the user can try again.
                    ToastManager.show(getContext(), NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport or conversion failure hides the progress first and then shows the
                // generic network-error toast; the visit is unchanged.
                dimissProgressDialog();

                ToastManager.show(getContext(), getContext().getString(R.string.toast_network_error));
            }
        });
    }

    private void rejectVisit() {

        showProgressDialog();

        HashMap<String, String> params = new HashMap<>();
        params.put("id", visit._id);
        ApiManager.getDoctorApi().upperRejectVisit(SessionManager.getInstance(getContext())
                .getToken(), params, new Callback<VisitConfirmResponse>() {
            @Override
            public void success(VisitConfirmResponse res, Response response) {
                dimissProgressDialog();
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);

                if (res.code == 0) {
                    ToastManager.show(getContext(), "已拒绝" + visit.basedoctorId.firstName + "咨询");
                    // isReject is set before dismiss, so anything that runs on dismissal already
                    // sees true.
                    isReject=true;
                    dismiss();


                } else {
                    ToastManager.show(getContext(), NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dimissProgressDialog();
                ToastManager.show(getContext(), getContext().getString(R.string.toast_network_error));
            }
        });
    }


}
