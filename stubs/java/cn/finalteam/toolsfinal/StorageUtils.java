package cn.finalteam.toolsfinal;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for ToolsFinal's storage helpers (the library is not served here).
 */
public class StorageUtils {

    /**
     * The app's external cache directory, or its internal one when no external storage is
     * available.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
