/*
 * Response whose data holds a list of Visit models.
 */
package com.ralsara.doctoreach.net.response;

import com.ralsara.doctoreach.models.Visit;

import java.util.ArrayList;

public class VisitResponse extends BaseResponse {
    public Data data;

    public class Data {
        public ArrayList<Visit> visits;
    }
}
