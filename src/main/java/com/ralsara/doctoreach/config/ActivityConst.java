/*
 * Holds the intent extra key and two enums whose lowercase strings are passed as that extra's
 * value, read through getData or getType.
 */
package com.ralsara.doctoreach.config;

public class ActivityConst {
    private ActivityConst() {}

    public static final String EXTRA_PARAM = "extra_param";


    public static enum EXTRA_USER {
        EDIT("edit"),
        DETAIL("detail"),
        OTHER("other");

        private String data;

        public String getData() {
            return data;
        }

        private EXTRA_USER(String data) {
            this.data = data;
        }

    }

    public static enum EXTRA_PARAMS {
        TEXT("text"),
        AUDIO("audio"),
        /**
         * Carries "img", while CommonConst.CONSULT_TYPE.IMG carries "image", so the two enums'
         * values are not interchangeable.
         */
        IMG("img"),
        BOX("box"),
        OTHER("other");

        private String type;

        public String getType() {
            return type;
        }

        private EXTRA_PARAMS(String type) {
            this.type = type;
        }
    }
}
