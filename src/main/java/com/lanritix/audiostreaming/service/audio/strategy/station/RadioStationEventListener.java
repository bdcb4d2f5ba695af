/*
 * Translates ExoPlayer state changes for a radio stream into PlaybackStateController states and
 * radio events. It reads the controller and the current station through the owning
 * RadioStreamingStrategy. Only onPlayerStateChanged and onPlayerError do anything, and the other
 * callbacks are empty. previousState remembers the last reported state, so the buffering and
 * buffering-ended events fire once per buffering run rather than on each callback.
 */
package com.lanritix.audiostreaming.service.audio.strategy.station;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

class RadioStationEventListener implements Player.EventListener {
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
    /**
     * Starts as idle, so the first buffering report emits a buffering event.
     */
    private int previousState = Player.STATE_IDLE;
    private RadioStreamingStrategy radioStreamingStrategy;

    public RadioStationEventListener(RadioStreamingStrategy radioStreamingStrategy) {
        this.radioStreamingStrategy = radioStreamingStrategy;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_READY:
                // Buffering-ended is emitted only on a direct step from buffering to ready. Ready
                // reached from idle emits none.
                if (previousState == Player.STATE_BUFFERING) {
                    radioStreamingStrategy.getPlaybackStateController().getEventEmitter().radioBufferingEnded(radioStreamingStrategy.getCurrentlyPlaying());
                }

                // playWhenReady decides between the play state and the pause state. Becoming ready
                // while playing clears the user-pause flag.
                if (playWhenReady) {
                    radioStreamingStrategy.getPlaybackStateController().setPausedByUser(false);
                    radioStreamingStrategy.getPlaybackStateController().setPlayState();
                    radioStreamingStrategy.getPlaybackStateController().getEventEmitter().radioStart(radioStreamingStrategy.getCurrentlyPlaying());
                } else {
                    radioStreamingStrategy.getPlaybackStateController().setPauseState();
                    radioStreamingStrategy.getPlaybackStateController().getEventEmitter().radioStop(radioStreamingStrategy.getCurrentlyPlaying());
                }
                break;
            // An ended or idle player that the user did not pause is reported as buffering. Unlike
            // the buffering case, this is not guarded by previousState, so each such callback
            // emits another buffering event.
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
                if (!radioStreamingStrategy.getPlaybackStateController().isPausedByUser()) {
                    radioStreamingStrategy.getPlaybackStateController().setBufferingState();
                    radioStreamingStrategy.getPlaybackStateController().getEventEmitter().radioBuffering(radioStreamingStrategy.getCurrentlyPlaying());
                }

                break;
            // Clearing the user-pause flag here means a later idle or ended state is reported as
            // buffering.
            case Player.STATE_BUFFERING:
                radioStreamingStrategy.getPlaybackStateController().setBufferingState();
                radioStreamingStrategy.getPlaybackStateController().setPausedByUser(false);

                // Example: buffering, buffering, then ready emits one buffering event, then
                // buffering-ended followed by start or stop.
                if (previousState != Player.STATE_BUFFERING) {
                    radioStreamingStrategy.getPlaybackStateController().getEventEmitter().radioBuffering(radioStreamingStrategy.getCurrentlyPlaying());
                }
                break;

        }

        // Stored for every state, including ones that no case handles.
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
        // Errors are only logged, and no state or event changes here.
        log.e("onPlayerError", "Radio station error", error);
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
