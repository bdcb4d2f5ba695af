/*
 * Checks that the cache-cleaning worker, run once on the app's external Downloads directory,
 * deletes only track files older than three hours. It leaves younger tracks and other names alone,
 * even when they are old.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class CleanCacheWorkTest {

    @Test
    public void deletesOnlyTrackFilesOlderThanThreeHours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir("Downloads");
        long hour = 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        String[] names = {"track-1-abcde.mp4", "track-2-abcde.crypt.mp4", "user-track-3-.crypt.mp4", "ep3.mp3"};
        // Ages pair with names by index. The 2-hour track is too young. The 4-hour user-track and
        // ep3.mp3 files are old but must survive by name. That leaves only track-1 to be deleted.
        long[] ages = {4 * hour, 2 * hour, 4 * hour, 4 * hour};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            file.createNewFile();
            file.setLastModified(now - ages[i]);
        }

        // A bare WorkerParameters with empty input data and its own single-thread executor is
        // enough to call doWork directly, without enqueuing through WorkManager.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new CleanCacheWork(context, parameters).doWork());

        // File.list returns names in no fixed order, so they are sorted before being compared with
        // the alphabetical expectation.
        String[] left = dir.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"ep3.mp3", "track-2-abcde.crypt.mp4", "user-track-3-.crypt.mp4"}, left);
    }
}
