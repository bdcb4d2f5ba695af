package com.lanritix.audiostreaming.downloadManager.report.exceptions;

/**
 * Thrown by DownloadManagerPro.startQueueDownload when its queue already runs.
 */
public class QueueDownloadInProgressException extends Exception {
    public QueueDownloadInProgressException() {
        super("Queue download is already in progress");
    }
}
