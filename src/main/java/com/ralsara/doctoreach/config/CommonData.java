/*
 * Parses the province and city list from a string resource into a JSON array once, then hands out
 * the cached array.
 */
package com.ralsara.doctoreach.config;

import android.content.Context;

import com.ralsara.doctoreach.R;

import org.json.JSONArray;

public class CommonData {
    private CommonData() {}

    private static JSONArray jsonArray_provinceAndCity;

    public static void init(Context context) {
        try {
            jsonArray_provinceAndCity = new JSONArray(context.getResources().getString(R.string.province_city));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONArray getProvinceAndCity(Context context) {
        // An empty array also counts as unloaded and is parsed again.
        if (jsonArray_provinceAndCity==null || jsonArray_provinceAndCity.length()==0) {
            init(context);
        }

        return jsonArray_provinceAndCity;
    }
}
