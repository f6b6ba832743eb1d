package com.ralsara.doctoreach.models;

import java.io.Serializable;

/**
 * The server's friend record: a request from one user to another and its status.
 */
public class Friend implements Serializable {
    public String _id;
    public User from;
    public User to;
    public String status;
    public String createdAt;

    public String get_id() {
        return _id;
    }

    public User getFrom() {
        return from;
    }

    public User getTo() {
        return to;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
