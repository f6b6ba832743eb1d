/*
 * Response whose data returns only a status string, which DialogConsult copies onto the visit.
 */
package com.ralsara.doctoreach.net.response;

public class VisitConfirmResponse extends BaseResponse {
    public Data data;

    public class Data {
        public String status;
    }
}
