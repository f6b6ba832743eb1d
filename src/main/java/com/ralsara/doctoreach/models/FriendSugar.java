/*
 * Sugar ORM record for a friend entry with string _id, f, t, status, target and createdAt fields.
 */
package com.ralsara.doctoreach.models;

import com.orm.SugarRecord;

import java.io.Serializable;

public class FriendSugar extends SugarRecord implements Serializable {

    public String _id;
    public String f;
    public String t;
    public String status;
    public String target;
    public String createdAt;
}
