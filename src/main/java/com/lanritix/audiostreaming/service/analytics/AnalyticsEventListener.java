/*
 * Turns playback callbacks from the PlaybackStateController into analytics events sent through
 * FirebaseLogger; the listener registers itself with the controller's event emitter when it is
 * constructed. It remembers the item last started, so a new UUID logs a start event and the same
 * UUID counts as a resume. It also keeps the selected playlist or podcast to attach to song and
 * episode starts. Click-to-play records from React Native are stored per content id and used up by
 * stream_start events. Radio buffering schedules a delayed stream_buffering event on a Handler,
 * and the end of buffering reports whether that event fired.
 */
package com.lanritix.audiostreaming.service.analytics;

import android.os.Handler;
import android.util.Log;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.analytics.model.AudioClickPlay;
import com.lanritix.audiostreaming.service.analytics.model.EpisodeEvent;
import com.lanritix.audiostreaming.service.analytics.model.EventCategoryEnum;
import com.lanritix.audiostreaming.service.analytics.model.PlaylistEvent;
import com.lanritix.audiostreaming.service.analytics.model.PodcastEvent;
import com.lanritix.audiostreaming.service.analytics.model.SongEvent;
import com.lanritix.audiostreaming.service.analytics.model.StationEvent;
import com.lanritix.audiostreaming.service.analytics.model.StreamEvent;
import com.lanritix.audiostreaming.service.audio.state.PlaybackListener;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsEventListener implements PlaybackListener {

    private FirebaseLogger firebaseLogger;
    private PlaybackStateController playbackStateController;

    /**
     * Set by every start callback and compared by UUID to tell a new item from a resume of the
     * same one.
     */
    private PlayableDTO currentlyPlaying;
    /**
     * Set only by the selection callbacks and never cleared here, so later song_start events carry
     * the last selected playlist.
     */
    private PlaylistDTO currentPlaylist;
    private PodcastDTO currentPodcast;

    /**
     * Built when radio buffering begins and read by sendBufferingEvent when it fires.
     */
    private StreamEvent streamEvent;
    /**
     * Lets repeated buffering callbacks for the same UUID be ignored; it is cleared when buffering
     * ends.
     */
    private PlayableDTO currentPlayableBuffering;
    /**
     * A Handler made without a Looper binds to the thread that constructs this listener, so the
     * delayed runnable runs on that thread.
     */
    private Handler delayBufferingEventHandler = new Handler();
    /**
     * Holds one click record per content id; entries are removed once a matching stream_start has
     * been logged.
     */
    private Map<String, AudioClickPlay> audioClickPlayEvents = new ConcurrentHashMap<>();
    /**
     * Becomes true only when the delayed buffering event has actually fired, and decides whether
     * buffering end is reported.
     */
    private boolean wasBufferingEventSent = false;


    /**
     * Posted by onRadioBuffering; logs the stored streamEvent with the screen content keys
     * included.
     */
    final Runnable sendBufferingEvent = new Runnable() {
        @Override
        public void run() {
            wasBufferingEventSent = true;
            Log.i("tag", "[STREAM-BUFFERING]: Send stream_buffering event");
            firebaseLogger.logStreamEvent("stream_buffering", streamEvent, true);
        }
    };

    public AnalyticsEventListener(PlaybackStateController playbackStateController, FirebaseLogger firebaseLogger) {
        this.playbackStateController = playbackStateController;
        this.firebaseLogger = firebaseLogger;
        this.playbackStateController.getEventEmitter().addPlaybackListener(this);
    }

    /**
     * Keeps only the newest click per content id. For example, if 2000 is stored, an incoming 1500
     * is dropped; an incoming 2000 replaces it, because the comparison is strict.
     */
    public void addReactNativeStreamEvent(AudioClickPlay playEvent) {
        AudioClickPlay audioClickPlay = audioClickPlayEvents.get(playEvent.getAudioStreamContentId());

        boolean isPreviousPlayEventNewerThanCurrent = audioClickPlay != null &&
                audioClickPlay.getTimeClickedPlay() > playEvent.getTimeClickedPlay();

        if (isPreviousPlayEventNewerThanCurrent) {
            // Do not add current PlayEvent because it is older than the previous.
            // Only the last play click event matters.
            return;
        }

        audioClickPlayEvents.put(playEvent.getAudioStreamContentId(), playEvent);
    }

    @Override
    public void onEpisodeStarted(EpisodeDTO episode) {
        // Playback has started, so any pending buffering event is cancelled.
        delayBufferingEventHandler.removeCallbacks(sendBufferingEvent);

        // episode_start carries currentPodcast as it was last selected, which is null before any
        // podcast selection.
        boolean shouldLogEpisodeStart = currentlyPlaying == null || !currentlyPlaying.getUUID().equals(episode.getUUID());
        if (shouldLogEpisodeStart) {
            Log.i("tag", "[STREAM-BUFFERING]: Send episode_start event");
            firebaseLogger.logStreamEvent("episode_start", new EpisodeEvent(episode, currentPodcast), false);
        } else if (currentlyPlaying.getUUID().equals(episode.getUUID())) {
            Log.i("tag", "[STREAM-BUFFERING]: Send stream_resume event");
        }

        currentlyPlaying = episode;
    }

    @Override
    public void onPodcastSelected(PodcastDTO podcast) {
        // Stored before sending so that later episode_start events carry this podcast.
        currentPodcast = podcast;


        PodcastEvent podcastEvent = new PodcastEvent("stream_start", podcast);
        Log.i("tag", "[STREAM-BUFFERING]: Send stream_start event after podcast select");

        sendStreamStartEvent(podcastEvent);
    }

    @Override
    public void onSongStarted(SongDTO song) {
        delayBufferingEventHandler.removeCallbacks(sendBufferingEvent);

        boolean shouldLogSongStart = currentlyPlaying == null || !currentlyPlaying.getUUID().equals(song.getUUID());
        if (shouldLogSongStart) {
            Log.i("tag", "[STREAM-BUFFERING]: Send song_start event");
            firebaseLogger.logStreamEvent("song_start", new SongEvent(song, currentPlaylist), false);
        } else if (currentlyPlaying.getUUID().equals(song.getUUID())) {
            Log.i("tag", "[STREAM-BUFFERING]: Send stream_resume event");
        }

        currentlyPlaying = song;
    }

    @Override
    public void onSongBuffering(SongDTO song) {
        // A new item resets the sent flag and cancels any pending event; repeated callbacks for
        // the same UUID change nothing.
        if (currentPlayableBuffering == null || !song.getUUID().equals(currentPlayableBuffering.getUUID())) {
            wasBufferingEventSent = false;
            this.currentPlayableBuffering = song;
            delayBufferingEventHandler.removeCallbacks(sendBufferingEvent);
        }
    }

    @Override
    public void onSongBufferingEnded(SongDTO song) {
        // Clears all buffering state whatever song is passed.
        delayBufferingEventHandler.removeCallbacks(sendBufferingEvent);
        wasBufferingEventSent = false;
        currentPlayableBuffering = null;
    }

    @Override
    public void onPlaylistSelected(PlaylistDTO playlist) {
        currentPlaylist = playlist;

        PlaylistEvent playlistEvent = new PlaylistEvent("stream_start", playlist);
        Log.i("tag", "[STREAM-BUFFERING]: Send stream_start event after playlist select");

        sendStreamStartEvent(playlistEvent);
    }

    /**
     * Finds the click record by content id and, for podcasts only, falls back to the sanitized id.
     * For example, a click at 1000 ms and a start at 3500 ms give a trigger time of 2500 ms.
     */
    private void sendStreamStartEvent(StreamEvent event) {
        Long currentTimeInEpoch = new Date().getTime();
        AudioClickPlay reactNativeStreamEvent = audioClickPlayEvents.get(event.getContentId());

        if (reactNativeStreamEvent == null) {
            // Try getting podcast using a sanitized content id.
            if (event.getContentType() == EventCategoryEnum.PODCAST) {
                reactNativeStreamEvent = audioClickPlayEvents.get(event.getSanitizedContentId());
            }

        }

        if (reactNativeStreamEvent != null) {
            event.setPlayTriggerTimestamp(currentTimeInEpoch - reactNativeStreamEvent.getTimeClickedPlay());
            event.setConnectionOk(reactNativeStreamEvent.getConnectionOk());
            // Removes the record under its own stored id, which may be the sanitized key, so each
            // click is used once.
            audioClickPlayEvents.remove(reactNativeStreamEvent.getAudioStreamContentId());
        }

        // Logged even when no click record matches; in that case the trigger time and connection
        // flag are left unset.
        firebaseLogger.logStreamEvent("stream_start", event, true);
    }

    @Override
    public void onRadioStarted(RadioStationDTO station) {
        delayBufferingEventHandler.removeCallbacks(sendBufferingEvent);

        // Unlike songs and episodes, a new station goes through sendStreamStartEvent, so it can
        // use a click record.
        boolean shouldLogStationStart = currentlyPlaying == null || !currentlyPlaying.getUUID().equals(station.getUUID());
        if (shouldLogStationStart) {
            Log.i("tag", "[STREAM-BUFFERING]: Send stream_start event of station");
            sendStreamStartEvent(new StationEvent("stream_start", station));
        } else if (currentlyPlaying.getUUID().equals(station.getUUID())) {
            Log.i("tag", "[STREAM-BUFFERING]: Send stream_resume event of station");
        }

        currentlyPlaying = station;
    }


    @Override
    public void onRadioBuffering(RadioStationDTO station) {
        // Only the first callback for a station schedules the event, so repeated callbacks don't
        // restart the 5-second timer.
        if (currentPlayableBuffering == null || !station.getUUID().equals(currentPlayableBuffering.getUUID())) {
            wasBufferingEventSent = false;
            currentPlayableBuffering = station;
            // Remove any scheduled buffering event if it was waiting to be sent.
            delayBufferingEventHandler.removeCallbacks(sendBufferingEvent);

            // Schedule a buffering event to be sent in 5 seconds.
            streamEvent = new StationEvent("stream_buffering", (RadioStationDTO) currentPlayableBuffering);
            // If buffering ends within 5 seconds, onRadioBufferingEnded cancels this and nothing
            // is logged.
            delayBufferingEventHandler.postDelayed(sendBufferingEvent, 5 * 1000 /* 5 seconds */);
        }
    }

    @Override
    public void onRadioBufferingEnded(RadioStationDTO station) {
        delayBufferingEventHandler.removeCallbacks(sendBufferingEvent);

        // stream_buffering_playable follows only a stream_buffering event that has already been
        // sent.
        if (wasBufferingEventSent) {
            Log.i("tag", "[STREAM-BUFFERING]: Send stream_buffering_playable event of station");
            firebaseLogger.logStreamEvent("stream_buffering_playable", new StationEvent("stream_buffering_playable", station), true);
        }

        // Clearing lets a later buffering of the same station schedule a new event.
        currentPlayableBuffering = null;
    }

    //@formatter:off
    @Override public void onSongPaused(SongDTO playable) {}
    /**
     * Pause, completion and stop callbacks log nothing and leave currentlyPlaying unchanged, so a
     * later start of the same item counts as a resume.
     */
    @Override public void onSongCompleted(SongDTO playable) {}
    @Override public void onEpisodeCompleted(EpisodeDTO playable) {}
    @Override public void onEpisodePaused(EpisodeDTO playable) {}
    @Override public void onRadioStopped(RadioStationDTO playable) {}
    //@formatter:on
}
