/*
 * Checks heartbeat reporting in two ways. The first test runs a radio station end to end through
 * the example host and API server. The second drives a HeartBeatLogger directly with playlist
 * songs. The first test watches the HeartBeatEvent key in the default shared preferences and the
 * RADIO_HEART_BEAT log tag. The second reads FirebaseLogger lines captured by ShadowLog. The
 * host's audio track and media session classes run with the ExampleHost shadows named in @Config.
 */
package com.lanritix.audiostreaming.service.heartbeat;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.example.ExampleHost;
import com.lanritix.audiostreaming.service.analytics.FirebaseLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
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
            // Host calls are made by method name with their arguments as a list: the token first,
            // then status, then play.
            host.call("setUserToken", List.of("user-1"));
            host.call("getStatus", List.of());
            // The station has id 7; its heartbeat is later expected in the log as
            // audiostream_id=rs-7.
            host.call("playStation", List.of(Map.of("id", 7, "uuid", "station-7", "name", "Sample Radio", "wasAutoPlayed", false,
                    "marketName", "Sample City", "stationCallLetters", "KSMP",
                    "iconImage", Map.of("imagePackage", Map.of("mediumImage", Map.of("url", "http://" + api + "/files/icon.png")))),
                    "http://" + api + "/radio/radio1.mp3"));
            // Events are processed every 5 s; while playing, the pending heartbeat is stored.
            ExampleHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(host.application)
                    .getString("HeartBeatEvent", "").contains("\"event_category\":\"radio_heartbeat_final\""), 15000);
            // Pausing ends the counting; the heartbeat is then sent and the stored copy removed,
            // which the two waits below check.
            host.call("pause", List.of());
            // Stopped, the counted minutes are sent as a radio heartbeat and the stored one is cleared.
            ExampleHost.waitFor(() -> ShadowLog.getLogsForTag("RADIO_HEART_BEAT").stream()
                    .anyMatch(log -> log.msg.contains("audiostream_id=rs-7")), 15000);
            ExampleHost.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(host.application)
                    .contains("HeartBeatEvent"), 15000);
        } finally {
            // exit sits in finally, so a failed wait still shuts the host down.
            host.exit();
        }
    }

    @Test
    public void aSongFromAnotherPlaylistSendsTheMinutesCountedForThePreviousOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No host runs here; processEvents is called by hand in place of the 5 s tick.
        HeartBeatLogger logger = new HeartBeatLogger(context);
        logger.setFirebaseLogger(new FirebaseLogger(context));
        ObjectMapper mapper = new ObjectMapper();
        logger.onPlaylistSelected(mapper.readValue("{\"id\":1,\"name\":\"Playlist 1\"}", PlaylistDTO.class));
        logger.onSongStarted(mapper.readValue("{\"id\":11,\"name\":\"Song 11\",\"wasAutoPlayed\":false}", SongDTO.class));
        logger.processEvents();
        // A minute of listening passes before the next 5 s tick.
        Field lastTimestamp = HeartBeatLogger.class.getDeclaredField("lastTimestamp");
        lastTimestamp.setAccessible(true);
        lastTimestamp.set(logger, System.currentTimeMillis() - 61_000);
        logger.processEvents();
        // A new playlist with Song 21 makes the next processEvents send playlist_heartbeat_final
        // for Song 11 with value 1.
        logger.onPlaylistSelected(mapper.readValue("{\"id\":2,\"name\":\"Playlist 2\"}", PlaylistDTO.class));
        logger.onSongStarted(mapper.readValue("{\"id\":21,\"name\":\"Song 21\",\"wasAutoPlayed\":false}", SongDTO.class));
        logger.processEvents();
        assertTrue(ShadowLog.getLogsForTag("FirebaseLogger").stream().anyMatch(log -> log.msg.startsWith("playlist_heartbeat_final")
                && log.msg.contains("audiostream_title: Song 11") && log.msg.contains("playlist_heartbeat_value: 1")));
    }
}
