/*
 * Response for one friend-request record: its ids, sender, receiver, status and creation time,
 * mostly as strings.
 */
package com.ralsara.doctoreach.net.response;

/**
 * 我方向对方发送后，获取对方的返回信息
 */
public class FriendStatusResponse extends BaseResponse {
    public Data data;
    public class Data{
        public int __v;
        public String _id;
        public String from;
        public String to;
        public String status;
        public String createdAt;
    }

}
