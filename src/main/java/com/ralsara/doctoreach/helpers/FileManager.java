/*
 * Provides static file helpers for an Android app: clearing the app's external storage, saving and
 * shrinking bitmaps, and fetching remote files and images. Files and images go through a two-level
 * lookup: use a local copy if one exists, download directly if the key is an http URL, and
 * otherwise ask the doctor API to turn the key into a URL, passing the session token from
 * SessionManager. Downloads go through DownloadManagerImpl into the cache folder that getFileByKey
 * names. Images use the shared ImageLoader, which initImageLoader sets up once with a custom
 * disk-cache naming rule.
 */
package com.ralsara.doctoreach.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import cn.finalteam.okhttpfinal.Constants;
import cn.finalteam.okhttpfinal.dm.DownloadInfo;
import cn.finalteam.okhttpfinal.dm.DownloadListener;
import cn.finalteam.toolsfinal.FileUtils;
import cn.finalteam.toolsfinal.StorageUtils;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.net.ApiManager;
import com.ralsara.doctoreach.net.response.QiniuTokenResponse;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FileManager {
    private FileManager() {
    }

    public static boolean clearCache(Context context) {

        // Takes the parent of the external files directory, so the whole app folder on external
        // storage is removed, not only the files subfolder.
        File fileCache = new File(context.getExternalFilesDir("").getParent(), "");
        LogUtil.e(",,,,ff", "<filepath:" + fileCache.getAbsolutePath() + ",,,");
        return deleteDir(fileCache);
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false. A null
     * argument returns false, and a plain file is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        boolean success = false;
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } else
            return success;

    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = "";
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * save bitmap
     */
    public static File saveBitmap(String sdCardDir, Bitmap bm) {

        // Any existing file at the path is removed first, so the bitmap always goes into a freshly
        // created file.
        File f = new File(sdCardDir);
        if (f.exists()) {
            f.delete();
        }
        LogUtil.e("FileManger", "path:" + f.exists() + ",path:" + f.getAbsolutePath());
        FileOutputStream out = null;
        try {
            f.createNewFile();
            out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            LogUtil.i("FileManager", "已经保存");

        } catch (FileNotFoundException e) {
            // A null return tells the caller the save failed, whichever of the two exceptions was
            // thrown.
            f = null;
            e.printStackTrace();
        } catch (IOException e) {
            f = null;
            e.printStackTrace();
            try {
                if (out != null)
                    out.close();
            } catch (IOException closeException) {
            }
        }
        return f;
    }

    public static Bitmap compressImage(Context context, String srcPath) {

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // The first decode reads only the dimensions into opts, so no pixel memory is allocated
        // before the sample size is known.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);

        opts.inJustDecodeBounds = false;
        int w = opts.outWidth;
        int h = opts.outHeight;
        int size = 0;
        if (w <= screenWidth && h <= screenHeight) {
            size = 1;
        } else {
            // The longer side sets the scale, which is rounded up to a power of two. For example,
            // a 4000x3000 image on a 1080-wide screen gives 4000/1080 ≈ 3.70, log2 ≈ 1.89, ceil 2,
            // so size 4 and a decode of about 1000x750.
            double scale = w >= h ? (double) w / screenWidth : (double) h / screenHeight;
            double log = Math.log(scale) / Math.log(2);
            double logCeil = Math.ceil(log);
            size = (int) Math.pow(2, logCeil);
        }

        opts.inSampleSize = size;
        bitmap = BitmapFactory.decodeFile(srcPath, opts);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        LogUtil.e("FileManager", ">>>>>>>>>>>before length:" + baos.toByteArray().length / 1024);
        // Keeps re-encoding until the JPEG is at most 1000 KB. The first pass repeats quality 100,
        // and each pass lowers quality by 10 only after encoding, so the logged value is 10 below
        // the one just used.
        while (baos.toByteArray().length / 1024 > 1000) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
            LogUtil.e("FileManager", "<<<<<<<<op:" + quality);
        }
        LogUtil.e("FileManager", ">>>>>>>>>>>afterrrr length:" + baos.toByteArray().length / 1024);


        //write  baos to  file

        FileOutputStream fileOutputStream = null;
        File fileSrc = new File(srcPath);
        // The temporary file sits beside the source, so the rename below stays within one
        // directory.
        File fileOut = new File(fileSrc.getParent(), "tmp.jpg");

        try {
            fileOutputStream = new FileOutputStream(fileOut);
            baos.writeTo(fileOutputStream);
        } catch (Exception e) {
            // A copy that could not be written in full leaves the original image as it is.
            return bitmap;
        } finally {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
            }
            try {
                baos.flush();
                baos.close();
            } catch (Exception e) {
            }
        }
        //replace the original image with the compressed tmp file
        fileSrc.delete();


        // The source path ends up holding JPEG bytes whatever its extension. The returned bitmap
        // is the sampled decode, not the recompressed bytes.
        fileOut.renameTo(fileSrc);

        return bitmap;
    }

    /**
     * A null key gives an empty-path File that reports not existing. Otherwise the file sits in
     * the download folder under the cache directory, and that folder is created if missing.
     */
    public static File getFileByKey(Context context, String filekey) {
        File file;
        if (filekey == null) {
            file = new File("");
        } else {
            String targetLocalPath = StorageUtils.getCacheDirectory(context).getAbsolutePath() + Constants.DM_TARGET_FOLDER;
            File f = new File(targetLocalPath);
            if (!f.exists()) {
                FileUtils.makeFolders(targetLocalPath);
            }
            file = new File(targetLocalPath, FileUtils.getFileName(filekey));
        }
        return file;
    }

    /**
     * A blank type returns the external files root. Other types name a subfolder there, which is
     * not created.
     */
    public static File getMediaRootFile(Context ctx, String file_type) {
        if (file_type == null || file_type.trim().length() == 0) {
            return ctx.getExternalFilesDir("");
        }

        return new File(ctx.getExternalFilesDir(null), file_type);

    }

    public static boolean isExistsFileByAbs(String absFilePath) {
        boolean r = false;
        if (absFilePath == null) {
            r = false;
        } else {
            File file = new File(absFilePath);
            r = file.exists();
        }
        return r;
    }

    public static boolean isExistsDownload(Context context, String requestKey) {
        return getFileByKey(context, requestKey).exists();
    }

    public static boolean isExistsImage(String requestKey) {
        // The disk cache belongs to the loader's configuration, so initImageLoader must have run
        // first.
        return ImageLoader.getInstance().getDiskCache().get(requestKey).exists();
    }

    public static boolean checkFileSize0(String absPath) {
        File file = new File(absPath);
        // File.length() is also 0 when the file does not exist, so a missing path counts as empty
        // too.
        return file.length() == 0;
    }

    /**
     * A blank key returns without calling the listener. A local hit calls onFinish at once on the
     * calling thread, with the key as URL and the local path as target.
     */
    public static void load(final Context context, final String requestKey, final DownloadListener downloadListener) {
        if (requestKey != null && requestKey.trim().length() != 0) {
            File fileLocal = getFileByKey(context, requestKey);
            if (fileLocal.exists()) {
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setUrl(requestKey);
                downloadInfo.setTargetPath(fileLocal.getAbsolutePath());
                downloadListener.onFinish(downloadInfo);
            } else {
                if (requestKey.startsWith("http")) {
                    FileManager.download(context, requestKey, downloadListener);
                } else {
                    // Keys that are not URLs are resolved by the server, and the session token is
                    // sent with the request.
                    ApiManager.getDoctorApi().getQiniuDownload(SessionManager.getInstance(context).getToken(), requestKey, new Callback<QiniuTokenResponse>() {
                        @Override
                        public void success(QiniuTokenResponse res, Response response) {
                            LogUtil.e("aaaa", ",requestQiniuToken, msg:" + res.msg);
                            if (res.code == 0) {
                                FileManager.download(context, res.data.url, downloadListener);
                            } else {
                                if (downloadListener != null) {
                                    DownloadInfo downloadInfo = new DownloadInfo();
                                    // State 2 marks the error. download treats the same value as a
                                    // task to restart.
                                    downloadInfo.setState(2);
                                    downloadListener.onError(downloadInfo);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (downloadListener != null) {
                                DownloadInfo downloadInfo = new DownloadInfo();
                                downloadInfo.setState(2);
                                downloadListener.onError(downloadInfo);
                            }
                        }
                    });
                }

            }
        }
    }

    public static void download(Context context, String url, DownloadListener downloadListener) {
        // An existing task for this URL gets the new listener added instead of a second task. Any
        // state other than 2 or 3 only attaches the listener.
        if (DownloadManagerImpl.getInstance(context).hasTask(url)) {
            DownloadManagerImpl.getInstance(context).addTaskListener(url, downloadListener);
            int state = DownloadManagerImpl.getInstance(context).getDownloadByUrl(url).getState();
            if (2 == state) {
                DownloadManagerImpl.getInstance(context).restartTask(url);
            } else if (3 == state) {//task is recorded as finished, but the file may be missing
                // The existence check uses getFileByKey on the URL, so it looks for the URL's file
                // name in the download folder.
                if (!isExistsDownload(context, url)) {
                    try {
                        // The stale record is deleted before re-adding, because adding alongside
                        // an existing task for the same URL is avoided everywhere else here.
                        DownloadManagerImpl.getInstance(context).deleteTask(url);
                        DownloadManagerImpl.getInstance(context).addTask(url, downloadListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            DownloadManagerImpl.getInstance(context).addTask(url, downloadListener);

        }
    }

    public static void initImageLoader(Context context) {

        if (!ImageLoader.getInstance().isInited()) {

            // Cache names drop the query string and, when present, the fixed media host prefix,
            // then hash the rest. So the prefix plus a/b.jpg?t=1 and the prefix plus a/b.jpg?t=2
            // share the hash of a/b.jpg, and a bare key a/b.jpg maps to the same name.
            FileNameGenerator fileNameGenerator = new FileNameGenerator() {
                @Override
                public String generate(String imageUri) {
                    int indexParam = imageUri.indexOf("?");
                    int indexHttp = imageUri.indexOf("http://media.example/");
                    indexParam = (indexParam < 0) ? imageUri.length() : indexParam;
                    indexHttp = (indexHttp < 0) ? 0 : "http://media.example/".length();
                    return String.valueOf(imageUri.substring(indexHttp, indexParam).hashCode());

                }
            };


            Drawable drawable_loading = context.getResources().getDrawable(R.drawable.loading);
            DisplayImageOptions defaultOptions =
                    new DisplayImageOptions.Builder()
                            .cacheOnDisk(true)
                            .cacheInMemory(true)
                            .showImageOnLoading(drawable_loading)
                            .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    context.getApplicationContext())
                    .diskCacheFileNameGenerator(fileNameGenerator)
                    .defaultDisplayImageOptions(defaultOptions)

                    .build();
            // Runs only when the loader is not yet initialised, so repeated calls keep the first
            // configuration.
            ImageLoader.getInstance().init(config);
        }
    }

    public static void downloadImg(final Context context, final String requestKey, final ImageView imageView) {
        downloadImg(context, requestKey, imageView, null);
    }

    public static void downloadImg(final Context context, final String requestKey, final ImageView imageView, final ImageLoadingListener imageLoadingListener) {
        if (requestKey != null && requestKey.trim().length() != 0) {
            initImageLoader(context);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Thanks to the naming rule, a bare key can find an image cached earlier from its
            // resolved URL.
            File fileLocal = imageLoader.getDiskCache().get(requestKey);
            File fileByAbso = new File(requestKey);
            // An existing absolute path wins and is shown through the file scheme. A cached or
            // http key is passed as is, and anything else is resolved through the API first.
            if (fileByAbso.exists()) {
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(requestKey), imageView, imageLoadingListener);
            } else if (requestKey.startsWith("http") || fileLocal.exists()) {
                ImageLoader.getInstance().displayImage(requestKey, imageView, imageLoadingListener);
            } else {
                ApiManager.getDoctorApi().getQiniuDownload(SessionManager.getInstance(context).getToken(), requestKey, new Callback<QiniuTokenResponse>() {
                    @Override
                    public void success(QiniuTokenResponse res, Response response) {
                        LogUtil.e("aaaa", ",requestQiniuToken, msg:" + res.msg + ",img url:" + res.data.url);

                        if (res.code == 0) {

                            ImageLoader.getInstance().displayImage(res.data.url, imageView, imageLoadingListener);
                        } else {
                            if (imageLoadingListener != null) {
                                // API failures reach the listener as NETWORK_DENIED, with the
                                // response code or -1 in the message.
                                FailReason failReason = new FailReason(FailReason.FailType.NETWORK_DENIED, new Throwable("err:" + res.code));
                                imageLoadingListener.onLoadingFailed(requestKey, imageView, failReason);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (imageLoadingListener != null) {
                            FailReason failReason = new FailReason(FailReason.FailType.NETWORK_DENIED, new Throwable("err:-1"));
                            imageLoadingListener.onLoadingFailed(requestKey, imageView, failReason);
                        }
                    }
                });
            }
        }
    }

    public static File getImageLoaderFileFromUrl(String imageUrl) {
        return ImageLoader.getInstance().getDiskCache().get(imageUrl);
    }

}
