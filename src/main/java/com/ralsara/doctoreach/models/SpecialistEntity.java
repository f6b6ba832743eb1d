/*
 * Sugar ORM specialty record. pid holds the owning department's _id and is assigned by
 * DepartmentEntity.save; until then it defaults to the empty string.
 */
package com.ralsara.doctoreach.models;

import com.orm.SugarRecord;

import java.io.Serializable;

//医生专科
public class SpecialistEntity extends SugarRecord implements Serializable {

    public String name;//专科名
    public String pid = "";//科室id

    @Override
    public String toString() {
        return "Specialist{" +
                "name=" + name +
                ",parentId=" + pid +
                '}';
    }
}
