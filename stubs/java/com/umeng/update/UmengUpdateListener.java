package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's result listener (the SDK is not served here).
 * updateStatus 0 means a new version is available.
 */
public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
