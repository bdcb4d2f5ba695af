/*
 * Exercises the podcast strategy against the example API server and against a loader that fails on
 * purpose. A failed stream lookup moves on to the next episode. A stop discards answers and
 * failures that arrive afterwards. The episode fetcher reports NO_AUDIO when given no episode. The
 * second test checks that replaying an empty podcast is harmless, and that loading callbacks do
 * not overwrite the PLAYING or PAUSED state set by the event listener. Each test gets a fresh
 * PlaybackStateController on its own media session and one AudioPlayer, which setUp creates and
 * tearDown releases.
 */
package com.lanritix.audiostreaming.service.audio.strategy.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.Player;
import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.PodcastProviderTypes;
import com.lanritix.audiostreaming.example.ExampleHost;
import com.lanritix.audiostreaming.service.audio.player.AudioPlayer;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.download.ProgressAwareMediaLoaderService;
import com.lanritix.audiostreaming.service.http.GetAudioStreamResult;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;
import com.lanritix.audiostreaming.service.http.LanritixProperties;
import com.lanritix.audiostreaming.utils.PodcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PodcastStreamingStrategyTest {
    private Context context;
    private PlaybackStateController state;
    private AudioPlayer player;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        state = new PlaybackStateController(new MediaSessionCompat(context, "test"));
        player = new AudioPlayer(context);
    }

    @After
    public void tearDown() {
        // The player is released after every test, including failed ones, so each test starts from
        // its own new player.
        player.release();
    }

    @Test
    public void failedLookupsMoveOnOrReportAndLateAnswersAreDropped() throws Exception {
        // These static settings send every later API call to the local example server; this test
        // does not restore them.
        LanritixProperties.scheme = "http";
        LanritixProperties.integrationsHost = ExampleHost.startApiServer();
        LanritixAudioService.getInstance().setUserToken("user-1");
        PodcastStreamingStrategy podcasts = new PodcastStreamingStrategy(context, player, state, null, new ProgressAwareMediaLoaderService(context));
        // The server has no media "none": its lookup fails and the next episode is looked up.
        podcasts.play(podcast("podcast-1", "none", "ep2"));
        // Polls for up to 10 s until the current episode has a stream URL. That only happens once
        // the failed lookup for "none" has moved on and ep2's lookup has answered.
        ExampleHost.waitFor(() -> podcasts.getCurrentEpisode().getStreamUrl() != null, 10000);
        assertEquals("ep2", podcasts.getCurrentEpisode().getShortUid());
        // A lookup answered after a stop starts nothing.
        podcasts.play(podcast("podcast-2", "ep1"));
        // Stop runs right after play, before ep1's lookup can answer. The 2 s wait gives that
        // answer time to arrive and be ignored, so no current episode appears.
        podcasts.stop();
        ExampleHost.waitMs(2000);
        assertNull(podcasts.getCurrentEpisode());

        // A failure reported after a stop leaves the stopped podcast's episodes alone.
        CountDownLatch stopped = new CountDownLatch(1);
        // This loader blocks in getStreamFile for up to 5 s until the latch opens, then throws.
        // The failure can therefore only be reported after stop has already run.
        PodcastStreamingStrategy late = new PodcastStreamingStrategy(context, player, state, null, new ProgressAwareMediaLoaderService(context) {
            @Override
            public String getStreamFile(String downloadId) {
                try {
                    stopped.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("storage unreadable");
            }
        });
        late.play(podcast("podcast-3", "ep1", "ep2"));
        late.stop();
        // Counting down only after stop fixes the order: stop first, failure second.
        stopped.countDown();
        ExampleHost.waitMs(500);
        // Half a second after the failure is released, the episode count must still be 1 of the
        // two episodes passed in.
        assertEquals(1, late.getCountEpisodeList());

        // Without an episode the fetcher reports no audio.
        EpisodeStreamFetcher fetcher = new EpisodeStreamFetcher(context, null);
        PodcastManager episodes = new PodcastManager(context);
        episodes.setEpisodeList(podcast("podcast-4", "ep1").getEpisodes());
        fetcher.setEpisodes(episodes);
        BlockingQueue<GetAudioStreamResult.GetStreamResultStatus> results = new LinkedBlockingQueue<>();
        // The callback may run on another thread, so its status goes through a blocking queue. If
        // nothing arrives within 5 s, poll returns null and the assertion fails.
        fetcher.getStreamForEpisode(null, (result, episode) -> results.add(result.getStatus()));
        assertEquals(GetAudioStreamResult.GetStreamResultStatus.NO_AUDIO, results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anEmptyPodcastPlaysAgainAndLoadingChangesLeavePlayAndPause() {
        // Both loader arguments are null; playing a podcast with no episodes must not need them.
        PodcastStreamingStrategy podcasts = new PodcastStreamingStrategy(context, player, state, null, null);
        podcasts.play(podcast("podcast-5"));
        // Playing the same empty podcast twice must neither throw nor add episodes.
        podcasts.play(podcast("podcast-5"));
        assertEquals(0, podcasts.getCountEpisodeList());

        // Events are fed by hand. Each loading change follows a state change and must leave the
        // PLAYING or PAUSED state that the state change set.
        PodcastEventListener events = new PodcastEventListener(podcasts, state);
        events.onPlayerStateChanged(true, Player.STATE_READY);
        events.onLoadingChanged(true);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        events.onPlayerStateChanged(false, Player.STATE_READY);
        events.onLoadingChanged(false);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
    }

    /**
     * Builds a podcast with id 1 and one ART_19 episode per short uid, in the order given; passing
     * no uids gives an empty episode list.
     */
    private static PodcastDTO podcast(String uuid, String... shortUids) {
        List<EpisodeDTO> episodes = new ArrayList<>();
        for (String shortUid : shortUids) {
            EpisodeDTO episode = new EpisodeDTO();
            episode.setShortUid(shortUid);
            episode.setProviderType(PodcastProviderTypes.ART_19);
            episodes.add(episode);
        }
        PodcastDTO podcast = new PodcastDTO();
        podcast.setUUID(uuid);
        podcast.setId(1L);
        podcast.setEpisodes(episodes);
        return podcast;
    }
}
