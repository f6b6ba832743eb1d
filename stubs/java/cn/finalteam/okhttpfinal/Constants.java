package cn.finalteam.okhttpfinal;

import java.io.File;

/**
 * Stand-in for OkHttpFinal's constants (the library is not served here): the download folder
 * appended to the cache directory.
 */
public class Constants {
    public static final String DM_TARGET_FOLDER = File.separator + "download" + File.separator;
}
