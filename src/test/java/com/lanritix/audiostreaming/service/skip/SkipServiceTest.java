/*
 * Checks SkipService's skip limits using a Room database and a PlaybackStateController whose
 * current playlist the service reads. Most calls run through off() on one background thread, while
 * play() picks the playlist and skipped() records one skip. The tests cover six skips closing a
 * playlist, 24 skips in the last day closing every playlist, the infinite-skips override, and
 * CleanSkipWork deleting rows older than a day.
 */
package com.lanritix.audiostreaming.service.skip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.persistance.dao.SkipDao;
import com.lanritix.audiostreaming.service.persistance.database.AppDatabase;
import com.lanritix.audiostreaming.service.persistance.model.Skip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SkipServiceTest {
    private static final long HOUR = 60 * 60 * 1000L;
    // Room refuses queries on the main thread, which is the test thread under Robolectric.
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Context context;
    private AppDatabase database;
    private SkipDao skipDao;
    /**
     * Shared with the service built in setUp, so when play() changes the current playlist, it
     * changes which playlist's skips canSkip counts.
     */
    private PlaybackStateController state;
    private SkipService skipService;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host app's manifest merger would add WorkManager's initializer; here it is done by hand.
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        database = Room.databaseBuilder(context, AppDatabase.class, "lanritix").build();
        skipDao = database.skipDao();
        state = new PlaybackStateController(new MediaSessionCompat(context, "test"));
        // The service and the tests use the same DAO, so rows inserted directly through skipDao
        // count toward the service's limits.
        skipService = new SkipService(skipDao, state, context);
    }

    @After
    public void tearDown() {
        database.close();
        background.shutdown();
    }

    /**
     * Blocks on get() until the call has run on the single background thread, which keeps the
     * steps in order. An exception thrown inside comes back wrapped in an ExecutionException.
     */
    private <T> T off(Callable<T> call) throws Exception {
        return background.submit(call).get();
    }

    private void play(String playlistUuid) {
        PlaylistDTO playlist = new PlaylistDTO();
        playlist.setUUID(playlistUuid);
        state.setCurrentPlaylist(playlist);
    }

    private void skipped() throws Exception {
        // A skip's key is its millisecond, so two skips need two milliseconds.
        Thread.sleep(2);
        off(() -> { skipService.songSkipped(); return null; });
    }

    /**
     * Builds a skip row with a chosen timestamp, so a test can place rows hours in the past
     * without waiting.
     */
    private Skip skipAt(String playlistUuid, long time) {
        Skip skip = new Skip(playlistUuid);
        skip.timestamp = new Date(time);
        return skip;
    }

    @Test
    public void sixSkipsCloseOnlyThatPlaylistUntilSkipsAreInfinite() throws Exception {
        // With no playlist set, canSkip allows a skip and songSkipped stores nothing, since
        // counting rows from the epoch finds zero.
        assertTrue(off(skipService::canSkip));
        off(() -> { skipService.songSkipped(); return null; });
        assertEquals(0, (int) off(() -> skipDao.countSkipsFromDate(new Date(0))));

        play("playlist-a");
        for (int i = 0; i < 5; i++) {
            skipped();
        }
        // Five skips still leave playlist-a open; the sixth closes it.
        assertTrue(off(skipService::canSkip));
        skipped();
        assertFalse(off(skipService::canSkip));

        play("playlist-b");
        // The six-skip limit is per playlist: playlist-b has no rows, and the six rows in total
        // are below the daily limit.
        assertTrue(off(skipService::canSkip));

        play("playlist-a");
        skipService.setInfiniteSkips();
        assertTrue(off(skipService::canSkip));
    }

    @Test
    public void twentyFourSkipsOfTheLastDayCloseEveryPlaylist() throws Exception {
        long now = System.currentTimeMillis();
        Skip[] skips = new Skip[24];
        // 23 rows about an hour old, each a millisecond apart so their timestamps differ, are
        // spread over other-0 to other-4. The 24th row is 25 hours old, outside the last day.
        for (int i = 0; i < 23; i++) {
            skips[i] = skipAt("other-" + (i % 5), now - HOUR - i);
        }
        skips[23] = skipAt("other-0", now - 25 * HOUR);
        off(() -> { skipDao.insertAll(skips); return null; });

        play("playlist-c");
        // 23 skips in the last day still allow one more. After the 24th, made in playlist-c,
        // playlist-c is closed even though it holds a single skip.
        assertTrue(off(skipService::canSkip));
        skipped();
        assertFalse(off(skipService::canSkip));
    }

    @Test
    public void cleanSkipWorkRemovesSkipsOlderThanADay() throws Exception {
        long now = System.currentTimeMillis();
        off(() -> { skipDao.insertAll(skipAt("p", now - 25 * HOUR), skipAt("p", now - HOUR)); return null; });

        // Builds the worker's parameters by hand: a fresh id, empty input, no tags, run attempt 0
        // and the test's executor, with the task executor, worker factory and both updaters null.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, background, null, null, null, null);
        CleanSkipWork work = new CleanSkipWork(context, parameters);
        assertEquals(ListenableWorker.Result.success(), off(work::doWork));

        // Only one row is left, and counting p's rows since two hours ago shows it is the hour-old
        // one.
        assertEquals(1, (int) off(() -> skipDao.countSkipsFromDate(new Date(0))));
        assertEquals(1, (int) off(() -> skipDao.countPlaylistSkipsFromDate("p", new Date(now - 2 * HOUR))));
    }
}
