package com.lanritix.audiostreaming.service.heartbeat;

import android.preference.PreferenceManager;

import com.lanritix.audiostreaming.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class})
public class HeartBeatLoggerTest {

    @Test
    public void playingAStationPersistsARadioHeartbeatAndPausingSendsIt() throws Exception {
        String api = ExampleHost.startApiServer();
        ExampleHost host = new ExampleHost(api);
        try {
            host.call("setUserToken", List.of("user-1"));
            host.call("getStatus", List.of());
            host.call("playStation", List.of(Map.of("id", 7, "uuid", "station-7", "name", "Sample Radio", "wasAutoPlayed", false,
                    "marketName", "Sample City", "stationCallLetters", "KSMP",
                    "iconImage", Map.of("imagePackage", Map.of("mediumImage", Map.of("url", "http://" + api + "/files/icon.png")))),
                    "http://" + api + "/radio/radio1.mp3"));
            // Events are processed every 5 s; while playing, the pending heartbeat is stored.
            ExampleHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(host.application)
                    .getString("HeartBeatEvent", "").contains("\"event_category\":\"radio_heartbeat_final\""), 15000);
            host.call("pause", List.of());
            // Stopped, the counted minutes are sent as a radio heartbeat and the stored one is cleared.
            ExampleHost.waitFor(() -> ShadowLog.getLogsForTag("RADIO_HEART_BEAT").stream()
                    .anyMatch(log -> log.msg.contains("audiostream_id=rs-7")), 15000);
            ExampleHost.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(host.application)
                    .contains("HeartBeatEvent"), 15000);
        } finally {
            host.exit();
        }
    }
}
