package com.ralsara.doctoreach.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsara.doctoreach.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Rows are single TextViews built in code, each showing one string.
 */
public class AdapterString extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> arrayList = new ArrayList<>();

    public AdapterString(Context mContext) {
        this.mContext = mContext;
    }

    public void clearData() {
        arrayList.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the rows already shown.
     */
    public void addList(ArrayList<String> list) {
        arrayList.addAll(list);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the rows: each element's "name", or the element itself when it is a string.
     */
    public void addListByJSON(JSONArray jsonArray) {
        arrayList.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object item = jsonArray.opt(i);
            if (item instanceof JSONObject) {
                arrayList.add(((JSONObject) item).optString("name"));
            } else {
                arrayList.add(String.valueOf(item));
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public String getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView = new TextView(mContext);
            textView.setPadding(26, 14, 26, 14);
            textView.setTextSize(16.0f);
            textView.setTextColor(mContext.getResources().getColor(R.color.black_49));
            textView.setLayoutParams(params);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(getItem(position));
        return textView;
    }
}
