/*
 * Backs an expandable list of consultation visits grouped by deal-status key. Group positions come
 * from the key list given at construction, child rows come from a map of visit lists under the
 * same keys, and header counts come from a separate map that callers set and adjust rather than
 * from the list sizes. Callers load pages with addViewData and check isDataCompleted against a
 * server total, while removeChildItem keeps a list and its count in step. The session user's role,
 * read once in the constructor, picks the header wording and which doctor each row shows.
 */
package com.ralsara.doctoreach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.Utils;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class AdapterMyConsult extends BaseExpandableListAdapter {
    private static final String TAG = AdapterMyConsult.class.getSimpleName();

    private Context ctx;
    private LayoutInflater inflater;

    /**
     * Group keys in display order; index i here is group position i, and each key is also the
     * lookup key in both maps.
     */
    private ArrayList<String> arrayList_group;
    /**
     * Header counts per group key, kept apart from hashMap_data so a header can show a total
     * larger than what is loaded; decrements can drive an entry below zero.
     */
    private HashMap<String, Integer> hashMap_statusCount = new HashMap<>();
    /**
     * Child visit lists per group key; a list handed to addViewData for a new key is stored as is,
     * so later appends also change the caller's list object.
     */
    private HashMap<String, ArrayList<Visit>> hashMap_data = new HashMap<>();

    private User self;
    /**
     * Stays true for every user type except UPPERDOCTOR, so patients and ambassadors get the
     * base-doctor wording too.
     */
    private boolean isBaseDoctor = true;

    public AdapterMyConsult(Context ctx, ArrayList<String> list_group) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);

        arrayList_group = list_group;
        if (arrayList_group == null) arrayList_group = new ArrayList<>();

        // A user must already be in the session, since its userType is read directly on the next
        // line.
        self = SessionManager.getInstance(ctx).getUser();
        if (CommonConst.USER_TYPE.UPPERDOCTOR.getUserType().equals(self.userType))
            isBaseDoctor = false;
    }

    /**
     * Merges into the existing counts, overwriting keys that are present and keeping the rest; it
     * does not refresh the list, so the caller must notify or add data with isNotify set.
     */
    public void setStatusCount(HashMap<String, Integer> status) {
        if (status!=null) {
            hashMap_statusCount.putAll(status);
        }
    }

    /**
     * An absent key counts as zero, so the first increase for a new group stores 1.
     */
    public void statusCountIncrease(String groupName) {
        int count = 0;

        Integer countObj = hashMap_statusCount.get(groupName);
        if (countObj!=null) {
            count = countObj;
        }

        count ++;

        hashMap_statusCount.put(groupName, count);
    }

    /**
     * An absent key counts as zero, so decreasing it stores -1; getGroupView shows such values as
     * 0.
     */
    public void statusCountDecrease(String groupName) {
        int count = 0;

        Integer countObj = hashMap_statusCount.get(groupName);
        if (countObj!=null) {
            count = countObj;
        }

        count --;

        hashMap_statusCount.put(groupName, count);
    }

    /**
     * Stores the first batch for a key, appends later batches in arrival order and ignores null;
     * passing isNotify false lets a caller fill several groups before a single refresh.
     */
    public void addViewData(String groupName, ArrayList<Visit> data, boolean isNotify) {
        if (data!=null) {
            ArrayList<Visit> data_adapter = hashMap_data.get(groupName);
            if (data_adapter==null) {
                hashMap_data.put(groupName, data);
            } else {
                data_adapter.addAll(data);
            }

            if (isNotify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the group's list in place but keeps its key and count, and does not refresh the
     * view.
     */
    public void removeViewData(String groupName) {
        ArrayList<Visit> data_adapter = hashMap_data.get(groupName);
        if (data_adapter!=null) {
            data_adapter.clear();
        }
    }

    public void removeChildItem(String groupName, Visit visit) {
        // A missing or empty group returns early without notifying.
        if ((hashMap_data.get(groupName) == null) ||(hashMap_data.get(groupName).size() == 0)) return;
        // Removal uses Visit.equals and drops only the first match; the count is lowered only when
        // something was actually removed.
        boolean isSuccess= hashMap_data.get(groupName).remove(visit);
        if (isSuccess) {
            statusCountDecrease(groupName);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties every child list but leaves the header counts and group keys untouched.
     */
    public void clearChildItem() {

        Set<String> keys = hashMap_data.keySet();
        for (String key : keys) {
            ArrayList<Visit> list = hashMap_data.get(key);
            if (list != null) {
                list.clear();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * True once the loaded list reaches the total reported for that status; a count of -1 or an
     * unknown status gives false. For example, a total of 20 with 20 visits loaded gives true, and
     * with 15 loaded gives false.
     */
    public boolean isDataCompleted(int count, String status) {
        boolean flag = false;
        if (count != -1 && hashMap_data.get(status) != null) {
            flag = (count <= hashMap_data.get(status).size());
        }
        return flag;
    }

    @Override
    public int getGroupCount() {
        return arrayList_group.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return arrayList_group.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only positions within a group, so the same id appears in different groups.
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return hashMap_data.get(arrayList_group.get(groupPosition)).get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A key with no list yet reports zero children instead of failing.
        return hashMap_data.get(arrayList_group.get(groupPosition)) == null ? 0 : hashMap_data
                .get(arrayList_group.get(groupPosition)).size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        TextView textView;
        if (convertView == null) {
            textView = new TextView(ctx);
            textView.setPadding(66, 25, 16, 25);
        } else {
            textView = ((TextView) convertView);
        }

        String stringGroup = arrayList_group.get(groupPosition);
        int count = 0;

        Integer countObj = hashMap_statusCount.get(stringGroup);
        if (countObj!=null) {
            count = countObj;
        }

        // Counts pushed below zero by statusCountDecrease are shown as 0.
        if (count<0) count = 0;

        // Reset to the default color on every bind, since a recycled header may still carry the
        // highlight color from another group.
        textView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.black_3d));

        // Status keys match case-insensitively; HANDLE and HANDLEBACK headers are highlighted, and
        // the wording for HANDLE, HANDLING and HANDLED depends on the user's role.
        if (CommonConst.STATUS_DEAL.HANDLE.getStatus().equalsIgnoreCase(stringGroup)) {
            if (isBaseDoctor) {
                stringGroup = "待反馈";
            } else {
                stringGroup = "待处理";
            }
            textView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.pink));
        } else if (CommonConst.STATUS_DEAL.HANDLING.getStatus().equalsIgnoreCase(stringGroup)) {
            if (isBaseDoctor) {
                stringGroup = "反馈中";
            } else {
                stringGroup = "处理中";
            }
        } else if (CommonConst.STATUS_DEAL.HANDLED.getStatus().equalsIgnoreCase(stringGroup)) {
            if (isBaseDoctor) {
                stringGroup = "已反馈";
            } else {
                stringGroup = "已处理";
            }
        } else if (CommonConst.STATUS_DEAL.HANDLEBACK.getStatus().equalsIgnoreCase(stringGroup)) {

            textView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.pink));
            if (isBaseDoctor) {
                stringGroup = "已退回";
            } else {
                stringGroup = "已退回";
            }
        } else if (CommonConst.STATUS_DEAL.FEEDBACKED.getStatus().equalsIgnoreCase(stringGroup)) {
            if (isBaseDoctor) {
                stringGroup = "已反馈";
            } else {
                stringGroup = "已反馈";
            }
        } else if (CommonConst.STATUS_DEAL.NEW.getStatus().equalsIgnoreCase(stringGroup)) {
            stringGroup = "创建中";
        } else {
            // Any key outside the six STATUS_DEAL values gets a generic label.
            stringGroup = "其它";
        }

        // With a count of 3 the header reads the label followed by "(3条)".
        textView.setText(stringGroup + "(" + count + "条)");
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listitem_three_text, null);
            holder.head = ((ImageView) convertView.findViewById(R.id.head));

            holder.textView1 = ((TextView) convertView.findViewById(R.id.textView1));
            holder.textView2 = ((TextView) convertView.findViewById(R.id.textView2));
            holder.textView3 = ((TextView) convertView.findViewById(R.id.textView3));

            holder.text_right = ((TextView) convertView.findViewById(R.id.text_right));
            convertView.setTag(holder);
        } else {
            holder = ((ViewHolder) convertView.getTag());
        }

        Visit visit = hashMap_data.get(arrayList_group.get(groupPosition)).get(childPosition);
        User patient = visit.patientId;

        // Rows whose visit has no patient stay in the list but are hidden; visibility is set in
        // both branches because row views are recycled.
        if (patient!=null) {
            convertView.setVisibility(View.VISIBLE);

            // The 'T' and 'Z' are matched as literal characters, so the zone is set to UTC. If
            // parsing fails, the raw createdAt string is shown unchanged.
            SimpleDateFormat visitDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            visitDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy年MM月dd日");

            String createdAt;

            try {
                createdAt = myFormat.format(visitDateFormat.parse(visit.createdAt));
            } catch (ParseException e) {
                e.printStackTrace();
                createdAt = visit.createdAt;
            }

            // For upper doctors this text is replaced just below by the price followed by the
            // date.
            holder.textView1.setText(createdAt);
            // Shows sex and the age derived from the birthday, plus baseSiacrisisName when it is
            // set.
            if (visit.baseSiacrisisName == null) {
                holder.textView3
                        .setText(patient.sex + " " + Utils.getAge(patient.birthday) + "岁 ");
            } else {
                holder.textView3.setText(patient.sex + " " + Utils.getAge(patient.birthday) + "岁 "
                        + visit.baseSiacrisisName);
            }

            // show the counterpart doctor; upper doctors also see the amount
            User showUser;

            if (isBaseDoctor) {
                showUser = visit.upperdoctorId;
            } else {
                // A zero or negative payAmount is shown as free.
                if (visit.payAmount<=0) {
                    holder.textView1.setText("免费 " + createdAt);
                } else {
                    holder.textView1.setText(visit.payAmount + "元 " + createdAt);
                }
                showUser = visit.basedoctorId;
            }

            // Both branches set visibility so a recycled row hidden for one visit reappears for
            // the next.
            if (showUser == null) {
                holder.textView2.setVisibility(View.GONE);
            } else {
                holder.textView2.setVisibility(View.VISIBLE);
                holder.textView2.setText(showUser.institutions + " " + showUser.firstName);
            }

            // 患者头像显示逻辑
            LogUtil.e("myconsult", ",,,,,," + patient.avatar);
            // The placeholder goes in first so a recycled row does not keep showing the previous
            // patient's picture when this avatar is not loaded.
            holder.head.setImageResource(R.drawable.profle);

            FileManager.downloadImg(viewGroup.getContext(), patient.avatar, holder.head);
        } else {
            convertView.setVisibility(View.GONE);

        }

        return convertView;
    }

    /**
     * Caches the row's view lookups in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView head;

        public TextView textView1;
        public TextView textView2;
        public TextView textView3;

        public TextView text_right;
    }
}
