/*
 * Plain serializable hospital record; it does not extend SugarRecord, so it has no database table.
 */
package com.ralsara.doctoreach.models;

import java.io.Serializable;

//医院信息, 不保存到数据库
public class HospitalsEntity implements Serializable {
    public String _id;//默认标识
    public String province;
    public String city;
    public String country;
    public String introduction;
    public String name;
}
