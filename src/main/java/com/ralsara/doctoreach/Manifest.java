package com.ralsara.doctoreach;

public final class Manifest {
    public static final class permission {
        /**
         * Permission string built on this package name for JPush messages.
         */
        public static final String JPUSH_MESSAGE = "com.ralsara.doctoreach.permission.JPUSH_MESSAGE";
    }
}
