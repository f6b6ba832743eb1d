/*
 * Lazily builds one Retrofit RestAdapter with logging off, aimed at getHost, and one DoctorApi
 * implementation from it. Both are cached in static fields, so every getDoctorApi call returns the
 * same instance.
 */
package com.ralsara.doctoreach.net;

import retrofit.RestAdapter;

public class ApiManager {

    private static RestAdapter retrofit = null;
    private static DoctorApi mDoctorApi;

    private static RestAdapter getRetrofit() {
        // The host is read only when the adapter is first built, so setting the property
        // afterwards does not change the cached adapter.
        if (retrofit == null) {
        retrofit = new RestAdapter.Builder()
        .setEndpoint(getHost())
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .build();
        }
        return retrofit;
    }

    /**
     * The server every call goes to: the system property doctoreach.api.host, else DoctorApi.API_HOST.
     */
    public static String getHost() {
        return System.getProperty("doctoreach.api.host", DoctorApi.API_HOST);
    }

    private static void initDoctorApi() {
        if (mDoctorApi == null)
            mDoctorApi = getRetrofit().create(DoctorApi.class);

    }

    public static DoctorApi getDoctorApi(){
        initDoctorApi();
        return mDoctorApi;
    }
}
