/*
 * Serializable consultation visit linking a patient, a base doctor and an upper doctor with data
 * items, a diagnosis code and name, a payment amount, and separate base and upper feedback texts
 * and timestamps. Most string fields default to empty so they stay non-null unless overwritten.
 */
package com.ralsara.doctoreach.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Visit implements Serializable {

    private static final String TAG = Visit.class.getSimpleName();

    public User patientId;
    public String _id = "";
    public String status = "";
    public String createdAt = "";

    public String baseFeedback = "";
    public String baseFeedbackAt = "";//基础医生会诊反馈日期
    public ArrayList<Integer> baseFeedbackData;
    public String baseSiacrisisCode;//诊断code
    public String baseSiacrisisName;//诊断名字
    public double payAmount;//支付
    public String upperFeedback = "";
    public String upperFeedbackAt = "";
    public ArrayList<VisitDataItem> data;
    public User basedoctorId;
    public User upperdoctorId;
    public int __v;

    /**
     * Only the id, patient, status, feedback timestamps, data items and creation time are printed;
     * feedback texts, diagnosis, payment and both doctors are left out.
     */
    @Override
    public String toString() {
        return "Visit{" +
                "_id='" + _id + '\'' +
                ", patientId=" + patientId +
                ", status='" + status + '\'' +
                ", baseFeedbackAt='" + baseFeedbackAt + '\'' +
                ", data=" + data +
                ", upperFeedbackAt='" + upperFeedbackAt + '\'' +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }
}
