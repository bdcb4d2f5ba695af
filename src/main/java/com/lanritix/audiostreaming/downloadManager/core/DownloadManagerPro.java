package com.lanritix.audiostreaming.downloadManager.core;

import android.content.Context;
import android.os.Handler;

import com.lanritix.audiostreaming.downloadManager.database.elements.Task;
import com.lanritix.audiostreaming.downloadManager.report.ReportStructure;
import com.lanritix.audiostreaming.downloadManager.report.exceptions.QueueDownloadInProgressException;
import com.lanritix.audiostreaming.downloadManager.report.listener.DownloadManagerListener;
import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP, each task on its own thread and in one chunk, into
 * "<external files dir>/<folder>/<saveName>.mp3". A paused or failed task keeps its partial file
 * and startDownload continues it with a Range request. Tasks are kept in memory; listener
 * callbacks are posted to the main looper.
 */
public class DownloadManagerPro {

    private static final String PREFIX = "[DownloadManagerPro]";
    private static final int TIMEOUT_MS = 30000;
    private static final int BUFFER_SIZE = 16 * 1024;

    private final Handler handler;
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger lastTaskId = new AtomicInteger();
    private File folder;
    private DownloadManagerListener listener;
    private boolean queueRunning;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    public DownloadManagerPro(Context context) {
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * maxChunks is accepted; every download runs in one chunk.
     */
    public void init(String folder, int maxChunks, DownloadManagerListener listener, Context context) {
        this.folder = new File(context.getExternalFilesDir(null), folder);
        this.listener = listener;
    }

    /**
     * Starts the tasks added but never started, priority ones first, at most downloadTaskPerTime
     * of them. maxChunks is accepted as in init.
     */
    public synchronized void startQueueDownload(int downloadTaskPerTime, int maxChunks) throws QueueDownloadInProgressException {
        if (queueRunning) {
            throw new QueueDownloadInProgressException();
        }
        queueRunning = true;
        List<Task> waiting = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.state == Task.INIT) waiting.add(task);
        }
        waiting.sort((a, b) -> Boolean.compare(b.priority, a.priority));
        for (int i = 0; i < Math.min(downloadTaskPerTime, waiting.size()); i++) {
            try {
                startDownload(waiting.get(i).id);
            } catch (IOException e) {
                log.e(PREFIX, "Error starting queued task " + waiting.get(i).id, e);
            }
        }
    }

    /**
     * With overwrite a file left under saveName is deleted, so the download starts from the first
     * byte; without it the download continues that file.
     */
    public Task addTask(String saveName, String url, boolean overwrite, boolean priority) {
        if (overwrite) {
            getFile(saveName).delete();
        }
        Task task = new Task(lastTaskId.incrementAndGet(), saveName, url, priority);
        tasks.put(task.id, task);
        return task;
    }

    /**
     * Starts or resumes the task on a new thread; does nothing while it downloads or once it is
     * complete.
     */
    public void startDownload(int taskId) throws IOException {
        Task task = tasks.get(taskId);
        if (task == null) {
            throw new IOException("No download task " + taskId);
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        synchronized (task) {
            if (task.state == Task.DOWNLOADING || task.state == Task.END) return;
            task.state = Task.DOWNLOADING;
            task.worker = new Thread(() -> download(task));
            task.worker.start();
        }
    }

    public void pauseDownload(int taskId) {
        Task task = tasks.get(taskId);
        if (task == null) return;
        synchronized (task) {
            if (task.state != Task.DOWNLOADING) return;
            task.state = Task.PAUSED;
            task.worker = null;
        }
        handler.post(() -> listener.OnDownloadPaused(taskId));
    }

    /**
     * Stops and forgets the task of index. With deleteFile its file is deleted too; for an index
     * this manager does not know (such as one from before a restart) that is the file of the
     * DTO's download id. True when a task or a file was removed.
     */
    public boolean delete(String index, boolean deleteFile, DownloadDTO downloadDTO) {
        Task task = tasks.remove(Integer.valueOf(index));
        boolean deleted = task != null;
        if (task != null) {
            synchronized (task) {
                task.worker = null;
            }
        }
        if (deleteFile) {
            File file = getFile(task != null ? task.saveName : downloadDTO.getDownloadId());
            deleted = file.delete() || deleted;
        }
        return deleted;
    }

    /**
     * Null for a task this manager does not know.
     */
    public ReportStructure singleDownloadStatus(int taskId) {
        Task task = tasks.get(taskId);
        return task == null ? null : new ReportStructure(task.state);
    }

    private File getFile(String saveName) {
        return new File(folder, saveName + ".mp3");
    }

    /**
     * Runs on the task's worker thread. It writes only while it is the task's worker, so a pause,
     * a resume or a delete stops it before its next write.
     */
    private void download(Task task) {
        Thread me = Thread.currentThread();
        File file = getFile(task.saveName);
        HttpURLConnection connection = null;
        try {
            long done = file.length();
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file, whatever was asked.
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + task.url);
            }
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : done + length;
            handler.post(() -> listener.OnDownloadStarted(task.id));
            FileOutputStream out;
            synchronized (task) {
                if (task.worker != me) return;
                out = new FileOutputStream(file, done > 0);
            }
            try (FileOutputStream o = out; InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    synchronized (task) {
                        if (task.worker != me) return;
                        o.write(buffer, 0, read);
                    }
                    done += read;
                    double percent = total > 0 ? done * 100.0 / total : 0;
                    // Reported when the whole percent changes, and only if the length is known.
                    if (total > 0 && (long) percent != lastPercent) {
                        lastPercent = (long) percent;
                        long downloaded = done;
                        handler.post(() -> listener.onDownloadProcess(task.id, percent, downloaded));
                    }
                }
            }
            if (total >= 0 && done < total) {
                throw new IOException("Stream ended at " + done + " of " + total + " bytes");
            }
            synchronized (task) {
                if (task.worker != me) return;
                task.state = Task.END;
                task.worker = null;
            }
            handler.post(() -> {
                listener.OnDownloadFinished(task.id);
                listener.OnDownloadCompleted(task.id);
            });
        } catch (IOException e) {
            log.e(PREFIX, "Download of task " + task.id + " failed", e);
            synchronized (task) {
                if (task.worker != me) return;
                task.state = Task.FAILED;
                task.worker = null;
            }
            handler.post(() -> listener.connectionLost(task.id));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
