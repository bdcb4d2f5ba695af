/*
 * Drives the audio module end to end through ExampleHost against a local API server that is
 * started once for the class. Each test gets a new host that sets a user token and asks for the
 * status, then makes module calls by name with JS-shaped maps. Playback starts asynchronously on
 * the bound service, so tests poll getStatus until the playing status and title match, for up to
 * 15 s. After each test the host exits, so no service or binding carries over to the next test.
 */
package com.lanritix.audiostreaming.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.Player;
import com.lanritix.audiostreaming.MediaPlaybackService;
import com.lanritix.audiostreaming.example.ExampleHost;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One test a job, from AudioStreamingPackage through the module and the bound service, against the
 * API server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class})
public class AudioStreamingModuleTest {

    private static String api;
    private ExampleHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves all tests, since each new host only needs its address.
        api = ExampleHost.startApiServer();
    }

    @Before
    public void startHost() throws Exception {
        host = new ExampleHost(api);
        // The token is set before any play call; the getStatus that follows also binds the
        // service, as the exit test shows a status call binding anew.
        call("setUserToken", "user-1");
        call("getStatus");
    }

    @After
    public void stopHost() {
        // Exiting after every test releases the service, so the next host starts from an empty
        // status.
        host.exit();
    }

    private static Map<String, Object> song(int n) {
        // Builds song n as the module receives it: song(2) gives id 2, uuid "song2", name "Song
        // 2", 3 s duration and artist id 12, "Artist 2".
        return Map.of("id", n, "uuid", "song" + n, "name", "Song " + n, "duration", 3,
                "artist", Map.of("id", 10 + n, "name", "Artist " + n));
    }

    private static Map<String, Object> playlist(int songs) {
        List<Object> list = new ArrayList<>();
        // The index cycles through songs 1 to 3: playlist(3) gives Song 1, Song 2, Song 3, and
        // playlist(4) would give Song 1 again as its fourth entry.
        for (int i = 0; i < songs; i++) list.add(song(i % 3 + 1));
        return Map.of("id", 100, "uuid", "playlist-100", "name", "Playlist", "wasAutoPlayed", false, "songs", list);
    }

    /** A module call, its answer, if any, as the JS side gets it. */
    private Object call(String name, Object... args) {
        try {
            // Arguments go over as a list, as the JS side sends them; List.of rejects null
            // elements, so no argument here may be null.
            return host.call(name, List.of(args));
        } catch (Exception e) {
            // Wrapping the host's checked failures means callers, including the waitFor lambdas,
            // need no try block, and a failing call fails the test.
            throw new AssertionError(e);
        }
    }

    private ReadableMap status() {
        return (ReadableMap) call("getStatus");
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Every poll in this class gives up after 15 s.
        ExampleHost.waitFor(condition, 15000);
    }

    private boolean statusIs(String playingStatus, String title) {
        // The status is read once, so playingStatus and title are compared from the same snapshot.
        ReadableMap status = status();
        return playingStatus.equals(status.getString("playingStatus")) && title.equals(status.getString("title"));
    }

    @Test
    public void playsAPlaylistSongFromItsStreamUrl() throws Exception {
        call("playPlaylist", playlist(3));
        waitFor(() -> statusIs("PLAYING", "Song 1"));
        // The mode is read only once the first song is playing.
        assertEquals("PLAYLIST", status().getString("mode"));
    }

    @Test
    public void playsARadioStationFromItsStreamUrl() throws Exception {
        Map<String, Object> station = Map.of("id", 7, "uuid", "station-7", "name", "Sample Radio",
                "marketName", "Sample City", "stationCallLetters", "KSMP", "wasAutoPlayed", false,
                "iconImage", Map.of("imagePackage", Map.of("mediumImage", Map.of("url", "http://" + api + "/files/icon.png"))));
        // The stream URL is passed beside the station map, and the station's icon is also served
        // by the local server.
        call("playStation", station, "http://" + api + "/radio/radio1.mp3");
        waitFor(() -> statusIs("PLAYING", "Sample Radio"));
        assertEquals("STATION", status().getString("mode"));
    }

    @Test
    public void playsADownloadedEpisodeFromItsFile() throws Exception {
        call("downloadPlayable", Map.of("downloadId", "ep3", "playableType", "episode", "providerType", "ART_19"));
        // The download finishes asynchronously, so playback is only asked for once
        // checkIfEpisodeExist answers true.
        waitFor(() -> Boolean.TRUE.equals(call("checkIfEpisodeExist", "ep3")));
        // The API has no stream for this episode, so only its downloaded file can play.
        Map<String, Object> episode = Map.of("id", 53, "uuid", "episode-ep3", "name", "Episode 3", "shortUid", "ep3",
                "providerType", "ART_19", "duration", 4, "wasAutoPlayed", false);
        call("playPodcast", Map.of("id", 50, "uuid", "podcast-50", "name", "Podcast", "shortUid", "pod50",
                "providerType", "ART_19", "connectionOk", true, "wasAutoPlayed", false, "episodes", List.of(episode)));
        waitFor(() -> statusIs("PLAYING", "Episode 3"));
    }

    @Test
    public void changeSpeedMovesTheEpisodeAtThatSpeed() throws Exception {
        Map<String, Object> episode = Map.of("id", 51, "uuid", "episode-ep1", "name", "Episode 1", "shortUid", "ep1",
                "providerType", "ART_19", "duration", 4, "wasAutoPlayed", false);
        call("playPodcast", Map.of("id", 50, "uuid", "podcast-50", "name", "Podcast", "shortUid", "pod50",
                "providerType", "ART_19", "connectionOk", true, "wasAutoPlayed", false, "episodes", List.of(episode)));
        waitFor(() -> statusIs("PLAYING", "Episode 1"));
        call("changeSpeed", 2.0);
        // The audio already in the output's buffer plays at the old speed.
        ExampleHost.waitMs(400);
        Player player = host.player();
        // Position and start time are taken together so the ratio measures a single interval.
        long position = player.getCurrentPosition(), start = System.nanoTime();
        ExampleHost.waitMs(1000);
        // Media milliseconds played per wall-clock millisecond: 2000 ms of media over 1000 ms of
        // wall time gives 2.0, and the band of 1.6 to 2.4 allows for timing jitter.
        double ratio = (player.getCurrentPosition() - position) / ((System.nanoTime() - start) / 1e6);
        assertTrue("ratio " + ratio, ratio > 1.6 && ratio < 2.4);
    }

    @Test
    public void pauseAndResume() throws Exception {
        call("playPlaylist", playlist(3));
        waitFor(() -> statusIs("PLAYING", "Song 1"));
        call("pause");
        // A paused song reads as STOPPED in the status but keeps its title.
        waitFor(() -> statusIs("STOPPED", "Song 1"));
        call("resume");
        waitFor(() -> statusIs("PLAYING", "Song 1"));
    }

    @Test
    public void becomingNoisyPauses() throws Exception {
        call("playPlaylist", playlist(3));
        waitFor(() -> statusIs("PLAYING", "Song 1"));
        // The system broadcast for audio becoming noisy, as when headphones are unplugged, must
        // pause playback just as a pause call would.
        host.application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> statusIs("STOPPED", "Song 1"));
    }

    @Test
    public void analyticsEventsCarryTheUserStatus() throws Exception {
        call("setUserStatus", Map.of("userId", "1001", "userType", "premium"));
        call("playPlaylist", playlist(3));
        // The user status is set before playing, so the song_start log line written under the
        // FirebaseLogger tag has to carry both the user id and the user type.
        waitFor(() -> ShadowLog.getLogsForTag("FirebaseLogger").stream().anyMatch(log -> log.msg.startsWith("song_start")
                && log.msg.contains("user_id: 1001") && log.msg.contains("user_type: premium")));
    }

    @Test
    public void skipMovesToTheNextSong() throws Exception {
        call("playPlaylist", playlist(3));
        waitFor(() -> statusIs("PLAYING", "Song 1"));
        call("skip");
        waitFor(() -> statusIs("PLAYING", "Song 2"));
    }

    @Test
    public void seekToTimeAndChangeTimeMoveThePosition() throws Exception {
        call("playPlaylist", playlist(3));
        waitFor(() -> statusIs("PLAYING", "Song 1"));
        // Pausing first keeps the position from moving between the seek and the check.
        call("pause");
        call("seekToTime", 2000);
        // Progress is compared with whole numbers: a seek to 2000 ms reads as 2, and the 500 ms
        // left after moving back 1500 ms reads as 0.
        waitFor(() -> status().getDouble("progress") == 2);
        call("changeTime", -1500);
        waitFor(() -> status().getDouble("progress") == 0);
    }

    @Test
    public void writtenListeningProgressShowsInTheStatus() throws Exception {
        // Progress is keyed by podcast uuid, and the status gives it back as a JSON string.
        call("writePodcastListeningProgress", Map.of("id", 1, "podcasts",
                Map.of("podcast-50", Map.of("last", "ep2"))));
        waitFor(() -> status().getString("podcastTrackingDictionary").contains("\"last\":\"ep2\""));
    }

    @Test
    public void exitReleasesTheServiceAndTheBinding() throws Exception {
        call("playPlaylist", playlist(3));
        waitFor(() -> statusIs("PLAYING", "Song 1"));
        host.exit();
        // Exit must have unbound the connection, which the shadow application records.
        assertFalse(shadowOf(host.application).getUnboundServiceConnections().isEmpty());
        // Unbound, the connection binds anew and answers an empty status.
        assertEquals("", status().getString("title"));
    }
}
