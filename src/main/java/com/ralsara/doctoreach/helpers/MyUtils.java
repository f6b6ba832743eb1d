package com.ralsara.doctoreach.helpers;

import android.content.Context;
import android.net.Uri;

import com.ralsara.doctoreach.config.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyUtils {

    /**
     * A new file name in the media folder of the type, which is created here: IMG_*.jpg for
     * Config.MEDIA_TYPE_IMAGE, otherwise rec_*.mp4 for the recorder's MPEG-4 audio. The file
     * itself is not created.
     */
    public static File getOutputMediaFile(Context context, int mediaType) {
        boolean isImage = mediaType == Config.MEDIA_TYPE_IMAGE;
        File folder = FileManager.getMediaRootFile(context,
                isImage ? Config.IMAGE_DIRECTORY_NAME : Config.AUDIO_DIRECTORY_NAME);
        folder.mkdirs();
        String prefix = (isImage ? "IMG_" : "rec_")
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String suffix = isImage ? ".jpg" : ".mp4";
        File file = new File(folder, prefix + suffix);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, prefix + "_" + i + suffix);
        }
        return file;
    }

    public static Uri getOutputMediaFileUri(Context context, int mediaType) {
        return Uri.fromFile(getOutputMediaFile(context, mediaType));
    }
}
