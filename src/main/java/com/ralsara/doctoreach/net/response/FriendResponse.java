/*
 * Response whose data holds the list of Friend models returned by the server.
 */
package com.ralsara.doctoreach.net.response;

import com.ralsara.doctoreach.models.Friend;

import java.util.ArrayList;

public class FriendResponse extends BaseResponse {
    public Data data;

    public class Data {
        public ArrayList<Friend> friends;
    }
}
