/*
 * Sugar ORM department record that owns specialists through their pid field. save writes the
 * department and then each listed specialist with pid set to _id. getSpecialistsString reloads the
 * specialists from SQLite by that pid when the list is null.
 */
package com.ralsara.doctoreach.models;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//科室
public class DepartmentEntity extends SugarRecord implements Serializable {
    public String _id;//唯一id
    public String name;//科室名字
    public List<SpecialistEntity> specialists;

    //专科名字列表
    public ArrayList<String> getSpecialistsString() {
        ArrayList<String> specialist = new ArrayList<>();
        // A department loaded from the database has no list yet, so its specialists are fetched by
        // pid before the names are built.
        if(specialists == null)
            getSpecialistFromSQLite();
        for (SpecialistEntity item : specialists)
            specialist.add("" + item.name);
        return specialist;
    }
    //获取专科(多对一)
    public void getSpecialistFromSQLite() {
        specialists = SpecialistEntity.find(SpecialistEntity.class, "pid = ?", _id);
    }

    @Override
    public long save() {
        long id = super.save();
        saveSpecialist();
        return id;
    }
    //先保存Department再保存Specialist
    private void saveSpecialist() {
        if (specialists != null) {
            for (SpecialistEntity item:specialists) {
                item.pid = _id;//关联科室
                item.save();
            }
        }
    }

    @Override
    public String toString() {
        return "DepartmentEntity{" +
                "_id='" + _id + '\'' +
                ", name='" + name + '\'' +
                ", jsonArray=" + specialists +
                '}';
    }
}
