/*
 * Sugar ORM record that stores a string _id, a name and a code in its own SQLite table.
 */
package com.ralsara.doctoreach.models;

import com.orm.SugarRecord;

import java.io.Serializable;

public class Diacrisis extends SugarRecord implements Serializable {
    public String _id;
    public String name;
    public String code;

}
