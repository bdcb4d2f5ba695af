/*
 * Background WorkManager job that clears the media cache: the constructor builds a
 * MediaLoaderService from the worker's context, and doWork calls cleanCache once. It reports
 * success when that call returns and failure when it throws, and WorkManager does not retry work
 * that returned failure.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

public class CleanCacheWork extends Worker {
    private final static String PREFIX = "CleanCacheWork";

    private MediaLoaderService mediaLoaderService;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    public CleanCacheWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.mediaLoaderService = new MediaLoaderService(context);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            log.d(PREFIX, "Cleaning Song Cache");
            mediaLoaderService.cleanCache();
            log.d(PREFIX, "Cache cleaned");
            return ListenableWorker.Result.success();
        } catch (Exception ex) {
            // Any exception, not only I/O errors, ends as failure, and it is logged through
            // android.util.Log rather than the shared logger.
            Log.e(PREFIX, "Error cleaning cache", ex);
            return ListenableWorker.Result.failure();
        }
    }
}
