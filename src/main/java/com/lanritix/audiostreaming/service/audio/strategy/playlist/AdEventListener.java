/*
 * Reports tracking events for ad songs in a playlist: a start event, first-quartile, middle and
 * third-quartile events while the ad plays, and a completion event. It receives playback events
 * through the controller's event emitter, and a started ad song becomes currentAd and starts a
 * repeating check on a single-thread scheduler. Each check runs while that ad is still the
 * controller's current item, estimates elapsed play time, and sends the next quartile event once
 * its threshold is passed. Completion, radio start, podcast selection and playlist selection
 * cancel the check. releaseResources unregisters the listener and shuts the scheduler down.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist;

import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.audio.state.PlaybackListener;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.http.PlaylistAdService;
import com.lanritix.audiostreaming.service.status.MediaStatus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdEventListener implements PlaybackListener {
    private final String TAG = "AdEventListener";
    private PlaylistAdService playlistAdService;
    private PlaybackStateController playbackStateController;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledAdProgressCheck;
    private SongDTO currentAd;
    private Double progressForNextEvent;
    private Integer estimatedProgress;
    private MediaStatus mediaStatus;

    AdEventListener(PlaybackStateController playbackStateController, PlaylistAdService playlistAdService, MediaStatus mediaStatus) {
        this.playbackStateController = playbackStateController;
        this.playlistAdService = playlistAdService;
        // Registers itself with the emitter here, so it receives events until releaseResources.
        this.playbackStateController.getEventEmitter().addPlaybackListener(this);
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.mediaStatus = mediaStatus;
    }

    @Override
    public void onRadioStarted(RadioStationDTO radioDTO) {
        finishAdProgressCheck();
    }

    @Override
    public void onRadioStopped(RadioStationDTO radioDTO) {

    }

    @Override
    public void onRadioBuffering(RadioStationDTO radioDTO) {

    }

    @Override
    public void onRadioBufferingEnded(RadioStationDTO radioDTO) {

    }

    @Override
    public void onSongStarted(SongDTO songDTO) {
        // Songs that are not ads are ignored, so regular tracks never start a progress check.
        if (songDTO.isAd()) {
            Log.i(TAG, "Sending started playlist ad event");
            currentAd = songDTO;
            playlistAdService.notifyAdPlaying(songDTO.getAdTrackingEvents().getStartEventUrls());
            // startAdProgressCheck cancels any check still running from a previous ad before
            // scheduling a new one.
            startAdProgressCheck();
        }
    }

    @Override
    public synchronized void onSongCompleted(SongDTO songDTO) {
        if (songDTO.isAd()) {
            Log.i(TAG, "Sending finished playlist ad event");
            playlistAdService.notifyAdPlaying(songDTO.getAdTrackingEvents().getCompleteEventUrls());
            finishAdProgressCheck();
            // With currentAd null, later ticks do nothing until the next ad starts.
            currentAd = null;
        }
    }

    @Override
    public void onSongPaused(SongDTO songDTO) {

    }

    @Override
    public void onSongBuffering(SongDTO songDTO) {

    }

    @Override
    public void onSongBufferingEnded(SongDTO songDTO) {

    }

    @Override
    public void onPodcastSelected(PodcastDTO podcastDTO) {
        finishAdProgressCheck();
    }

    @Override
    public void onPlaylistSelected(PlaylistDTO playlistDTO) {
        finishAdProgressCheck();
    }

    @Override
    public void onEpisodeStarted(EpisodeDTO episodeDTO) {

    }

    @Override
    public void onEpisodePaused(EpisodeDTO episodeDTO) {

    }

    @Override
    public void onEpisodeCompleted(EpisodeDTO episodeDTO) {

    }

    /**
     * Thresholds are reset for each ad. The first tick runs after 1 second and later ticks every 2
     * seconds, so estimatedProgress starts at 1 and grows by 2 per playing tick, counting seconds
     * of play.
     */
    private void startAdProgressCheck() {
        finishAdProgressCheck();
        progressForNextEvent = 0.25;
        estimatedProgress = 1;
        scheduledAdProgressCheck = executor.scheduleAtFixedRate(() -> {
            adProgressCheck();
        }, 1, 2, TimeUnit.SECONDS);
    }

    private void finishAdProgressCheck() {
        // cancel(false) lets a tick that is already running finish. The counters are only reset
        // when a live check is cancelled.
        if (scheduledAdProgressCheck != null && !scheduledAdProgressCheck.isCancelled()) {
            Log.i(TAG, "Canceling current progress check");
            scheduledAdProgressCheck.cancel(false);
            progressForNextEvent = 0.25;
            estimatedProgress = 1;
        }
    }

    public void releaseResources() {
        // The listener is removed before shutdown, so no later ad start can try to schedule on the
        // stopped executor.
        playbackStateController.getEventEmitter().removePlaybackListener(this);
        executor.shutdown();
    }

    private synchronized void adProgressCheck() {
        // Ticks do nothing when no ad is current or when the controller has moved to another item.
        if (currentAd != null && currentAd.getId() == playbackStateController.getCurrentPlaying().getId()) {
            // Ticks in any state other than playing return before the estimate grows, so pauses and
            // buffering do not count as progress.
            if (playbackStateController.getState() != PlaybackStateCompat.STATE_PLAYING) {
                return;
            }
            // Example with a 30-second ad: ticks estimate 1, 3, 5, 7 and 9, giving 7/30 = 0.23,
            // which is below 0.25, and then 9/30 = 0.3, which fires the first quartile.
            double progress = estimatedProgress;
            double total = currentAd.getDuration();
            double relativeProgress = progress / total;
            Log.i(TAG, "Progress (%): " + relativeProgress + " (" + estimatedProgress + "/" + currentAd.getDuration() + ")");
            // At most one event fires per tick. For a 4-second ad, tick 1 gives 1/4 = 0.25 (first
            // quartile), tick 2 gives 3/4 (middle) and tick 3 gives 5/4 (third quartile).
            if (relativeProgress >= progressForNextEvent) {
                // Exact equals on Double works here because steps of 0.25 from 0.25 are exact in
                // binary floating point.
                if (progressForNextEvent.equals(0.25)) {
                    Log.i(TAG, "Sending first quarter playlist ad event on progress: (" + estimatedProgress + "/" + currentAd.getDuration() + ")");
                    playlistAdService.notifyAdPlaying(currentAd.getAdTrackingEvents().getFirstQuartileEventUrls());
                } else if (progressForNextEvent.equals(0.5)) {
                    Log.i(TAG, "Sending medium playlist ad event on progress: (" + estimatedProgress + "/" + currentAd.getDuration() + ")");
                    playlistAdService.notifyAdPlaying(currentAd.getAdTrackingEvents().getMediumEventUrls());
                } else if (progressForNextEvent.equals(0.75)) {
                    Log.i(TAG, "Sending third quarter playlist ad event on progress: (" + estimatedProgress + "/" + currentAd.getDuration() + ")");
                    playlistAdService.notifyAdPlaying(currentAd.getAdTrackingEvents().getThirdQuartileEventUrls());
                }
                // After 0.75 the threshold becomes 1.0, and no branch sends anything for that
                // value.
                progressForNextEvent += 0.25;
            }
            estimatedProgress += 2;
        }
    }
}
