/*
 * Serializable consultation message built from a type and content; file path, URL, status, time,
 * file name and user are set afterwards.
 */
package com.ralsara.doctoreach.models;

import java.io.Serializable;

public class ConsultEntity implements Serializable {

    public String content;
    public String type;
    public String filePath;
    public String url;
    public String status;
    public String time;
    public String filename;

    public User user;

    public ConsultEntity(String type, String content) {
        this.type = type;
        this.content = content;
    }

}
