package com.ralsara.doctoreach.models;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * A user as the server sends it (Gson) and as the session stores it (Sugar). _id is the server's
 * id, apart from the numeric row id that SugarRecord assigns.
 */
public class User extends SugarRecord implements Serializable {
    public String _id;
    public String email;
    public String sex;
    public String firstName;
    public String lastName;
    public String birthday;
    public String mobile;
    public String identity;
    public String head;
    public String qualification;
    public String country;
    public String province;
    public String city;
    public String userType;
    public String institutions;
    public String department;
    public String specialist;
    public String title;
    public String clinicCardNo;
    public String wechatOpenId;
    public String wechatSubscribeAt;
    public String specialtyIntroduction;
    public String selfIntroduction;
    public String avatar;
    public String password;
    public String nameLetter;
    public boolean confirmed;
    public boolean available;

    public String get_id() {
        return _id;
    }

    @Override
    public String toString() {
        return "User{" +
                "_id='" + _id + '\'' +
                ", firstName='" + firstName + '\'' +
                ", userType='" + userType + '\'' +
                '}';
    }
}
