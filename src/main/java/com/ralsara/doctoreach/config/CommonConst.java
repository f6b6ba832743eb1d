/*
 * Groups the app's fixed codes as enums that each wrap one string or int and return it through a
 * getter: user types, user titles, consultation types, progress codes, and visit, friend and deal
 * statuses. STATUS_VISIT, STATUS_FRIEND and STATUS_DEAL also return that value from toString, so
 * string concatenation yields the stored code rather than the constant name.
 */
package com.ralsara.doctoreach.config;

public class CommonConst {
    private CommonConst() {}

    /**
     * These display strings are compared with the user's stored type, as the consult adapter does
     * with UPPERDOCTOR to pick the role.
     */
    public static enum USER_TYPE {
        PATIENT("患者"),
        AMBASSADOR("健康大使"),
        BASEDOCTOR("基层医生"),
        UPPERDOCTOR("上级医生");

        private String userType;

        public String getUserType() {
            return this.userType;
        }

        private USER_TYPE(String type) {
            this.userType = type;
        }
    }

    public static enum USER_TITLE {
        PATIENT("patient"),
        BASEDOCTOR("basedoctor"),
        UPPERDOCTOR("upperdoctor");

        private String userTitle;

        public String  getUserTitle() {
            return this.userTitle;
        }
        private USER_TITLE(String type) {
            this.userTitle = type;
        }
    }

    public static enum CONSULT_TYPE {
        TEXT("text"),
        AUDIO("audio"),
        IMG("image"),
        BOX("box");

        private String type;

        public String getType() {
            return this.type;
        }

        private CONSULT_TYPE(String type) {
            this.type = type;
        }
    }

    /**
     * Integer codes 2000 to 2002.
     */
    public static enum STATUS_PROGRESS {
        DOING(2000),
        DONE(2001),
        FAIL(2002);

        private int data;

        public int getData() {
            return this.data;
        }

        private STATUS_PROGRESS(int data) {
            this.data = data;
        }

    }

    public static enum STATUS_VISIT {
        CREATED("visitCreated"),
        CONFIRMED("visitConfirmed"),
        PROCESSED("visitProcessed"),
        COMMITTED("visitCommitted"),
        UPPERACCEPTED("upperAccepted"),
        UPPERPROCESSED("upperProcessed"),
        UPPERFEEDBACKED("upperFeedbacked"),
        BASEPROCESSED("baseProcessed"),
        BASEFEEDBACKED("baseFeedbacked"),
        UPPERRETREATED("upperRetreated"),
        /**
         * DELETE carries "deleted", the same string as STATUS_FRIEND.DELETED.
         */
        DELETE("deleted");

        private String status;

        public String getStatus() {
            return this.status;
        }

        private STATUS_VISIT(String status) {
            this.status = status;
        }

        /**
         * For example, CREATED prints as "visitCreated", not "CREATED".
         */
        @Override
        public String toString() {
            return this.status;
        }
    }

    public static enum STATUS_FRIEND {

        REQUESTED("requested"),
        ACCEPTED("accepted"),
        REJECTED("rejected"),
        DELETED("deleted");

        private String status;
        private String status_show = "";

        private STATUS_FRIEND(String status) {
            this.status = status;
        }

        public String getStatus() {
            return this.status;
        }

        @Override
        public String toString() {
            return this.status;
        }
    }

    /**
     * These values are the group keys that the consult adapter matches, ignoring case, to choose
     * its header labels, so changing one changes which header text a group gets.
     */
    public static enum STATUS_DEAL {
        NEW("creating"),
        HANDLE("waitting"),
        HANDLING("handling"),
        HANDLED("handled"),
        HANDLEBACK("retreated"),
        FEEDBACKED("feedbacked");

        private String status;
        private String status_show = "";

        private STATUS_DEAL(String status) {
            this.status = status;
        }

        public String getStatus() {
            return this.status;
        }

        @Override
        public String toString() {
            return this.status;
        }
    }
}
