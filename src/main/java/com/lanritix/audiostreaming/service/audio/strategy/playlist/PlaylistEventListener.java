/*
 * Turns ExoPlayer callbacks during playlist playback into media-session states on the
 * PlaybackStateController and song events on its emitter. It keeps the last player state so that
 * buffering start and end events are emitted only on transitions. When a song ends while
 * playWhenReady is set, it emits completion and asks the strategy to skip to the next song. Player
 * errors set the strategy's error flag, and reaching the ready-and-playing state clears it.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

class PlaylistEventListener implements Player.EventListener {
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    private final PlaybackStateController playbackStateController;
    private final PlaylistStreamingStrategy playlistSreamingStrategy;
    /**
     * Starts as idle, so the first READY callback never emits buffering-ended.
     */
    private int previousState = Player.STATE_IDLE;

    public PlaylistEventListener(PlaylistStreamingStrategy playlistSreamingStrategy, PlaybackStateController controller) {
        this.playbackStateController = controller;
        this.playlistSreamingStrategy = playlistSreamingStrategy;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Maps loading to buffering and not loading to the play state, whatever playWhenReady is.
        if (isLoading) {
            playbackStateController.setBufferingState();
        } else {
            playbackStateController.setPlayState();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                log.d("onPlayerStateChanged", "Buffering");
                playbackStateController.setPausedByUser(false);
                // Repeated BUFFERING callbacks emit songBuffering only once, on entry into
                // buffering.
                if (previousState != Player.STATE_BUFFERING) {
                    playbackStateController.getEventEmitter().songBuffering(playlistSreamingStrategy.getCurrentSong());
                }
                break;
            case Player.STATE_ENDED:
                // The ENDED state is ignored while paused. skip() fetches and dispatches the next
                // song through the strategy.
                if (playWhenReady) {
                    log.d("onPlayerStateChanged", "Ended");
                    playbackStateController.getEventEmitter().songComplete(playlistSreamingStrategy.getCurrentSong());
                    playlistSreamingStrategy.skip();
                }
                break;
            case Player.STATE_IDLE:
                log.d("onPlayerStateChanged", "Idle");
                // Idle is reported to the session as an error state.
                playbackStateController.setErrorState();
                playbackStateController.setPausedByUser(false);

                break;
            case Player.STATE_READY:
                // Buffering-ended is emitted before the play or pause event for the same READY
                // callback.
                if (previousState == Player.STATE_BUFFERING) {
                    playbackStateController.getEventEmitter().songBufferingEnded(playlistSreamingStrategy.getCurrentSong());
                }
                if (playWhenReady) {
                    log.d("onPlayerStateChanged", "Playing");
                    playbackStateController.setPlayState();
                    // Clearing the error flag makes a later play() of the same playlist resume
                    // instead of re-dispatching the current song.
                    playlistSreamingStrategy.setPlayerError(false);
                    playbackStateController.getEventEmitter().songStart(playlistSreamingStrategy.getCurrentSong());
                    playbackStateController.setPausedByUser(false);
                } else {
                    log.d("onPlayerStateChanged", "Paused");
                    playbackStateController.setPauseState();
                    playbackStateController.getEventEmitter().songPause(playlistSreamingStrategy.getCurrentSong());
                }
                break;
        }
        // Updated after every callback, including states the switch does not handle.
        previousState = playbackState;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // PlaylistStreamingStrategy.play reads this flag to restart the current song rather than
        // resume.
        playlistSreamingStrategy.setPlayerError(true);
        log.e("onPlayerError", "Playlist station error", error);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }
}
