/*
 * Second step of replying to a consult: shows a patient summary for a visit set by the host, lets
 * the user pick a feedback option with radio buttons and submits it. visit must be assigned before
 * the view is created, or initData finishes the activity. Choosing reject requires that the
 * current user has already sent at least one data item on the visit; otherwise the host activity
 * is switched back to its first fragment. On success the status from the response is written into
 * the shared visit and the activity finishes.
 */
package com.ralsara.doctoreach.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseCompatActivity;
import com.ralsara.doctoreach.activities.BaseFragment;
import com.ralsara.doctoreach.activities.ResponseConsultActivity;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.models.VisitDataItem;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitConfirmResponse;

import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 回复问诊第二页
 */
public class FragmentResponseConsultSecond extends BaseFragment implements View.OnClickListener {
    private View mView;
    private RadioGroup radioGroup;
    private TextView tv_info;

    /**
     * Assigned by the host before display; its status field is updated in place after a successful
     * submit.
     */
    public Visit visit;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_responseconsult_second, container, false);
            findViews();
            setupViews();
            initData();
        }else {
            ViewGroup viewParent = (ViewGroup) mView.getParent();
            if (viewParent!=null) {
                viewParent.removeAllViews();
            }
        }
        return mView;
    }
    private void findViews() {
        radioGroup = (RadioGroup) mView.findViewById(R.id.radioGroup);
        tv_info = (TextView) mView.findViewById(R.id.info);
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
        // Summary is first name, sex, age from Utils.getAge with a suffix, and baseSiacrisisName.
        tv_info.setText(visit.patientId.firstName + " " + visit.patientId.sex + " " + Utils.getAge(visit.patientId.birthday) + "岁 " + visit.baseSiacrisisName);
    }

    /**
     * Returns true when no item in visit.data has a sender equal to the current user's _id,
     * ignoring case, including when the list is null. Example: two items from other senders give
     * true, which blocks a reject.
     */
    private boolean checkIfReject() {
        boolean flag=true;
        List<VisitDataItem> list=visit.data;
        if(list!=null){
            User self=SessionManager.getInstance(mView.getContext()).getUser();
            for (VisitDataItem visitDataItem:list){
                if(self._id.equalsIgnoreCase(visitDataItem.sender)){
                    flag=false;
                    break;
                }
            }
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit:
                visitConfirm();
                break;
        }
    }

    private void visitConfirm() {
        // Submission is refused while the info text is blank.
        if(tv_info.getText().toString().trim().length()==0){
            ToastManager.show(getContext(), "诊断数据不能为空！");
            return;
        }
        HashMap<String, String> options=new HashMap<String, String>();
        options.put("id",visit._id);
        // Any checked id not matched below, including -1 when nothing is checked, keeps this first
        // value.
        String str = "同意";
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio2:
                str = "转诊";
                break;
            case R.id.radio3:
                str = "待讨论";
                break;
            case R.id.radio4:
                str = "拒绝";
                // A reject without a reason from this user shows a toast and returns to the first
                // fragment without calling the server.
                if(checkIfReject()){
                    ToastManager.show(getContext(), "请提供至少一条拒绝理由！");
                    ((ResponseConsultActivity)getActivity()).showFragmentFirst();
                    return;
                }
                break;
        }
        options.put("feedback",str);
        ((BaseCompatActivity)getActivity()).showProgressDialog(false,"数据确认中，请稍候");
        ApiManager.getDoctorApi().upperVisitFeedBack(SessionManager.getInstance(mView.getContext()).getToken(), options, new Callback<VisitConfirmResponse>() {
            @Override
            public void success(VisitConfirmResponse res, Response response) {
                if (!isAdded()) return;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                if (res.code == 0) {
                    ToastManager.show(mView.getContext(), "回复提交成功！");
                    // The new status is copied into the shared visit object before the activity
                    // finishes.
                    visit.status=res.data.status;
                    getActivity().finish();
                } else {
                    ToastManager.show(getContext(), NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                ((BaseCompatActivity)getActivity()).dimissProgressDialog();
                // On network failure the progress dialog closes and the fragment stays open so the
                // user can submit again.
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });

    }
}
