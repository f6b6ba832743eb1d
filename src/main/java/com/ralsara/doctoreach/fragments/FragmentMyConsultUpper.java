/*
 * Lists consult visits in an expandable list with one group for each of three deal statuses, first
 * fetching per-status totals and then pages of visits for each group. onResume calls refreshData,
 * which requests the totals. On success it resets every page to 1, clears the children and stores
 * the totals, then loadNextData requests a page for each of the three groups. Pulling from the
 * bottom loads further pages, expanding an empty group fetches its page, and requestNewConsult
 * bumps the waiting total and reloads that group. requestCount counts outstanding page requests so
 * the spinner stops only after the last one, and hashMap_downloading stops a status from starting
 * a second page request while one is in flight.
 */
package com.ralsara.doctoreach.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseFragment;
import com.ralsara.doctoreach.activities.LoginActivity;
import com.ralsara.doctoreach.adapters.AdapterMyConsult;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitResponse;
import com.ralsara.doctoreach.net.response.VisitStatusResponse;
import com.ralsara.doctoreach.views.DialogConsult;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 我的问诊列表
 */
public class FragmentMyConsultUpper extends BaseFragment {
    /**
     * Inflated once and reused each time onCreateView runs again.
     */
    private View mView = null;
    private ExpandableListView listView;
    private SwipyRefreshLayout swipeLayout;
    private AdapterMyConsult adapter_myVisit;
    private DialogConsult dialogConsult;
    /**
     * Total visits per status key, set to -1 by resetStatus until server totals arrive; passed to
     * the adapter and used with isDataCompleted to decide whether a page request is skipped.
     */
    private HashMap<String, Integer> hashMap_status = new HashMap<>();
    /**
     * Next page number to request per status, starting at 1; a page-1 response replaces the
     * group's data instead of appending.
     */
    private HashMap<String, Integer> hashMap_pages = new HashMap<>();
    /**
     * True while a page request for that status is in flight; set before the call and cleared in
     * both callbacks.
     */
    private HashMap<String, Boolean> hashMap_downloading = new HashMap<>();
    /**
     * Outstanding page requests; every request that finishes or is skipped decrements it through
     * checkRequestCount.
     */
    private int requestCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_myconsult, container, false);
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
        listView = (ExpandableListView) mView.findViewById(R.id.list_visit);
        swipeLayout = (SwipyRefreshLayout) mView.findViewById(R.id.layout_swipe);
    }

    private void setupViews() {
        mView.findViewById(R.id.title_include).setVisibility(View.GONE);

        // Group order is HANDLE, HANDLING, HANDLED, and each group's label is the status string
        // later used as a map key and request parameter.
        ArrayList<String> arrayList_group = new ArrayList<String>();
        arrayList_group.add(CommonConst.STATUS_DEAL.HANDLE.getStatus());
        arrayList_group.add(CommonConst.STATUS_DEAL.HANDLING.getStatus());
        arrayList_group.add(CommonConst.STATUS_DEAL.HANDLED.getStatus());

        adapter_myVisit = new AdapterMyConsult(mView.getContext(), arrayList_group);
        listView.setAdapter(adapter_myVisit);

        swipeLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only the UPPERDOCTOR user type acts on child clicks; for others the click is
                // still consumed by returning true.
                boolean isUpper = CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equals(SessionManager.getInstance(mView.getContext()).getUser().userType);
                if (isUpper) {
                    // Children of the HANDLE group open the consult dialog on that visit; children
                    // of the other groups open the response screen with the visit under
                    // "extra_params".
                    if (CommonConst.STATUS_DEAL.HANDLE.getStatus().equalsIgnoreCase(adapter_myVisit.getGroup(groupPosition).toString())) {
                        dialogConsult.setVisit((Visit) adapter_myVisit.getChild(groupPosition, childPosition));
                        showConsult();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("extra_params", (Visit) adapter_myVisit.getChild(groupPosition, childPosition));
                        ViewsUtils.jumpToResponseConsult(mView.getContext(), bundle);
                    }
                }
                return true;
            }

        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // An empty group fetches its page on expansion; requestCount is raised first so
                // the decrement inside requestMyVisit balances it, and returning false keeps
                // normal expand and collapse.
                if (adapter_myVisit.getChildrenCount(groupPosition) == 0) {
                    requestCount++;
                    requestMyVisit(adapter_myVisit.getGroup(groupPosition).toString());
                }
                return false;
            }
        });
        swipeLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pulling from the top reloads totals and first pages, and pulling from the bottom
                // requests the next page of each group.
                if (SwipyRefreshLayoutDirection.TOP == direction) {
                    refreshData();
                } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
                    loadNextData();
                } else {
                    swipeLayout.setRefreshing(false);
                }
            }
        });
    }

    private void initData() {
        // resetStatus seeds page 1 for every status so requestMyVisit always finds a page number.
        initDialogConsult();
        resetStatus();
    }

    private void initDialogConsult() {
        dialogConsult = new DialogConsult(mView.getContext());
        dialogConsult.setCancelable(false);
        dialogConsult.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A rejected visit is removed from the HANDLE group; the visit is cleared in every
                // case so the next child click supplies a fresh one.
                if (dialogConsult.isReject) {
                    adapter_myVisit.removeChildItem(CommonConst.STATUS_DEAL.HANDLE.getStatus(), dialogConsult.getVisit());
                }
                dialogConsult.setVisit(null);
            }
        });
    }

    private void resetStatus() {
        // Covers every STATUS_DEAL value, not just the three groups: total -1 and page 1.
        for (CommonConst.STATUS_DEAL status_deal : CommonConst.STATUS_DEAL.values()) {
            hashMap_status.put(status_deal.getStatus(), -1);
            hashMap_pages.put(status_deal.getStatus(), 1);
        }
        adapter_myVisit.setStatusCount(hashMap_status);
    }

    private void showConsult() {
        if (dialogConsult == null) {
            initDialogConsult();
        }
        dialogConsult.show();
    }

    private void dimissConsult() {
        if (dialogConsult != null) {
            dialogConsult.dismiss();
        }
    }

    private void refreshData() {
        // Page loading follows only from a successful totals response.
        requestVisitStatus();
    }

    private void loadNextData() {
        // Assigned rather than added because exactly three requests follow, and each decrements
        // once whether it calls the server or is skipped.
        requestCount = 3;
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLE.getStatus());
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLING.getStatus());
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLED.getStatus());
    }

    private void checkRequestCount() {
        requestCount--;
        // Uses <= 0 so extra decrements still stop the spinner; e.g. 3 after loadNextData reaches
        // 0 after the third callback.
        if (requestCount <= 0)
            swipeLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so it is not left showing once the fragment is destroyed.
        dimissConsult();
    }

    private void requestVisitStatus() {
        swipeLayout.setRefreshing(true);
        ApiManager.getDoctorApi().getMyVisitState(SessionManager.getInstance(mView.getContext()).getToken(), new Callback<VisitStatusResponse>() {
            @Override
            public void success(VisitStatusResponse res, Response response) {
                // Callbacks arriving after the fragment is detached are ignored, since the code
                // below uses the activity and the view's context.
                if (!isAdded()) return;
                swipeLayout.setRefreshing(false);
                LogUtil.e("CreateConsult", ",requestVisitStatus, msg:" + res.msg);
                if (res.code == 0) {
                    try {
                        // Pages go back to 1 and the groups are emptied before loadNextData, so
                        // the first pages replace rather than append.
                        resetStatus();
                        adapter_myVisit.clearChildItem();
                        // The response fields waitting, handling and handled fill HANDLE, HANDLING
                        // and HANDLED respectively.
                        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLE.getStatus(), res.data.stat.waitting);
                        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLING.getStatus(), res.data.stat.handling);
                        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLED.getStatus(), res.data.stat.handled);
                        adapter_myVisit.setStatusCount(hashMap_status);
                        loadNextData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (res.code == 900) {
                    Intent intent = new Intent();
                    intent.setClass(mView.getContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mView.getContext().startActivity(intent);
                    getActivity().finish();
                } else {
                    ToastManager.show(mView.getContext(), NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Raises the local waiting total (null becomes 1), resets the HANDLE page to 1 so the reply
     * replaces that group, and mirrors the increase in the adapter before fetching.
     */
    public void requestNewConsult() {
        requestCount++;
        Integer countObj = hashMap_status.get(CommonConst.STATUS_DEAL.HANDLE.getStatus());
        if (countObj == null) {
            countObj = 1;
        } else {
            countObj++;
        }
        hashMap_pages.put(CommonConst.STATUS_DEAL.HANDLE.getStatus(), 1);
        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLE.getStatus(), countObj);
        adapter_myVisit.statusCountIncrease(CommonConst.STATUS_DEAL.HANDLE.getStatus());
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLE.getStatus());
    }

    private void requestMyVisit(final String status) {
        // A status with no total yet is treated as 0.
        Integer count = hashMap_status.get(status);
        if (count == null) {
            count = 0;
        }
        Boolean flag = hashMap_downloading.get(status);
        // Skipped requests still call checkRequestCount so requestCount stays balanced with its
        // increments.
        if (flag != null && flag) {
            checkRequestCount();
            return;
        }
        if (adapter_myVisit.isDataCompleted(count, status)) {
            checkRequestCount();
            return;
        }

        Map<String, Object> options = new HashMap<>();
        // Query sends the status, the stored page and a limit of 10.
        options.put("handleStatus", status);
        options.put("page", hashMap_pages.get(status));
        options.put("limit", 10);
        swipeLayout.setRefreshing(true);
        hashMap_downloading.put(status, true);
        ApiManager.getDoctorApi().getMyVisit(SessionManager.getInstance(mView.getContext()).getToken(), options, new Callback<VisitResponse>() {
            @Override
            public void success(VisitResponse res, Response response) {
                if (!isAdded()) return;
                hashMap_downloading.put(status, false);
                checkRequestCount();
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                if (res.code == 0) {
                    // Page 1 first clears the group, later pages append; the page then advances,
                    // e.g. 1 becomes 2 so the next bottom pull asks for page 2.
                    int page = hashMap_pages.get(status);
                    if (page == 1) {
                        adapter_myVisit.removeViewData(status);
                    }
                    adapter_myVisit.addViewData(status, res.data.visits, true);
                    hashMap_pages.put(status, ++page);
                } else if (res.code == 900) {
                    Intent intent = new Intent();
                    intent.setClass(mView.getContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mView.getContext().startActivity(intent);
                    getActivity().finish();
                } else {
                    ToastManager.show(mView.getContext(), NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                hashMap_downloading.put(status, false);
                checkRequestCount();
                // The page number is left unchanged on failure, so the next attempt asks for the
                // same page.
                ToastManager.show(mView.getContext(), getString(R.string.toast_network_error));
            }
        });

    }
}
