/*
 * Response for adding a visit; its data carries only a key string.
 */
package com.ralsara.doctoreach.net.response;

public class AddVisitResponse extends BaseResponse {
    public Data data;

    public class Data {
        public String key;
    }
}
