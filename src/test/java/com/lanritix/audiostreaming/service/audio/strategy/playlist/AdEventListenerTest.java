/*
 * Tests AdEventListener in two ways. End to end, an ad plays between two songs while the local API
 * server records every tracking URL it receives. On a bare PlaybackStateController, one test emits
 * an ad's song start after the listener is released, and another waits for the session's metadata
 * for an ad that has no album or artist.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist;

import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.MediaSessionCompat;

import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.dto.WideorvbitTrackingDTO;
import com.lanritix.audiostreaming.example.ExampleHost;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.http.PlaylistAdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class})
public class AdEventListenerTest {

    @Test
    public void anAdBetweenSongsHitsItsTrackingUrlsFromStartToComplete() throws Exception {
        // One ad of about 8 s (the sample ad's frames four times), long enough for every quartile:
        // the progress timer ticks every 2 s and sends at most one quartile a tick.
        Path media = Files.createTempDirectory("media");
        Files.createDirectory(media.resolve("ads"));
        Files.copy(Paths.get("stubs/media/song1.mp3"), media.resolve("song1.mp3"));
        Files.copy(Paths.get("stubs/media/song2.mp3"), media.resolve("song2.mp3"));
        byte[] frames = Files.readAllBytes(Paths.get("stubs/media/ads/ad1.mp3"));
        // The first write creates the file and each write appends, leaving four copies of the
        // sample frames back to back.
        for (int i = 0; i < 4; i++) Files.write(media.resolve("ads/ad1.mp3"), frames, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        String api = ExampleHost.startApiServer(media.toString());
        // The server records hits in a static list, which is read by reflection.
        Field hitsField = Class.forName("ApiServer").getDeclaredField("trackingHits");
        hitsField.setAccessible(true);
        List<?> hits = (List<?>) hitsField.get(null);
        // Hosts of earlier tests report to the same list.
        hits.clear();

        ExampleHost host = new ExampleHost(api);
        try {
            host.call("setUserToken", List.of("user-1"));
            host.call("getStatus", List.of());
            host.call("playPlaylist", List.of(Map.of("id", 100, "uuid", "playlist-100", "name", "Playlist",
                    "wasAutoPlayed", false, "songs", List.of(
                            Map.of("id", 1, "uuid", "song1", "name", "Song 1", "duration", 3, "artist", Map.of("id", 11, "name", "Artist 1")),
                            Map.of("id", 2, "uuid", "song2", "name", "Song 2", "duration", 3, "artist", Map.of("id", 12, "name", "Artist 2"))))));
            // The ads fetched when song 1 ends play before song 2; each hit is /<session>/<song>/<ad>/<event>.
            ExampleHost.waitFor(() -> new ArrayList<>(hits).stream().anyMatch(h -> h.toString().endsWith("/complete")), 30000);
            // Dropping the event name leaves the ad's prefix: a hit such as /s/song1/ad1/complete
            // gives /s/song1/ad1/, and the other events are looked up under it.
            String ad = new ArrayList<>(hits).stream().map(Object::toString).filter(h -> h.endsWith("/complete"))
                    .findFirst().get().replaceFirst("complete$", "");
            for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile"}) {
                // Each of the four earlier events must have been hit for the same ad.
                assertTrue(event, hits.contains(ad + event));
            }
        } finally {
            host.exit();
        }
    }

    @Test
    public void aReleasedListenerNoLongerTakesAds() {
        PlaybackStateController state = new PlaybackStateController(new MediaSessionCompat(RuntimeEnvironment.getApplication(), "test"));
        // The listener takes the state whose event emitter it listens to; its third argument is
        // null here.
        AdEventListener listener = new AdEventListener(state, new PlaylistAdService(RuntimeEnvironment.getApplication()), null);
        listener.releaseResources();
        SongDTO ad = new SongDTO();
        ad.setAdUrl("http://ads.example/ad1.png");
        ad.setAdTrackingEvents(new WideorvbitTrackingDTO());
        // No assertion follows: the test passes as long as emitting an ad's song start after
        // release completes without throwing.
        state.getEventEmitter().songStart(ad);
    }

    @Test
    public void anAdWithoutAlbumOrArtistHasItsMetadataPublished() throws Exception {
        MediaSessionCompat session = new MediaSessionCompat(RuntimeEnvironment.getApplication(), "test");
        PlaybackStateController state = new PlaybackStateController(session);
        // As PlaylistAdService makes an ad.
        SongDTO ad = new SongDTO();
        ad.setStreamUrl("http://ads.example/ad1.mp3");
        ad.setAdUrl("http://ads.example/ad1.png");
        ad.setDuration(30);
        ad.setDescription("");
        ad.setAdTrackingEvents(new WideorvbitTrackingDTO());
        // Negative id, the value this ad carries, beside an empty description, as
        // PlaylistAdService fills it.
        ad.setId((long) -1);
        ad.setUUID("ad-1");
        state.setCurrentPlaying(ad);
        // The metadata appears asynchronously; null after 5 s means it was never published to the
        // session.
        ExampleHost.waitFor(() -> session.getController().getMetadata() != null, 5000);
    }
}
