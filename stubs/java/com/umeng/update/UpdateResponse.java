package com.umeng.update;

import java.io.Serializable;

/**
 * Stand-in for the Umeng update SDK's update description (the SDK is not served here).
 */
public class UpdateResponse implements Serializable {
    public String version;
}
