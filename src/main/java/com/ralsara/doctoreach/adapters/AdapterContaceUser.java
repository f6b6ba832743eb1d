/*
 * Shows a read-only list of users in the same three-line row layout as the add-friend list. The
 * third line holds the department and title. Rows come from a list that only grows through
 * addAllData. The right-hand icon is made visible, but no click handling is attached to it.
 */
package com.ralsara.doctoreach.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.models.User;

import java.util.ArrayList;

public class AdapterContaceUser extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept from the constructor, but image downloads use the parent's context instead.
     */
    private Context ctx;

    private ArrayList<User> data = new ArrayList<User>();

    public AdapterContaceUser(Context ctx) {
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * Appends to the existing rows and ignores a null arr. There is no clear method, so repeated
     * calls add up.
     */
    public void addAllData(ArrayList<User> arr,boolean isNotify) {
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
        // Child views are looked up only when a row is first inflated. Recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listitem_three, null);

            viewHolder.iv_head = (ImageView) convertView.findViewById(R.id.head);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.textView1);
            viewHolder.tv_hospital = (TextView) convertView.findViewById(R.id.textView2);
            viewHolder.tv_expert = (TextView) convertView.findViewById(R.id.textView3);
            viewHolder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
            viewHolder.iv_right.setVisibility(View.VISIBLE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        User user = data.get(position);
        viewHolder.tv_name.setText("" + user.firstName);
        viewHolder.tv_hospital.setText("" + user.institutions);
        // Joins the department and title with two spaces. A missing field appears as "null", for
        // example "null  Surgeon".
        viewHolder.tv_expert.setText(user.department + "  "
                + user.title);

        // Resets the placeholder so a recycled row does not briefly show the previous user's
        // avatar.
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
}
