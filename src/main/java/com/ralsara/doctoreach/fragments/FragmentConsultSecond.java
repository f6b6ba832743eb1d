/*
 * Lets a doctor finish a visit by choosing a diagnosis from a locally stored catalog and an upper
 * doctor, then sending both to the server. The host must assign the public visit before the view
 * is first created, because initData reads its patient for the header and closes the activity when
 * it is null. Each resume downloads the catalog into the local Diacrisis table if that table is
 * empty, and refetches the upper-doctor list. Typing in the diagnosis box queries that table to
 * fill the suggestion list, and tapping a suggestion records selectedDiacrisis. Submit requires
 * the box text to still equal that entry's name, ignoring case.
 */
package com.ralsara.doctoreach.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseCompatActivity;
import com.ralsara.doctoreach.activities.BaseFragment;
import com.ralsara.doctoreach.adapters.AdapterDiacrisis;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.models.Diacrisis;
import com.ralsara.doctoreach.models.Friend;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.DiacrisisResponse;
import com.ralsara.doctoreach.net.response.FriendResponse;
import com.ralsara.doctoreach.net.response.VisitConfirmResponse;
import com.ralsara.doctoreach.views.DialogSpinnerText;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragmentConsultSecond extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View mView;
    /**
     * Read only in initData and visitConfirm. It must be set before onCreateView first runs, since
     * initData runs only on the first inflation.
     */
    public Visit visit;
    private TextView tv_info, tv_upper;
    private EditText et_tentativeDiagnosis;
    private DialogSpinnerText dialogSpinner_upper;
    /**
     * Positions here match the strings given to dialogSpinner_upper by getUpperList, so onClick
     * can map the dialog's selection position back to a Friend.
     */
    private ArrayList<Friend> list_upper = new ArrayList<>();

    private ListView listView;
    private AdapterDiacrisis adapterDiacrisis;
    private TextWatchCheck textWatcher;
    /**
     * Set only by onItemClick and kept if the user edits the text afterwards, which is why
     * visitConfirm compares the text with its name again.
     */
    private Diacrisis selectedDiacrisis = null;//选中确定的

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup and data loading run only on the first call. Later calls reuse the cached view and
        // detach it from its previous parent so it can be returned again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_consultsecond, container, false);
            findViews();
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

    private void findViews() {
        this.tv_info = (TextView) this.mView.findViewById(R.id.name);
        this.tv_upper = (TextView) this.mView.findViewById(R.id.upper);
        this.et_tentativeDiagnosis = (EditText) this.mView.findViewById(R.id.tentativeDiagnosis);
        listView = (ListView) this.mView.findViewById(R.id.listView);
    }

    private void setupViews() {
        mView.findViewById(R.id.submit).setOnClickListener(this);
        tv_upper.setOnClickListener(this);

        adapterDiacrisis = new AdapterDiacrisis(mView.getContext());
        listView.setAdapter(adapterDiacrisis);
        listView.setOnItemClickListener(this);
        textWatcher = new TextWatchCheck();
        et_tentativeDiagnosis.addTextChangedListener(textWatcher);
    }

    private void initData() {
        // Without a visit, nothing on this screen has data, so the host activity is closed.
        if (visit == null) {
            ToastManager.show(getActivity(), "数据错误");
            getActivity().finish();
            return;
        }
        User patient = visit.patientId;
        // Header text is the patient's first name, sex and age from Utils.getAge on the birthday,
        // joined with spaces.
        this.tv_info.setText(patient.firstName + " " + patient.sex + " " + Utils.getAge(patient.birthday) + "岁");

        initDialogUpper();
    }

    private void initDialogUpper() {
        this.dialogSpinner_upper = new DialogSpinnerText(mView.getContext());
        dialogSpinner_upper.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tv_upper.setText("" + dialogSpinner_upper.getSelectedString());
            }
        });
        // list_upper starts empty and is filled only by requestUpperDoctor's callback. So on first
        // creation the dialog usually gets an empty list and the label keeps its layout text until
        // that request succeeds.
        this.dialogSpinner_upper.setListData(getUpperList());
        if (this.list_upper.size() > 0) {
            this.tv_upper.setText("" + getUpperUser(this.list_upper.get(0)).firstName);
        }
    }

    /**
     * A Friend links two users. The from side is returned when its userType equals the UPPERDOCTOR
     * type ignoring case, otherwise the to side. For example, if from is a regular doctor, to is
     * returned.
     */
    private User getUpperUser(Friend friend) {
        User userUpper;
        if (CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equalsIgnoreCase(friend.getFrom().userType)) {
            userUpper = friend.getFrom();
        } else {
            userUpper = friend.getTo();
        }
        return userUpper;
    }

    private ArrayList<String> getUpperList() {
        ArrayList<String> list = new ArrayList<>();
        for (Friend friend : list_upper) {
            User userUpper = getUpperUser(friend);
            list.add(userUpper.firstName);
        }
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The catalog is downloaded only while the local table has no rows. Errors from the
            // count query are printed and skipped, so the upper-doctor request below still runs.
            if (Diacrisis.count(Diacrisis.class, null, null) == 0) {
                requestDiacrisis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every resume, and each success replaces list_upper.
        requestUpperDoctor();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Guards the get() below, which would throw on an empty list.
                if (this.list_upper.size() == 0) {
                    ToastManager.show(getContext(), "数据加载错误！");
                    return;
                }
                // The dialog's selection position indexes list_upper directly. The from/to choice
                // below uses the same rule as getUpperUser.
                Friend friend = this.list_upper.get(this.dialogSpinner_upper.getSelectionPosition());
                User upperDoctor;
                if (CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equalsIgnoreCase(friend.getFrom().userType)) {
                    upperDoctor = friend.getFrom();
                } else {
                    upperDoctor = friend.getTo();
                }
                visitConfirm(upperDoctor);
                return;
            case R.id.upper:
                // The dialog opens if the signed-in user's type equals UPPERDOCTOR (case-sensitive
                // here) or the list is non-empty. Otherwise the list is fetched again instead.
                if (CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equals(SessionManager.getInstance(getContext()).getUser().userType) || this.list_upper.size() != 0) {
                    this.dialogSpinner_upper.show();
                    return;
                } else {
                    requestUpperDoctor();
                    return;
                }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedDiacrisis = adapterDiacrisis.getItem(position);
        // The flag is set before setText so the watcher hides the suggestion list instead of
        // querying it again for the chosen name. afterTextChanged clears it.
        textWatcher.isSelectClick = true;
        et_tentativeDiagnosis.setText(selectedDiacrisis.name + "");
        // Puts the cursor after the inserted name.
        et_tentativeDiagnosis.setSelection(et_tentativeDiagnosis.getText().toString().length());
    }

    private void requestDiacrisis() {
        ((BaseCompatActivity) getActivity()).showProgressDialog(false, "诊断数据初始化中，请稍候");
        ApiManager.getDoctorApi().getDiacrisis(SessionManager.getInstance(mView.getContext()).getToken(), new Callback<DiacrisisResponse>() {
            public void success(DiacrisisResponse res, Response response) {
                // Callbacks can arrive after the fragment is detached, when getActivity() would
                // return null. Each callback returns early in that case.
                if (!isAdded()) return;
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                if (res.code == 0) {
                    try {
                        // All downloaded entries are stored in one transaction. A storage error is
                        // only printed, so the progress dialog below is still dismissed.
                        Diacrisis.saveInTx(res.data.diacrisis);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                } else {
                    ToastManager.show(getContext(), NetCode.getCodeString(res.code));
                    ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                }
            }

            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });
    }

    private void visitConfirm(User upperDoctor) {
        // Rejects an empty box and a box that was typed into without ever tapping a suggestion.
        if (et_tentativeDiagnosis.getText().toString().trim().length() == 0 || selectedDiacrisis == null) {
            ToastManager.show(mView.getContext(), "诊断数据不能为空或不正确(只能选择列表出现的数据)！");
            return;
        }
        // Example: tap the suggestion "Flu", then append "x". The text "Flux" no longer matches
        // the entry's name, so submission stops until a suggestion is tapped again.
        if (!et_tentativeDiagnosis.getText().toString().equalsIgnoreCase(selectedDiacrisis.name)) {
            ToastManager.show(mView.getContext(), "请重新选择正确的诊断结果");
            return;
        }

        // A blank label means no upper doctor name was ever shown.
        if (this.tv_upper.getText().toString().trim().length() == 0) {
            ToastManager.show(getContext(), "数据加载错误！");
            return;
        }

        // The server gets the entry's code, not the displayed name.
        String diacode = selectedDiacrisis.code;
        LogUtil.e(TAG, "<<<<<confirm name:" + selectedDiacrisis.name + ",code:" + diacode);

        ((BaseCompatActivity) getActivity()).showProgressDialog(false, "数据确认中，请稍候");
        // Sends the visit id, the diagnosis code and the chosen upper doctor's id. Success closes
        // the host activity, and an error code only shows a toast.
        ApiManager.getDoctorApi().commitVisit(SessionManager.getInstance(mView.getContext()).getToken(), this.visit._id, diacode, upperDoctor._id, new Callback<VisitConfirmResponse>() {
            public void success(VisitConfirmResponse res, Response response) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                if (res.code == 0) {
                    ToastManager.show(mView.getContext(), "咨询提交成功！");
                    getActivity().finish();
                } else {
                    ToastManager.show(getContext(), NetCode.getCodeString(res.code));
                }
            }

            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });
    }

    private void requestUpperDoctor() {
        ((BaseCompatActivity) getActivity()).showProgressDialog(false, "正在加载上级数据");
        ApiManager.getDoctorApi().getUpperDoctor(SessionManager.getInstance(getContext()).getToken(), new Callback<FriendResponse>() {
            public void success(FriendResponse res, Response response) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
                if (res.code == 0) {
                    // An empty list leaves the previous list_upper and dialog contents untouched.
                    if (res.data.friends == null || res.data.friends.size() == 0) {
                        ToastManager.show(mView.getContext(), "数据错误");
                    } else {
                        // Recorded in the session only when at least one upper doctor is returned.
                        SessionManager.getInstance(getContext()).setHasUpper(true);
                        list_upper.clear();
                        list_upper.addAll(res.data.friends);
                        // The dialog list is rebuilt from the new list_upper, and the label
                        // defaults to the first entry to match.
                        dialogSpinner_upper.setListData(getUpperList());
                        if (list_upper.size() > 0) {
                            tv_upper.setText("" + getUpperUser(list_upper.get(0)).firstName);
                        }
                    }
                } else {
                    ToastManager.show(mView.getContext(), NetCode.getCodeString(res.code));
                }
            }

            // Failure dismisses the progress dialog without a toast.
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                ((BaseCompatActivity) getActivity()).dimissProgressDialog();
            }
        });
    }

    /**
     * Drives the suggestion list from the diagnosis box. isSelectClick lets one programmatic
     * setText pass without querying the table.
     */
    class TextWatchCheck implements TextWatcher {
        String stringBefore;
        boolean isSelectClick = false;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            stringBefore = et_tentativeDiagnosis.getText().toString();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Hides suggestions for a text change caused by a tapped suggestion or for a blank
            // box.
            if (isSelectClick || et_tentativeDiagnosis.getText().toString().trim().length() == 0) {
                listView.setVisibility(View.GONE);
                return;
            }
            if (listView.getVisibility() != View.VISIBLE) {
                listView.setVisibility(View.VISIBLE);
            }
            try {
                // Contains-match on name: typing "ab" also finds "cab". The typed text is bound as
                // a query argument inside the % wildcards.
                List<Diacrisis> list = Diacrisis.find(Diacrisis.class, "name like ?", "%" + et_tentativeDiagnosis.getText().toString() + "%");
                // Each keystroke passes fresh results to the adapter.
                adapterDiacrisis.addList(list);
                LogUtil.e(TAG, "<<<<<<<<<<<<<<<<<change size:" + list.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void afterTextChanged(Editable s) {
            // A box emptied completely hides the list again.
            if (s.toString().length() == 0) {
                listView.setVisibility(View.GONE);
            }
            // Cleared after every change, so only the change made by onItemClick is exempt from
            // querying.
            isSelectClick = false;
        }
    }
}
