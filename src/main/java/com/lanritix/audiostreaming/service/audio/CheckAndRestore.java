/*
 * Checks playback every five seconds on its own single-thread scheduler, starting after ten
 * seconds. It asks AudioController to restore playback when the session is active, the user has
 * not paused, and the state is paused, stopped, buffering or error on two checks in a row. It also
 * pauses a playing radio station when the music volume is zero. While playback looks normal, it
 * saves the progress of a loaded episode. All state comes from the shared PlaybackStateController,
 * and stop() ends the schedule.
 */
package com.lanritix.audiostreaming.service.audio;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.util.Log;
import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlayableType;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.podcastListeningProgressService.PodcastListeningProgressService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class CheckAndRestore {

    private final static String TAG = "CheckAndRestore";

    private final PlaybackStateController playbackStateController;
    private final Handler mainHandler;
    private final ScheduledExecutorService executor;
    private final MediaControllerCompat.TransportControls transport;
    /**
     * Counts consecutive stuck checks; only the scheduler thread touches it, and any check that
     * does not look stuck resets it to zero.
     */
    private int playingStuckCounter;
    private final AudioController audioController;

    private final PodcastListeningProgressService podcastListeningProgressService;

    public CheckAndRestore(PlaybackStateController playbackStateController, MediaControllerCompat.TransportControls transport, AudioController audioController, PodcastListeningProgressService podcastListeningProgressService) {
        this.playbackStateController = playbackStateController;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A single thread means two checks never overlap and the counter needs no locking.
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.transport = transport;
        // The first run comes ten seconds later, by which time the constructor has assigned
        // audioController and podcastListeningProgressService below.
        this.executor.scheduleAtFixedRate(() -> {
            checkAndRestore();
        }, 10, 5, TimeUnit.SECONDS);
        Log.d(TAG, "check and restore created it");
        this.playingStuckCounter = 0;
        this.audioController = audioController;
        this.podcastListeningProgressService = podcastListeningProgressService;
    }

    /**
     * Used only for log text; other codes, such as STATE_NONE, appear as the prefix followed by
     * their number.
     */
    private String state(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PAUSED:
                return "PAUSED";

            case PlaybackStateCompat.STATE_STOPPED:
                return "STOPPED";

            case PlaybackStateCompat.STATE_PLAYING:
                return "PLAYING";

            case PlaybackStateCompat.STATE_BUFFERING:
                return "BUFFERING";

            case PlaybackStateCompat.STATE_ERROR:
                return "ERROR";
        }
        return "UNTRAKED STATE " + state;
    }

    /**
     * Used only for log text; playlists and podcasts hold many tracks and no single URL, so they
     * log the text null.
     */
    private String getStreamUrl(PlayableDTO playable) {
        switch (playable.getType()) {
            case station:
                RadioStationDTO station = (RadioStationDTO) playable;
                return station.getStreamUrl();

            case episode:
                EpisodeDTO episode = (EpisodeDTO) playable;
                return episode.getStreamUrl();

            case podcast:
                return "null";

            case song:
            case ad:
                SongDTO song = (SongDTO) playable;
                return song.getStreamUrl();

            case playlist:
            default:
                return "null";
        }
    }

    private void checkAndRestore() {
        // The catch below matters because a scheduled task that throws would have all its later
        // runs suppressed by the executor.
        try {
            int currentVolume = audioController.getPhoneVolumeLevel();
            int state = playbackStateController.getState();
            playbackStateController.getMode();
            PlayableDTO currentPlaying = playbackStateController.getCurrentPlaying();
            boolean pausedByUser = playbackStateController.isPausedByUser();
            boolean sessionActive = playbackStateController.isSessionActive();

            // pause() also marks the pause as the user's, so later checks see pausedByUser and do
            // not restore the muted station.
            if (state == PlaybackStateCompat.STATE_PLAYING && currentPlaying.getType() == PlayableType.station && currentVolume == 0) {
                //pause the radio if the volume is 0
                audioController.pause();
            }

            Log.d(TAG, "Checking state" +
                    " playable type: " + (currentPlaying != null ? currentPlaying.getType().toString() : "(null)") +
                    ", media session active : " + sessionActive +
                    ", status : " + state(state)  +
                    ", paused by user: " + pausedByUser +
                    ", name : " + (currentPlaying != null ? currentPlaying.getName() : "(null)") +
                    ", shortUid : " + (currentPlaying != null ? currentPlaying.getShortUid() : "(null)") +
                    ", streamUrl : " + (currentPlaying != null ? getStreamUrl(currentPlaying) : "(null)")
            );


            // Stuck means the session is active and the user did not pause, yet the state is not
            // playing; for example, paused twice in a row triggers a restore.
            if (sessionActive && !pausedByUser &&
                    (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED
                     || state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_ERROR )) {
                playingStuckCounter++;
                Log.d(TAG, " Playing is stuck, at count: " + playingStuckCounter);
                // Trace: the first stuck check sets the counter to 1 and waits; a second
                // consecutive one makes it 2, which exceeds 1, so the counter resets and restore
                // runs about five seconds after the first.
                if (playingStuckCounter > 1) {
                    playingStuckCounter = 0;
                    Log.d(TAG, " Playing is stuck, restoring...");
                    // The restore goes through the media session as a custom action, not straight
                    // to a strategy.
                    audioController.restore();
                }
            } else {
                Log.d(TAG, " Playing is OK");
                // Any normal check breaks the stuck run, so a later stuck state must again show
                // twice in a row.
                playingStuckCounter = 0;
                managePodcastProgress();
            }
        } catch (Exception e) {
            Log.e(TAG, " Error checking state", e);
        }
    }

    public void stop() {
        // Stops future runs only; a check already running finishes.
        this.executor.shutdown();
    }

    private void managePodcastProgress() {
        // Progress is saved only for a single episode, and only on checks that did not count as
        // stuck.
        if (playbackStateController.getCurrentPlaying()!=null && playbackStateController.getCurrentPlaying().getType().equals(PlayableType.episode)) {
            podcastListeningProgressService.updateEpisodeProgress();
        }
    }
}
