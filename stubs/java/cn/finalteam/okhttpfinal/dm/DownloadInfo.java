package cn.finalteam.okhttpfinal.dm;

/**
 * Stand-in for OkHttpFinal's download record (the library is not served here): the URL, the
 * local target path and the task state.
 */
public class DownloadInfo {
    private String url;
    private String targetPath;
    private int state;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
