package com.lanritix.audiostreaming.service.audio;

import com.facebook.react.bridge.ReadableMap;
import com.lanritix.audiostreaming.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class})
public class CheckAndRestoreTest {

    @Test
    public void restoresAStreamThatStoppedWithoutTheUser() throws Exception {
        String api = ExampleHost.startApiServer();
        // The watchdog starts with the service: its first check is 10 s on, then every 5 s.
        ExampleHost host = new ExampleHost(api);
        try {
            host.call("setUserToken", List.of("user-1"));
            host.call("getStatus", List.of());
            host.call("playPlaylist", List.of(Map.of("id", 100, "uuid", "playlist-100", "name", "Playlist",
                    "wasAutoPlayed", false, "songs", List.of(Map.of("id", 1, "uuid", "song1", "name", "Song 1",
                            "duration", 3, "artist", Map.of("id", 11, "name", "Artist 1"))))));
            waitFor(host, "PLAYING", 10000);

            // The stream drops: the player stops, nobody paused it.
            host.player().stop();
            // The idle player is put in the error state, which the status shows as buffering.
            waitFor(host, "BUFFERING", 3000);
            // Two stuck checks in a row restore it.
            waitFor(host, "PLAYING", 40000);
        } finally {
            host.exit();
        }
    }

    private static void waitFor(ExampleHost host, String status, long ms) throws Exception {
        ExampleHost.waitFor(() -> status.equals(((ReadableMap) host.call("getStatus", List.of())).getString("playingStatus")), ms);
    }
}
