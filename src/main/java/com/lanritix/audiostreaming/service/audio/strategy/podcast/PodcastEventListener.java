/*
 * Translates ExoPlayer events for podcast playback into PlaybackStateController states and episode
 * events, and passes player end and error back to PodcastStreamingStrategy. Player state changes
 * set the play, pause or buffering state, emit episode start, pause and completion events, and
 * reset the paused-by-user flag in every case except paused. An ended episode makes the strategy
 * skip to the next one. A player error sets the strategy's error flag, and a later
 * ready-and-playing state clears it.
 */
package com.lanritix.audiostreaming.service.audio.strategy.podcast;

import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

/**
 *  Listen for changes in the native player to sync that with the Lanritix instance
 *      - When you're buffering, player is also in a play state from the native player
 *
 */
class PodcastEventListener implements Player.EventListener {

    private final PlaybackStateController playbackStateController;
    private final PodcastStreamingStrategy podcastSreamingStrategy;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();


    public PodcastEventListener(PodcastStreamingStrategy podcastStreamingStrategy, PlaybackStateController playbackStateController) {
        this.playbackStateController = playbackStateController;
        this.podcastSreamingStrategy = podcastStreamingStrategy;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Runs independently of onPlayerStateChanged. The flag also changes while audio plays
        // or stays paused, which a loading change leaves as they are.
        int state = playbackStateController.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            return;
        }
        // From any state other than playing or paused, loading true means buffering and loading
        // false means play.
        if (isLoading) {
            playbackStateController.setBufferingState();
        } else {
            playbackStateController.setPlayState();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady,
                                     int playbackState) {
        switch (playbackState) {
            case Player.STATE_ENDED:
                // An end reached while paused is ignored; otherwise the completion event is
                // emitted for the current episode before skip replaces that episode.
                if (playWhenReady) {
                    log.d("onPlayerStateChanged", "Ended");
                    playbackStateController.getEventEmitter().episodeComplete(podcastSreamingStrategy.getCurrentEpisode());
                    podcastSreamingStrategy.skip();
                }
                break;
            case Player.STATE_READY:

                // playWhenReady tells playing from paused, since ExoPlayer reports READY in both
                // cases.
                if (playWhenReady) {
                    log.d("onPlayerStateChanged", "Playing");
                    playbackStateController.setPlayState();
                    // Clearing the error here means a later play call resumes instead of
                    // re-dispatching the episode.
                    podcastSreamingStrategy.setPlayerError(false);
                    playbackStateController.getEventEmitter().episodeStart(podcastSreamingStrategy.getCurrentEpisode());
                    // Reset the paused by user flag
                    playbackStateController.setPausedByUser(false);
                } else {
                    log.d("onPlayerStateChanged", "Paused");
                    playbackStateController.setPauseState();
                    // Unlike the other branches, a READY state without playWhenReady leaves
                    // pausedByUser unchanged.
                    playbackStateController.getEventEmitter().episodePause(podcastSreamingStrategy.getCurrentEpisode());
                }

                break;
            case Player.STATE_BUFFERING:
                log.d("onPlayerStateChanged", "Buffering");
                playbackStateController.setBufferingState();
                // Reset the paused by user flag
                playbackStateController.setPausedByUser(false);
                break;
            case Player.STATE_IDLE:
                log.d("onPlayerStateChanged", "Idle");
                // IDLE is also reported as buffering, so this listener never sets a stopped state.
                playbackStateController.setBufferingState();
                // Reset the paused by user flag
                playbackStateController.setPausedByUser(false);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Flag the error so the next play request restarts the current episode
        podcastSreamingStrategy.setPlayerError(true);
        log.e("onPlayerError", "Podcast error", error);
    }

    // Interface methods that we don't care about
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
                                TrackSelectionArray trackSelections) {
    }
}
