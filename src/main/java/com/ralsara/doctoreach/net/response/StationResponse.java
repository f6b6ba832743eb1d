/*
 * Response whose data holds two separate HospitalsEntity lists from one reply, one for stations
 * and one for hospitals.
 */
package com.ralsara.doctoreach.net.response;

import com.ralsara.doctoreach.models.HospitalsEntity;

import java.util.ArrayList;

public class StationResponse extends BaseResponse {
    public Data data;

    public class Data {
        public ArrayList<HospitalsEntity> stations;
        public ArrayList<HospitalsEntity> hospitals;
    }
}
