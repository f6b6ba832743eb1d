/*
 * Shows the signed-in user's consultations in an expandable list with one group for each of five
 * handling statuses. On each resume it fetches per-status totals, resets the groups and then pages
 * in items for every status. Pulling down repeats that, pulling up fetches the next page of each
 * status, and expanding an empty group fetches that group alone. Three maps keyed by status text
 * hold the paging state: totals, next page and whether a fetch is running, while requestCount
 * tracks unfinished fetches so the refresh spinner stops when the last one ends. Broadcasts about
 * retreated or feedbacked cases raise a status total and reload that group.
 */
package com.ralsara.doctoreach.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.adapters.AdapterMyConsult;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.helpers.ViewsUtils;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.VisitResponse;
import com.ralsara.doctoreach.net.response.VisitStatusResponse;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyConsultActivity extends BaseActivity {

    private ExpandableListView listView;
    private SwipyRefreshLayout swipeLayout;

    private AdapterMyConsult adapter_myVisit;
    /**
     * Total item count per status from the server; -1 after resetStatus until totals arrive.
     * Handed to the adapter and read by requestMyVisit for isDataCompleted.
     */
    private HashMap<String, Integer> hashMap_status = new HashMap<>();
    /**
     * Next page number to request per status, starting at 1; a page-1 result replaces the group's
     * items.
     */
    private HashMap<String, Integer> hashMap_pages = new HashMap<>();
    /**
     * True while a fetch for that status is in flight, so repeated triggers do not send
     * overlapping requests.
     */
    private HashMap<String, Boolean> hashMap_downloading = new HashMap<>();
    /**
     * Number of fetches still to settle; checkRequestCount stops the spinner once it drops to zero
     * or below.
     */
    private int requestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myconsult);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
        listView = (ExpandableListView) findViewById(R.id.list_visit);
        swipeLayout = (SwipyRefreshLayout) findViewById(R.id.layout_swipe);
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("我的健康咨询");
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This order fixes the group positions that the click handlers read back through getGroup.
        ArrayList<String> arrayList_group = new ArrayList<>();
        arrayList_group.add(CommonConst.STATUS_DEAL.NEW.getStatus());
        arrayList_group.add(CommonConst.STATUS_DEAL.HANDLE.getStatus());
        arrayList_group.add(CommonConst.STATUS_DEAL.HANDLING.getStatus());
        arrayList_group.add(CommonConst.STATUS_DEAL.HANDLED.getStatus());
        arrayList_group.add(CommonConst.STATUS_DEAL.HANDLEBACK.getStatus());

        adapter_myVisit = new AdapterMyConsult(this, arrayList_group);
        listView.setAdapter(adapter_myVisit);
        swipeLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Upper doctors can only browse; for them a child click does nothing but is still
                // consumed.
                boolean isUpper = CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equals(getSessionManager().getUser().userType);
                if (!isUpper) {
                    Visit visit = (Visit) adapter_myVisit.getChild(groupPosition, childPosition);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_params", visit);
                    // New and sent-back groups open an editing flow: a visit still in CREATED
                    // status goes to patient confirmation, any other visit to the consult screen.
                    // All remaining groups open the feedback screen.
                    if (CommonConst.STATUS_DEAL.NEW.getStatus().equalsIgnoreCase(adapter_myVisit.getGroup(groupPosition).toString())
                            || CommonConst.STATUS_DEAL.HANDLEBACK.getStatus().equalsIgnoreCase(adapter_myVisit.getGroup(groupPosition).toString())){
                        //首先判断是否是新建 或打回
                        if(CommonConst.STATUS_VISIT.CREATED.getStatus().equalsIgnoreCase(visit.status)){
                            //判断是否是待确认
                            ViewsUtils.jumpToPatientConfirm(MyConsultActivity.this, bundle);
                        }else{
                            ViewsUtils.jumpToConsult(MyConsultActivity.this, bundle);
                        }
                    } else {
                        //反馈闭环
                        ViewsUtils.jumpToConsultFeedBack(MyConsultActivity.this, bundle);
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only an empty group triggers a fetch; the counter is raised first because
                // requestMyVisit decrements it on every path.
                if (adapter_myVisit.getChildrenCount(groupPosition) == 0) {
                    String status = adapter_myVisit.getGroup(groupPosition).toString();
                    requestCount++;
                    requestMyVisit(status);
                }
                // Returning false keeps the default expand and collapse behaviour.
                return false;
            }
        });

        swipeLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (SwipyRefreshLayoutDirection.TOP == direction) {
                    refreshData();
                } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
                    //加载下一页
                    loadNextData();
                } else {
                    // Any other direction just stops the spinner.
                    swipeLayout.setRefreshing(false);
                }
            }
        });

    }

    private void initData() {
        resetStatus();
        // These two action names drive handleReceiver below.
        registerReceiver(new String[]{"action_newfriend", "action_newhealth"});
    }

    private void resetStatus() {
        // Every status starts with total -1 and page 1, so the next fetch of each group starts
        // from its first page.
        for (CommonConst.STATUS_DEAL status_deal : CommonConst.STATUS_DEAL.values()) {
            hashMap_status.put(status_deal.getStatus(), -1);
            hashMap_pages.put(status_deal.getStatus(), 1);
        }
        adapter_myVisit.setStatusCount(hashMap_status);
    }

    private void refreshData() {
        requestVisitStatus();
    }

    private void loadNextData() {
        // Set to 5 rather than added to, matching the five calls below; each call decrements once,
        // either at once when skipped or in its callback, so the spinner stops after the fifth. If
        // two groups are skipped, the count falls to 3 immediately and to 0 after three replies.
        requestCount = 5;
        requestMyVisit(CommonConst.STATUS_DEAL.NEW.getStatus());
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLE.getStatus());
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLING.getStatus());
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLED.getStatus());
        requestMyVisit(CommonConst.STATUS_DEAL.HANDLEBACK.getStatus());
    }

    private void checkRequestCount() {
        requestCount--;
        if (requestCount <= 0) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume also performs the first load after onCreate and reloads the
        // list when returning from screens opened from it.
        refreshData();
    }

    private void requestConsult(String status) {
        if (status == null) {
            return;
        }
        // Counted as a fetch that requestMyVisit will settle.
        requestCount++;
        // A missing total becomes 1, otherwise it rises by one: after resetStatus -1 becomes 0,
        // and a total of 3 becomes 4.
        Integer count = hashMap_status.get(status);
        if (count == null) {
            count = 1;
        } else {
            count = count + 1;
        }
        // Page 1 makes the coming fetch replace the group's items instead of appending to them.
        hashMap_pages.put(status, 1);
        hashMap_status.put(status, count);
        adapter_myVisit.statusCountIncrease(status);
        requestMyVisit(status);
    }

    private void requestVisitStatus() {
        swipeLayout.setRefreshing(true);
        ApiManager.getDoctorApi().getMyVisitState(getSessionManager().getToken(), new Callback<VisitStatusResponse>() {
            @Override
            public void success(final VisitStatusResponse res, Response response) {
                swipeLayout.setRefreshing(false);
                LogUtil.e("CreateConsult", ",requestVisitimg, msg:" + res.msg);
                if (res.code == 0) {
                    try {
                        // Groups are emptied and pages reset before the new totals are stored;
                        // loadNextData then reloads all five groups from page 1.
                        resetStatus();
                        adapter_myVisit.clearChildItem();
                        hashMap_status.put(CommonConst.STATUS_DEAL.NEW.getStatus(), res.data.stat.creating);
                        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLE.getStatus(), res.data.stat.waitting);
                        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLING.getStatus(), res.data.stat.handling);
                        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLED.getStatus(), res.data.stat.handled);
                        hashMap_status.put(CommonConst.STATUS_DEAL.HANDLEBACK.getStatus(), res.data.stat.retreated);
                        adapter_myVisit.setStatusCount(hashMap_status);
                        loadNextData();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastManager.show(MyConsultActivity.this, NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                swipeLayout.setRefreshing(false);
            }
        });
    }

    private void requestMyVisit(final String status) {
        Integer count = hashMap_status.get(status);
        if (count == null) {//count 说明之前未加载（按状态值区分）
            count = 0;
        }
        Boolean flag = hashMap_downloading.get(status);
        // A fetch already running for this status is not repeated, but the counter is still
        // settled.
        if (flag != null && flag == true) {
            checkRequestCount();
            return;
        }
        // The adapter decides from the stored total whether the group needs more items; if it does
        // not, no request is sent.
        if (adapter_myVisit.isDataCompleted(count, status)) {
            checkRequestCount();
            return;
        }
        Map<String, Object> options = new HashMap<>();
        options.put("handleStatus", status);
        options.put("page", hashMap_pages.get(status));
        // Pages hold up to 10 items and are numbered from 1.
        options.put("limit", 10);
        swipeLayout.setRefreshing(true);
        // Set just before the call so the flag covers the whole request; both callbacks clear it.
        hashMap_downloading.put(status, true);
        ApiManager.getDoctorApi().getMyVisit(getSessionManager().getToken(), options, new Callback<VisitResponse>() {
            @Override
            public void success(final VisitResponse res, Response response) {
                hashMap_downloading.put(status, false);
                dimissProgressDialog();
                checkRequestCount();
                LogUtil.e("CreateConsult", ",requestMyVisit, msg:" + res.msg);
                if (res.code == 0) {
                    // A page-1 result rebuilds the group, while later pages append. The page only
                    // advances on a zero code, so a page that failed is requested again next time.
                    int page = hashMap_pages.get(status);
                    if (page == 1) {
                        //如果是第一页进来 清空之前
                        adapter_myVisit.removeViewData(status);
                    }
                    adapter_myVisit.addViewData(status, res.data.visits, true);
                    page++;
                    hashMap_pages.put(status, page);

                } else {
                    ToastManager.show(MyConsultActivity.this, NetCode.getCodeString(res.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hashMap_downloading.put(status, false);
                dimissProgressDialog();
                checkRequestCount();
                ToastManager.show(MyConsultActivity.this, error.getBody() + "");
            }
        });

    }


    @Override
    protected void handleReceiver(Context context, Intent intent) {
        // The extra_page value picks which group gains one item and is reloaded from page 1; other
        // values are ignored.
        String page = intent.getStringExtra("extra_page");
        if ("upperRetreated".equalsIgnoreCase(page)) {
            requestConsult(CommonConst.STATUS_DEAL.HANDLEBACK.getStatus());
        } else if ("upperFeedbacked".equalsIgnoreCase(page)) {
            requestConsult(CommonConst.STATUS_DEAL.HANDLE.getStatus());
        }
    }

}
