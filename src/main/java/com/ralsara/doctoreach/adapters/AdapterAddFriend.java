/*
 * Shows a list of users, each row with an avatar, name, institution, a department and specialty
 * line, and a visible right-hand icon. Tapping that icon sends a friend request for the row's user
 * through the doctor API. getView builds the rows and caches their child views in a ViewHolder
 * stored on the row's tag. addAllData fills the list and clearData empties it. The hosting
 * activity's progress dialog covers each request, and toasts report the result.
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
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.NetCode;
import com.ralsara.doctoreach.net.response.BaseResponse;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AdapterAddFriend extends BaseAdapter {
    /**
     * The activity supplies the inflater's context, the progress dialog shown during requests, and
     * the resources for the network error text.
     */
    private BaseActivity baseActivity;
    private LayoutInflater inflater;
    /**
     * Backing list for the rows. It grows only through addAllData and is emptied only by
     * clearData.
     */
    private ArrayList<User> data = new ArrayList<User>();

    public AdapterAddFriend(BaseActivity ctx) {
        this.baseActivity = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the current rows rather than replacing them, and a null arr is ignored without a
     * notify. Passing false for isNotify lets a caller make several appends and then redraw once.
     */
    public void addAllData(ArrayList<User> arr, boolean isNotify) {
        if (arr != null) {
            data.addAll(arr);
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
        // Returns the index itself rather than the User at that index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A row is inflated only when there is no recycled view to reuse, and the holder saves the
        // findViewById lookups on every later bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listitem_three, null);

            viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.head);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
            viewHolder.tv_hospital = (TextView) convertView.findViewById(R.id.textView2);
            viewHolder.tv_expert = (TextView) convertView.findViewById(R.id.textView3);
            viewHolder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
            // This is set only when the row is created, because recycled rows keep their
            // visibility.
            viewHolder.iv_right.setVisibility(View.VISIBLE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        User user = data.get(position);
        // The "" + concatenation shows a null field as the text "null".
        viewHolder.tv_name.setText("" + user.firstName);
        viewHolder.tv_hospital.setText("" + user.institutions);
        viewHolder.tv_expert.setText(user.department + "  " + user.specialist);
        // The row's current user is stored on the icon's tag, and the listener reads it back at
        // click time. Because every bind overwrites the tag, a recycled row sends the request for
        // the user it now shows.
        viewHolder.iv_right.setTag(user);
        viewHolder.iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAddFriend((User) v.getTag());
            }
        });
        // The placeholder is reset before the download, so a recycled row does not keep showing
        // the previous user's avatar while the new one loads.
        viewHolder.iv_head.setImageResource(R.drawable.profle);
        FileManager.downloadImg(parent.getContext(), user.avatar, viewHolder.iv_head);
        return convertView;
    }

    static class ViewHolder {
        public ImageView iv_head;
        public TextView tv_name;
        public TextView tv_hospital;
        public TextView tv_expert;
        public ImageView iv_right;
    }

    /**
     * A null target only shows an error toast. Otherwise the method shows the progress dialog and
     * sends the session token and the target's _id to makeFriends. Code 0 shows a "request sent,
     * please wait" toast, and any other code is turned into a message by NetCode. A transport
     * failure shows the generic network error string. Both callbacks dismiss the dialog before the
     * toast.
     */
    private void requestAddFriend(User to) {
        if (to == null) {
            ToastManager.show(baseActivity, "数据错误，添加失败！");
            return;
        }

        baseActivity.showProgressDialog();
        ApiManager.getDoctorApi().makeFriends(SessionManager.getInstance(baseActivity).getToken(), to._id, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                baseActivity.dimissProgressDialog();
                if (baseResponse.code == 0) {
                    ToastManager.show(baseActivity, "好友成功发送到对方，请耐心等待！");
                } else {
                    ToastManager.show(baseActivity, NetCode.getCodeString(baseResponse.code));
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
