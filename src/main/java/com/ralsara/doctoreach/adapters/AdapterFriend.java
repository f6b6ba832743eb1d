/*
 * Lists the signed-in user's friend relations, and each row shows the other party. The other party
 * is whichever of sender and recipient does not match the user's id, and a status label sits on
 * the right. When the other party's request is still pending, tapping the label opens a shared
 * confirm dialog that carries that Friend. Accept or reject then calls updateFriendsStatus, and on
 * success the returned status is written into the same Friend and the list redraws. The dialog is
 * created once in the constructor and reused for every row.
 */
package com.ralsara.doctoreach.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.activities.BaseActivity;
import com.ralsara.doctoreach.config.CommonConst;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.models.Friend;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.FriendStatusResponse;
import com.ralsara.doctoreach.views.DialogConfirm;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AdapterFriend extends BaseAdapter {
    private BaseActivity baseActivity;
    private LayoutInflater inflater;
    private ArrayList<Friend> data = new ArrayList<Friend>();
    /**
     * Read once from the session at construction. getView compares its _id, ignoring case, with
     * each entry's sender to decide which side is the other party.
     */
    private User selfUser;
    /**
     * One dialog serves all rows. The row click stores the chosen Friend with setDialogData just
     * before show, and the buttons read it back.
     */
    private DialogConfirm dialogConfirm;

    public AdapterFriend(BaseActivity ctx) {
        this.baseActivity = ctx;
        inflater = LayoutInflater.from(ctx);
        selfUser = SessionManager.getInstance(ctx).getUser();

        initDialog();
    }

    private void initDialog() {
        dialogConfirm = new DialogConfirm(baseActivity);
        // Not cancelable, so it closes only through one of its three buttons.
        dialogConfirm.setCancelable(false);
        dialogConfirm.setLeftListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //同意
                Friend friend = (Friend) dialogConfirm.getDialogData();
                // Reads the Friend that the row click stored, then closes the dialog.
                // requestFriendStatus has already captured the Friend by then.
                requestFriendStatus(friend, CommonConst.STATUS_FRIEND.ACCEPTED.getStatus());
                dimissDialogConfirm();

            }
        });
        dialogConfirm.setMiddleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拒绝
                Friend friend = (Friend) dialogConfirm.getDialogData();
                // Same as accept, but sends the rejected status.
                requestFriendStatus(friend, CommonConst.STATUS_FRIEND.REJECTED.getStatus());
                dimissDialogConfirm();
            }
        });
        dialogConfirm.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button only closes the dialog and sends nothing.
                dimissDialogConfirm();
            }
        });
    }

    private void showDialogConfirm() {
        dialogConfirm.show();
    }

    private void dimissDialogConfirm() {
        dialogConfirm.dismiss();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list. Changes a caller makes show up in the rows only after
     * notifyDataSetChanged.
     */
    public ArrayList<Friend> getFriendList() {
        return data;
    }

    public void addAllData(ArrayList<Friend> arr, boolean isNotify) {
        if (arr != null) {
            // An entry without a sender or recipient is left out here: getView can't drop it
            // while the list is laying out its rows.
            for (Friend friend : arr) {
                if (friend.getFrom() != null && friend.getTo() != null)
                    data.add(friend);
            }
            if (isNotify) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself rather than the Friend at that index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listitem_three_text, null);

            viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.head);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
            viewHolder.tv_hospital = (TextView) convertView.findViewById(R.id.textView2);
            viewHolder.tv_expert = (TextView) convertView.findViewById(R.id.textView3);
            viewHolder.tv_right = (TextView) convertView.findViewById(R.id.text_right);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Friend friend = data.get(position);
        User from = friend.getFrom();
        User to = friend.getTo();
        // An entry missing either side is removed here and a redraw is requested. The row view is
        // returned without being bound.
        if(from==null||to==null){
            data.remove(position);
            notifyDataSetChanged();
            return convertView;
        }
        viewHolder.iv_head.setImageResource(R.drawable.profle);
        // If the signed-in user is the sender, the row shows the recipient, otherwise the sender.
        // For example, if self is "a1" and from is "A1", the recipient is shown.
        if (selfUser._id.equalsIgnoreCase(from._id)) {
            viewHolder.tv_name.setText("" + to.firstName);
            viewHolder.tv_hospital.setText("" + to.institutions);
            viewHolder.tv_expert.setText(to.department + "  " + to.specialist);
            FileManager.downloadImg(parent.getContext(), to.avatar, viewHolder.iv_head);

        } else {
            viewHolder.tv_name.setText("" + from.firstName);
            viewHolder.tv_hospital.setText("" + from.institutions);
            viewHolder.tv_expert.setText(from.department + "  " + from.specialist);
            FileManager.downloadImg(parent.getContext(), from.avatar, viewHolder.iv_head);
        }

        // The right-hand label is forced visible on every bind.
        viewHolder.tv_right.setVisibility(View.VISIBLE);
        // Label mapping. A pending request sent by self shows "requesting" and one received shows
        // "accept". Accepted shows "agreed" from either side. Rejected, and any other status
        // string, show "rejected".
        if (CommonConst.STATUS_FRIEND.REQUESTED.getStatus().equalsIgnoreCase(friend.getStatus())) {
            //请求状态
            if (selfUser._id.equalsIgnoreCase(from._id)) {
                //我方向对方的请求为请求中
                viewHolder.tv_right.setText("请求中");
            } else {
                //对方向我请求为接受按钮
                viewHolder.tv_right.setText("接受");
            }
        } else if (CommonConst.STATUS_FRIEND.ACCEPTED.getStatus().equalsIgnoreCase(friend.getStatus())) {
            if (selfUser._id.equalsIgnoreCase(from._id)) {
                viewHolder.tv_right.setText("已同意");
            } else {
                viewHolder.tv_right.setText("已同意");
            }

        } else if (CommonConst.STATUS_FRIEND.REJECTED.getStatus().equalsIgnoreCase(friend.getStatus())) {
            viewHolder.tv_right.setText("已拒绝");
        } else {
            viewHolder.tv_right.setText("已拒绝");
        }

        viewHolder.tv_right.setTag(friend);
        // The listener is cleared first because a recycled row may still carry one from an earlier
        // pending incoming request. Only that same case adds a new one below.
        viewHolder.tv_right.setOnClickListener(null);
        if (!selfUser._id.equalsIgnoreCase(from._id)
                && CommonConst.STATUS_FRIEND.REQUESTED.getStatus().equalsIgnoreCase(friend.getStatus())) {
            viewHolder.tv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this branch the sender is the other party, so the prompt names
                    // from.firstName.
                    dialogConfirm.setContentText("是否接受\"" + ((Friend) v.getTag()).getFrom().firstName + "\"的好友请求！");
                    dialogConfirm.setDialogData(v.getTag());
                    showDialogConfirm();
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        public ImageView iv_head;
        public TextView tv_name;
        public TextView tv_hospital;
        public TextView tv_expert;
        public TextView tv_right;
    }

    /**
     * Sends a map with the Friend's id and the new status, together with the session token. friend
     * is final so the callback can change it in place. On code 0 the local status becomes the
     * server's returned status, and the redraw updates both the label and whether the row is
     * clickable. Other codes are turned into a message by NetCode, and a transport failure shows
     * the network error text. Each callback dismisses the progress dialog before its toast.
     */
    private void requestFriendStatus(final Friend friend, String status) {
        if (friend == null) {
            ToastManager.show(baseActivity, "数据错误，处理失败！");
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("id", friend.get_id());
        map.put("status", status);

        baseActivity.showProgressDialog(false, "好友处理中.....");
        ApiManager.getDoctorApi().updateFriendsStatus(SessionManager.getInstance(baseActivity).getToken(), map, new Callback<FriendStatusResponse>() {
            @Override
            public void success(FriendStatusResponse friendStatusResponse, Response response) {
                baseActivity.dimissProgressDialog();
                if (friendStatusResponse.code == 0) {
                    friend.setStatus(friendStatusResponse.data.status);
                    AdapterFriend.this.notifyDataSetChanged();
                    ToastManager.show(baseActivity, "好友处理成功！");
                } else {
                    ToastManager.show(baseActivity, NetCode.getCodeString(friendStatusResponse.code));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                baseActivity.dimissProgressDialog();
                ToastManager.show(baseActivity, baseActivity.getResources().getString(R.string.toast_network_error));
            }
        });
    }

}
