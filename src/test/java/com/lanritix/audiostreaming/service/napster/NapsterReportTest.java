package com.lanritix.audiostreaming.service.napster;

import com.lanritix.audiostreaming.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// A host that exits stops its player, but nothing in the module stops a NapsterLogger's schedules:
// those of earlier tests' hosts go on sampling their last song into the process-wide collector and
// reporting it. Instrumenting this package gives the test a sandbox, and so a collector, of its own.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class},
        instrumentedPackages = "com.lanritix.audiostreaming.service.napster")
public class NapsterReportTest {

    @Test
    public void playingASongSendsItsStartReport() throws Exception {
        String api = ExampleHost.startApiServer();
        Field reportsField = Class.forName("ApiServer").getDeclaredField("napsterReports");
        reportsField.setAccessible(true);
        List<?> reports = (List<?>) reportsField.get(null);

        ExampleHost host = new ExampleHost(api);
        try {
            host.call("setUserToken", List.of("user-1"));
            host.call("getStatus", List.of());
            host.call("playPlaylist", List.of(Map.of("id", 100, "uuid", "playlist-100", "name", "Playlist",
                    "wasAutoPlayed", false, "songs", List.of(Map.of("id", 1, "uuid", "song1", "name", "Song 1",
                            "duration", 3, "artist", Map.of("id", 11, "name", "Artist 1"))))));
            // Started songs are sampled every second and reported every 5 s.
            ExampleHost.waitFor(() -> new ArrayList<>(reports).stream().anyMatch(r -> r.toString().startsWith("start ")
                    && r.toString().contains("\"uuid\":\"song1\"")), 15000);
        } finally {
            host.exit();
        }
    }
}
