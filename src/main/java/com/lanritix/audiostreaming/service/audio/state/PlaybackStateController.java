/*
 * Keeps a media session's playback state and metadata in step with playback. It also holds the
 * current item, playlist, podcast and pause and interruption flags for other code to read. Each
 * state setter reuses one PlaybackStateCompat.Builder and publishes the result to the session. The
 * stopped state offers only prepare and play; the other states offer the full action set. Setting
 * the current item clears station metadata and publishes session metadata through the item's
 * builder callback. getMode maps the current item's type to a player mode.
 */
package com.lanritix.audiostreaming.service.audio.state;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlayableType;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.service.audio.strategy.StateControlStrategy;
import com.lanritix.audiostreaming.service.status.dto.PlayerMode;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

public class PlaybackStateController implements StateControlStrategy {

    private final MediaSessionCompat mediaSession;
    private final PlaybackStateCompat.Builder psBuilder;
    private final PlaybackEventEmitter eventEmitter;

    /**
     * The playlist and podcast are only stored here; currentPlaying alone drives metadata and
     * mode.
     */
    private PlaylistDTO currentPlaylist;
    private PodcastDTO currentPodcast;
    private PlayableDTO currentPlaying;

    private boolean pausedByUser = false;
    private boolean isOnAudioInterruption = false;

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private String adUrl;
    private String radioStationMetadata;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    public PlaybackStateController(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        this.psBuilder = new PlaybackStateCompat.Builder();

        // The session gets a stopped state from construction, so getState has a state to read
        // before any playback.
        setStopState();
        eventEmitter = new PlaybackEventEmitter();
    }

    @Override
    public void setStopState() {
        // The builder is shared, so each setter sets both actions and state to avoid leaving
        // values from an earlier call.
        setState(psBuilder
                .setActions(PlaybackStateCompat.ACTION_PREPARE | PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1)
                .build());
    }

    @Override
    public void setPlayState() {
        // The position is always reported as 0 at speed 1, so session controllers do not see real
        // progress.
        PlaybackStateCompat state = psBuilder
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                .setActions(getActions())
                .build();

        mediaSession.setPlaybackState(state);
    }

    @Override
    public void setPauseState() {
        PlaybackStateCompat state = psBuilder
                .setActions(getActions())
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1)
                .build();

        mediaSession.setPlaybackState(state);
    }

    @Override
    public void setBufferingState() {
        setState(psBuilder
                .setActions(getActions())
                .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1)
                .build());
    }

    @Override
    public void setErrorState() {

        PlaybackStateCompat state = psBuilder
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 1)
                .setActions(getActions())
                .build();

        mediaSession.setPlaybackState(state);
    }

    public void setRadioStationMetadata(String stationMetadata) {

        // Only station items take this text; for any other item, or none, the call does nothing.
        // The cast relies on station-type items being RadioStationDTO.
        if (currentPlaying != null && currentPlaying.getType() == PlayableType.station) {
            ((RadioStationDTO) currentPlaying).setStationMetadata(stationMetadata);
            setMetadata();
        }
    }

    public void setAdPlaying() {
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public PlaylistDTO getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void setCurrentPlaylist(PlaylistDTO currentPlaylist) {
        this.currentPlaylist = currentPlaylist;
    }

    public PodcastDTO getCurrentPodcast() {
        return currentPodcast;
    }

    public void setCurrentPodcast(PodcastDTO currentPodcast) {
        this.currentPodcast = currentPodcast;
    }

    /**
     * Includes skip-to-next, but not skip-to-previous or seek.
     */
    private long getActions() {
        return PlaybackStateCompat.ACTION_PREPARE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
    }

    private void setMetadata() {
        if (currentPlaying == null) {
            return;
        }

        // The item builds its metadata and hands the builder to onMetadataBuild, which publishes
        // it to the session.
        currentPlaying.getMetadataBuilder(this::onMetadataBuild);
    }

    private void onMetadataBuild(MediaMetadataCompat.Builder metadataBuilder, Void aVoid) {
        mediaSession.setMetadata(metadataBuilder.build());
    }

    public int getState() {
        // Reads the state back from the session, so it reflects the last state setter called.
        return mediaSession.getController().getPlaybackState().getState();
    }

    private void setState(PlaybackStateCompat state) {
        mediaSession.setPlaybackState(state);
    }

    public PlayableDTO getCurrentPlaying() {
        return currentPlaying;
    }

    public void setCurrentPlaying(PlayableDTO currentPlaying) {
        this.currentPlaying = currentPlaying;
        // Clears the previous station text first. For a station item, that call already publishes
        // metadata, so the metadata is published twice.
        this.setRadioStationMetadata(null);
        setMetadata();
    }

    public PlayerMode getMode() {

        if (currentPlaying == null || currentPlaying.getType() == null) {
            return PlayerMode.PRISTINE;
        }

        switch (currentPlaying.getType()) {

            // Songs and playlists both map to playlist mode. A missing item or a missing type
            // gives pristine mode.
            case song:
            case playlist:
                return PlayerMode.PLAYLIST;
            case station:
                return PlayerMode.STATION;
            case podcast:
                return PlayerMode.PODCAST;
            default:
                return PlayerMode.PRISTINE;
        }
    }

    /**
     * Only the setter changes this flag; setPauseState leaves it alone.
     */
    public boolean isPausedByUser() {
        return pausedByUser;
    }

    public void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }

    public PlaybackEventEmitter getEventEmitter() {
        return this.eventEmitter;
    }

    @Override
    public boolean isSessionActive() {
        return mediaSession.isActive();
    }

    public boolean isOnAudioInterruption() {
        return isOnAudioInterruption;
    }

    /**
     * This flag is only stored; no state setter reads or changes it.
     */
    public void audioInterruption(boolean isOnAudioInterruption) {
        this.isOnAudioInterruption = isOnAudioInterruption;
    }
}
