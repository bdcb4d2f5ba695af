/*
 * Checks the media notification's action buttons as playback changes, using a full host against
 * its own local API server. playOneSong plays a one-song playlist, merging the caller's extra
 * fields into the song, and actions flattens the action titles of every posted notification in
 * order. With an album the buttons are Close, Pause, Skip, and Pause becomes Play once paused;
 * without an album Skip is absent. destroyNotificationFull removes every notification.
 */
package com.lanritix.audiostreaming.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.ReadableMap;
import com.lanritix.audiostreaming.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class})
public class MediaNotificationsTest {

    @Test
    public void playingShowsCloseAndPauseAndSkipUntilDestroyed() throws Exception {
        // Each test starts its own server.
        String api = ExampleHost.startApiServer();
        ExampleHost host = new ExampleHost(api);
        try {
            // The Skip button needs the song's album.
            Map<String, Object> album = Map.of("name", "Album 1", "image", Map.of("imagePackage",
                    Map.of("mediumImage", Map.of("url", "http://" + api + "/files/icon.png"))));
            NotificationManager manager = playOneSong(host, Map.of("album", album));
            // Playing is confirmed first, then the buttons are polled, each wait allowing up to 15
            // s.
            ExampleHost.waitFor(() -> "PLAYING".equals(((ReadableMap) host.call("getStatus", List.of())).getString("playingStatus")), 15000);
            ExampleHost.waitFor(() -> actions(manager).equals(List.of("Close", "Pause", "Skip")), 15000);
            // The notification titled with the song shows the song's name.
            assertEquals("Song 1", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
            host.call("pause", List.of());
            ExampleHost.waitFor(() -> actions(manager).equals(List.of("Close", "Play", "Skip")), 15000);

            host.call("destroyNotificationFull", List.of());
            // Checked at once, with no polling, so the notification must be gone by the time the
            // call returns.
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        } finally {
            // Exit runs even when a wait fails, so the service is not left bound for later tests.
            host.exit();
        }
    }

    @Test
    public void aSongWithoutAlbumShowsWithoutSkip() throws Exception {
        ExampleHost host = new ExampleHost(ExampleHost.startApiServer());
        try {
            NotificationManager manager = playOneSong(host, Map.of());
            // Without an album the notification has only two buttons.
            ExampleHost.waitFor(() -> actions(manager).equals(List.of("Close", "Pause")), 15000);
        } finally {
            host.exit();
        }
    }

    /** Plays a playlist of Song 1, with the given extra song fields; gives the notification manager. */
    private static NotificationManager playOneSong(ExampleHost host, Map<String, Object> extra) throws Exception {
        host.call("setUserToken", List.of("user-1"));
        host.call("getStatus", List.of());
        // Copied into a HashMap because Map.of is immutable and the extra fields still have to be
        // merged in.
        Map<String, Object> song = new HashMap<>(Map.of("id", 1, "uuid", "song1", "name", "Song 1", "duration", 3,
                "artist", Map.of("id", 11, "name", "Artist 1")));
        // Extra fields add to or override the song's own; an empty map leaves the song without an
        // album.
        song.putAll(extra);
        host.call("playPlaylist", List.of(Map.of("id", 100, "uuid", "playlist-100", "name", "Playlist",
                "wasAutoPlayed", false, "songs", List.of(song))));
        return (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> actions(NotificationManager manager) {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Titles from all notifications are joined into one list, so a second notification
            // would add its buttons after the first one's.
            for (Notification.Action action : notification.actions) titles.add(action.title.toString());
        }
        return titles;
    }
}
