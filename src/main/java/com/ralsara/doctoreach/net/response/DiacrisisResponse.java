/*
 * Response that wraps a list of Diacrisis models in data, next to the inherited code and msg.
 */
package com.ralsara.doctoreach.net.response;

import com.ralsara.doctoreach.models.Diacrisis;

import java.util.ArrayList;

public class DiacrisisResponse extends BaseResponse {
    public Data data;

    public class Data {
        public ArrayList<Diacrisis> diacrisis;
    }
}
