/*
 * Response whose data holds exactly one Visit model.
 */
package com.ralsara.doctoreach.net.response;

import com.ralsara.doctoreach.models.Visit;

public class VisitSingleResponse extends BaseResponse {
    public Data data;

    public class Data {
        public Visit visit;
    }
}
