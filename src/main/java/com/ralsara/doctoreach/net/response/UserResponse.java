/*
 * Response shared by user-related calls: data has slots for friend and user lists, a token and a
 * single user.
 */
package com.ralsara.doctoreach.net.response;

import com.ralsara.doctoreach.models.User;

import java.util.ArrayList;

public class UserResponse extends BaseResponse {
    public Data data;

    public class Data {
        public ArrayList<User> friends;
        public ArrayList<User> users;
        public String token;

        public User user;
    }
}
