package com.lanritix.audiostreaming.downloadManager.report.listener;

/**
 * Download events of DownloadManagerPro, delivered on the main looper.
 */
public interface DownloadManagerListener {

    void OnDownloadStarted(long taskId);

    void OnDownloadPaused(long taskId);

    /**
     * percent is of the whole file, downloadedLength the bytes in the file so far.
     */
    void onDownloadProcess(long taskId, double percent, long downloadedLength);

    /**
     * All bytes are fetched.
     */
    void OnDownloadFinished(long taskId);

    /**
     * Never sent: every download runs in one chunk, so there is nothing to rebuild.
     */
    void OnDownloadRebuildStart(long taskId);

    /**
     * Never sent, as OnDownloadRebuildStart.
     */
    void OnDownloadRebuildFinished(long taskId);

    /**
     * Sent after OnDownloadFinished, when the file is complete in its place.
     */
    void OnDownloadCompleted(long taskId);

    /**
     * The transfer failed (network error, HTTP error status, stream cut short); the partial file
     * stays and startDownload resumes from it.
     */
    void connectionLost(long taskId);
}
