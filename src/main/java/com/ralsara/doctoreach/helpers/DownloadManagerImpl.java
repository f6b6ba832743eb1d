package com.ralsara.doctoreach.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.finalteam.okhttpfinal.dm.DownloadInfo;
import cn.finalteam.okhttpfinal.dm.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Download tasks by URL. Each task fetches its URL on its own thread into
 * FileManager.getFileByKey(context, url) and reports to all of its listeners on the main thread.
 * A task's DownloadInfo is changed on the main thread only, together with the callbacks.
 */
public class DownloadManagerImpl {
    private static final String TAG = "DownloadManagerImpl";

    private static final int STATE_RUNNING = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_FINISHED = 3;

    private static final int PROGRESS_INTERVAL = 500;

    private static DownloadManagerImpl instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();

    private static class Task {
        final DownloadInfo info = new DownloadInfo();
        final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
    }

    private DownloadManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * One manager per application; a new application gets a new one.
     */
    public static synchronized DownloadManagerImpl getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext)
            instance = new DownloadManagerImpl(appContext);
        return instance;
    }

    public boolean hasTask(String url) {
        return tasks.containsKey(url);
    }

    public void addTask(String url, DownloadListener listener) {
        Task task = new Task();
        task.info.setUrl(url);
        task.info.setTargetPath(FileManager.getFileByKey(context, url).getAbsolutePath());
        tasks.put(url, task);
        addTaskListener(url, listener);
        start(task);
    }

    public void addTaskListener(String url, DownloadListener listener) {
        Task task = tasks.get(url);
        if (task != null && listener != null && !task.listeners.contains(listener))
            task.listeners.add(listener);
    }

    public DownloadInfo getDownloadByUrl(String url) {
        Task task = tasks.get(url);
        return task == null ? null : task.info;
    }

    /**
     * Downloads a failed or finished task again; a running one is left alone.
     */
    public void restartTask(String url) {
        Task task = tasks.get(url);
        if (task != null && task.info.getState() != STATE_RUNNING)
            start(task);
    }

    /**
     * Forgets the task and deletes its file. A running download of it stops without callbacks.
     */
    public void deleteTask(String url) {
        Task task = tasks.remove(url);
        if (task != null)
            new File(task.info.getTargetPath()).delete();
    }

    private void start(final Task task) {
        task.info.setState(STATE_RUNNING);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Writes to a temporary file first, so the target file exists only once it is complete.
     */
    private void download(Task task) {
        String url = task.info.getUrl();
        File target = new File(task.info.getTargetPath());
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("http code " + code);
            in = connection.getInputStream();
            target.getParentFile().mkdirs();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            long lastProgress = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (tasks.get(url) != task) {
                    out.close();
                    tmp.delete();
                    return;
                }
                out.write(buffer, 0, count);
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    post(task, STATE_RUNNING);
                }
            }
            out.close();
            if (!tmp.renameTo(target))
                throw new IOException("cannot write " + target.getAbsolutePath());
            LogUtil.d(TAG, "downloaded " + url + " to " + target.getAbsolutePath());
            post(task, STATE_FINISHED);
        } catch (Exception e) {
            LogUtil.e(TAG, "download failed: " + url + ", " + e);
            tmp.delete();
            post(task, STATE_FAILED);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    private void post(final Task task, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tasks.get(task.info.getUrl()) != task)
                    return;
                task.info.setState(state);
                for (DownloadListener listener : task.listeners) {
                    if (state == STATE_FINISHED)
                        listener.onFinish(task.info);
                    else if (state == STATE_FAILED)
                        listener.onError(task.info);
                    else
                        listener.onProgress(task.info);
                }
            }
        });
    }
}
