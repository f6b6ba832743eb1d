/*
 * Response for the department query: the inherited code and msg, plus a DepartmentEntity list
 * under data.
 */
package com.ralsara.doctoreach.net.response;

import com.ralsara.doctoreach.models.DepartmentEntity;

import java.util.ArrayList;

/**
 * 获取科室返回信息
 */
public class DeparmentsResponse extends BaseResponse {
    public Data data;

    public class Data {
        public ArrayList<DepartmentEntity> departments;
    }
}
