package cn.finalteam.okhttpfinal.dm;

/**
 * Stand-in for OkHttpFinal's download listener (the library is not served here); subclasses
 * override the events they need.
 */
public abstract class DownloadListener {
    public void onProgress(DownloadInfo downloadInfo) {
    }

    public void onError(DownloadInfo downloadInfo) {
    }

    public void onFinish(DownloadInfo downloadInfo) {
    }
}
