/*
 * Dialog that lists provinces and their cities from the JSON that CommonData provides, in one
 * ListView that switches between two adapters. Each tap closes the dialog. A province tap stores
 * provinceIndex and reloads that province's cities, leaving city set to the first of them. A city
 * tap stores the chosen city. Callers read the choice through the public city field and
 * getProvinceString, and they switch which list shows with setProvinceAdapter or setCityAdapter
 * before showing the dialog again.
 */
package com.ralsara.doctoreach.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.adapters.AdapterString;
import com.ralsara.doctoreach.config.CommonData;
import com.ralsara.doctoreach.helpers.Utils;

import org.json.JSONArray;

public class DialogCity extends Dialog implements AdapterView.OnItemClickListener {
    private AdapterString adapter_province;
    private AdapterString adapter_city;

    private ListView listView;

    /**
     * This field is static, so every new dialog replaces the array for all instances, and
     * getProvinceString of any instance reads the latest one.
     */
    private static JSONArray jsonProvince;
    private int provinceIndex = 0;


    public DialogCity(Context context) {
        super(context, R.style.dialog_nobg);
        initViews();
    }

    private void initViews() {
        listView = new ListView(getContext());
        setContentView(listView);
        listView.setBackgroundResource(R.drawable.kuang_blue_gray);

        adapter_province = new AdapterString(getContext());
        adapter_city = new AdapterString(getContext());
        listView.setOnItemClickListener(this);

        // The province list must be loaded before setCityList, because the city data is looked up
        // inside jsonProvince by provinceIndex.
        jsonProvince = CommonData.getProvinceAndCity(getContext());
        setProvinceList();
        provinceIndex = 0;//default
        // Preloads the cities of province 0 without showing them, so city already holds a default
        // before the user picks anything.
        setCityList(false);
    }

    /**
     * True while the province adapter is attached. onItemClick decides by comparing adapters, not
     * by reading this flag.
     */
    public boolean isProvince = true;

    public void setProvinceAdapter() {
        listView.setAdapter(adapter_province);
        adapter_province.notifyDataSetChanged();
        isProvince = true;
    }

    /**
     * Only swaps the attached adapter and refreshes it; the city data itself comes from the last
     * setCityList call.
     */
    public void setCityAdapter() {
        listView.setAdapter(adapter_city);
        adapter_city.notifyDataSetChanged();
        isProvince = false;
    }

    /**
     * Set list of province
     */
    private void setProvinceList() {
        listView.setAdapter(adapter_province);
        adapter_province.addListByJSON(jsonProvince);
        adapter_province.notifyDataSetChanged();
        isProvince = true;
    }

    public String city = ""; //Default city

    /**
     * Set list of city of the selected province
     *
     * @param isSetAdapter whether to show the city list in the listview
     */
    private void setCityList(boolean isSetAdapter) {

        if (isSetAdapter) {
            listView.setAdapter(adapter_city);
            isProvince = false;
        }

        // A missing index or "city" key is swallowed here, so adapter_city gets no new entries
        // from this call.
        try {
            adapter_city.addListByJSON(jsonProvince.getJSONObject(provinceIndex)
                    .getJSONArray("city"));
        } catch (Exception e) {

        }

        adapter_city.notifyDataSetChanged();

        // city is reset to the first entry only when the list is non-empty; otherwise it keeps its
        // previous value.
        if (adapter_city.getCount() > 0) {
            city = adapter_city.getItem(0);
        }

    }

    public String getProvinceString() {
        String province = "";
        try {
            // Returns an empty string when the lookup fails, for example when provinceIndex is
            // past the end of the array.
            province = jsonProvince.getJSONObject(provinceIndex).getString("name");
        } catch (Exception e) {

        }
        return province;
    }

    public int getDialogListHeight() {
        return Utils.getListViewHeight(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A province tap reloads cities but leaves the province list attached. Since the dialog
        // then closes, the city list appears only after setCityAdapter and a new show.
        if (adapter_province == listView.getAdapter()) {
            provinceIndex = position;
            setCityList(false);
        } else if (adapter_city == listView.getAdapter()) {
            city = adapter_city.getItem(position);
        }

        dismiss();// close popup list
    }

}
