/*
 * Lists Diacrisis entries by name, one plain TextView per row, built in code rather than inflated
 * from a layout. addList replaces the whole content and clearData empties it. getItem returns the
 * entry itself, and getView binds its name.
 */
package com.ralsara.doctoreach.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.models.Diacrisis;

import java.util.ArrayList;
import java.util.List;

public class AdapterDiacrisis extends BaseAdapter{
    private Context mContext;
    private ArrayList<Diacrisis> arrayList=new ArrayList<>();
    public AdapterDiacrisis(Context mContext){
        this.mContext=mContext;
    }

    /**
     * Elements are copied into the adapter's own list, so later changes to the caller's list are
     * not seen. A null list leaves the adapter empty.
     */
    public AdapterDiacrisis(Context context,ArrayList<Diacrisis> arrayList){
        this.mContext=context;
        if(arrayList!=null){
            this.arrayList.addAll(arrayList);
        }
    }

    public void clearData(){
        arrayList.clear();
        this.notifyDataSetChanged();
    }

    /**
     * clearData runs and notifies first, so a null argument leaves the list empty rather than
     * unchanged.
     */
    public void addList(List<Diacrisis> arrayList){
        clearData();
        if(arrayList!=null){
            this.arrayList.addAll(arrayList);
            this.notifyDataSetChanged();
        }

    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Diacrisis getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Styling is applied only when the view is created. Recycled TextViews keep it, so each
        // bind only changes the text.
        if(convertView==null){
            AbsListView.LayoutParams params=new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView=new TextView(parent.getContext());
            // setPadding takes raw pixels, so the inset does not scale with screen density.
            textView.setPadding(26,14,26,14);
            textView.setTextSize(16.0f);
            textView.setTextColor(parent.getContext().getResources().getColor(R.color.black_49));
            textView.setLayoutParams(params);
        }else{
            textView=(TextView)convertView;
        }
        Diacrisis diacrisis=getItem(position);
        // A null name shows as the text "null".
        textView.setText(""+diacrisis.name);
        return textView;
    }
}
