package com.lanritix.audiostreaming.downloadManager.database.elements;

/**
 * One download: the file "<folder>/<saveName>.mp3" fetched from url. DownloadManagerPro keeps its
 * tasks in memory, so they last as long as the manager; the files stay.
 */
public class Task {
    public static final int INIT = 0;
    public static final int DOWNLOADING = 1;
    public static final int PAUSED = 2;
    public static final int FAILED = 3;
    /**
     * The file is complete. 5 is the value the callers read as complete.
     */
    public static final int END = 5;

    public final int id;
    public final String saveName;
    public final String url;
    public final boolean priority;
    public volatile int state = INIT;
    /**
     * The only thread that may still write the file; null when none may. Guarded by the task.
     */
    public Thread worker;

    public Task(int id, String saveName, String url, boolean priority) {
        this.id = id;
        this.saveName = saveName;
        this.url = url;
        this.priority = priority;
    }
}
