/*
 * Verifies that podcast listening progress is stored as a single database row holding a map from
 * podcast short uid to its progress, and that this row is replaced whole. The service is built on
 * the on-disk lanritix database, a PlaybackStateController that says what is playing, and an
 * AudioController whose position is fixed at 30 of 120 s. Each check reads through storedRows,
 * which opens a second database instance, so assertions see what was written rather than objects
 * held in memory. All DAO work runs on one background executor.
 */
package com.lanritix.audiostreaming.service.podcastListeningProgressService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.room.Room;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.AudioController;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.download.ProgressAwareDownloadControllerPro;
import com.lanritix.audiostreaming.service.persistance.database.AppDatabase;
import com.lanritix.audiostreaming.service.persistance.model.EpisodeInfo;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.persistance.model.PodcastProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PodcastListeningProgressServiceTest {
    // Room refuses queries on the main thread, which is the test thread under Robolectric.
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // shutdown lets the executor's thread end once submitted tasks finish; it does not wait
        // for them.
        background.shutdown();
    }

    /** What is stored, read through a new database and DAO. */
    private List<PodcastListeningProgressManager> storedRows() throws Exception {
        // The same database name as the service uses, so this second instance reads the same
        // stored rows.
        AppDatabase database = Room.databaseBuilder(context, AppDatabase.class, "lanritix").build();
        try {
            return background.submit(() -> database.podcastProgressDao().getAll()).get();
        } finally {
            database.close();
        }
    }

    /**
     * The service loads its manager asynchronously. This polls up to 500 times at 10 ms, about 5
     * s, and returns the service even if the manager is still null, leaving the assertions to
     * fail.
     */
    private PodcastListeningProgressService loaded(PodcastListeningProgressService service) throws Exception {
        for (int i = 0; i < 500 && service.getPodcastListeningProgressManager() == null; i++) {
            Thread.sleep(10);
        }
        return service;
    }

    /**
     * Sets the current podcast first, then the episode, on the controller the service reads from.
     */
    private void playing(PlaybackStateController state, String podcastUid, String episodeUid) {
        PodcastDTO podcast = new PodcastDTO();
        podcast.setShortUid(podcastUid);
        state.setCurrentPodcast(podcast);
        EpisodeDTO episode = new EpisodeDTO();
        episode.setShortUid(episodeUid);
        state.setCurrentPlaying(episode);
    }

    @Test
    public void singleRowRecordsEpisodesAndIsReplacedWhole() throws Exception {
        // Initialised only when no instance exists, since WorkManager.initialize throws if called
        // a second time in the process.
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        MediaSessionCompat session = new MediaSessionCompat(context, "test");
        // The controller keeps its own progress service on a database of its own; the player's
        // position is 30 s of 120 s.
        AudioController audio = new AudioController(context, session, new MediaControllerCompat(context, session),
                new MediaLoaderService(context), Room.inMemoryDatabaseBuilder(context, AppDatabase.class).build(),
                new ProgressAwareDownloadControllerPro(context)) {
            @Override
            public double getProgress() {
                return 30;
            }

            @Override
            public double getDuration() {
                return 120;
            }
        };
        PlaybackStateController state = new PlaybackStateController(new MediaSessionCompat(context, "state"));
        AppDatabase database = Room.databaseBuilder(context, AppDatabase.class, "lanritix").build();
        // On an empty database the service creates one row with no podcasts.
        PodcastListeningProgressService service = loaded(new PodcastListeningProgressService(database.podcastProgressDao(), state, audio));
        List<PodcastListeningProgressManager> rows = storedRows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getPodcasts().isEmpty());

        playing(state, "pod-1", "ep-1");
        // Each update runs on the background thread and is awaited with get, so the write is
        // complete before storedRows reads.
        background.submit(() -> { service.updateEpisodeProgress(); return null; }).get();
        playing(state, "pod-1", "ep-2");
        background.submit(() -> { service.updateEpisodeProgress(); return null; }).get();
        // Updates for two episodes of pod-1 still leave a single row.
        rows = storedRows();
        assertEquals(1, rows.size());
        PodcastProgress podcast = rows.get(0).getPodcasts().get("pod-1");
        // last follows the most recently updated episode.
        assertEquals("ep-2", podcast.getLast());
        EpisodeInfo first = podcast.getStatus().get("ep-1");
        // Progress is a percentage: 30 / 120 × 100 = 25.0, the same for both episodes because the
        // player position is fixed.
        assertEquals(25.0, first.getProgress(), 1e-9);
        assertTrue(first.getListened() > 0);
        assertEquals(25.0, podcast.getStatus().get("ep-2").getProgress(), 1e-9);

        // The replacement holds only pod-2, built from the constructor with last episode ep-9 and
        // progress 80.0.
        PodcastListeningProgressManager replacement = new PodcastListeningProgressManager();
        Map<String, PodcastProgress> podcasts = new HashMap<>();
        podcasts.put("pod-2", new PodcastProgress("ep-9", 80.0, 2000L));
        replacement.setPodcasts(podcasts);
        background.submit(() -> { service.updateFullProgress(replacement); return null; }).get();
        // The service keeps the very object passed in rather than a copy.
        assertSame(replacement, service.getPodcastListeningProgressManager());
        // The first database is closed before reopening, so the next service starts from what was
        // written to disk.
        database.close();

        // A new service loads the stored row instead of adding one.
        AppDatabase reopened = Room.databaseBuilder(context, AppDatabase.class, "lanritix").build();
        // A second service on the reopened database adopts the stored row rather than adding one.
        // Only pod-2 remains, which shows the replacement overwrote pod-1.
        PodcastListeningProgressService next = loaded(new PodcastListeningProgressService(reopened.podcastProgressDao(), state, audio));
        assertEquals(1, storedRows().size());
        Map<String, PodcastProgress> stored = next.getPodcastListeningProgressManager().getPodcasts();
        assertEquals(1, stored.size());
        assertEquals("ep-9", stored.get("pod-2").getLast());
        assertEquals(80.0, stored.get("pod-2").getStatus().get("ep-9").getProgress(), 0);
        reopened.close();
    }
}
