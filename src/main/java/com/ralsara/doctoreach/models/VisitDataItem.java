package com.ralsara.doctoreach.models;

import java.io.Serializable;

/**
 * One consult item. type is a CommonConst.CONSULT_TYPE value, url the stored file's key (null
 * until the server has one) and sender the sender's _id.
 */
public class VisitDataItem implements Serializable {
    private String type;
    private String content;
    private String url;
    public String sender;

    public VisitDataItem(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "VisitDataItem{" +
                "type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", url='" + url + '\'' +
                ", sender='" + sender + '\'' +
                '}';
    }
}
