/*
 * Describes one playable episode: its stream URL, duration, parent podcast, provider, two
 * revocation dates and cached artwork, on top of the shared PlayableDTO fields. Player metadata is
 * built on a fresh background thread and handed to the callback. buildMediaSource returns a lambda
 * that turns a data-source string into an ExoPlayer DefaultDataSourceFactory carrying the device
 * user agent. Its own type and shortUid fields shadow the parent's, so the overridden accessors
 * read and write only these copies.
 */
package com.lanritix.audiostreaming.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.player.datasource.DataSourceFactoryFactory;
import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.TaskCallback;
import com.lanritix.audiostreaming.utils.DeviceSettingsService;

import java.util.Date;

public class EpisodeDTO extends PlayableDTO {
    private String streamUrl;
    private Integer duration;
    private String parentPodcastTitle;
    private String parentPodcastId;
    private String externalId;
    private PodcastProviderTypes providerType;
    private String shortUid;
    private Date revokedDate;
    private Date revokedDateNapster;

    /**
     * Shadows the public PlayableDTO.type; getType and setType here use this field, so the
     * parent's field stays null unless assigned directly.
     */
    protected PlayableType type = PlayableType.episode;

    private Bitmap art;

    @Override
    public void getMetadataBuilder(TaskCallback<MediaMetadataCompat.Builder, Void> callback) {
        // The callback runs on this new thread, not the caller's, and the builder it receives
        // carries only the title.
        new Thread(()-> {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getName());

            callback.onTaskComplete(builder, null);
        }).start();
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    @Override
    public PlayableType getType() {
        return type;
    }

    public void setType(PlayableType type) {
        this.type = type;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Date getRevokedDate() {
        return revokedDate;
    }

    public void setRevokedDate(Date revokedDate) {
        this.revokedDate = revokedDate;
    }
    /**
     * Kept in a separate field from revokedDate, and each pair of accessors touches only its own
     * field.
     */
    public Date getRevokedDateNapster() {
        return revokedDateNapster;
    }

    public void setRevokedDateNapster(Date revokedDate) {
        this.revokedDateNapster = revokedDate;
    }

    public String getParentPodcastTitle() {
        return parentPodcastTitle;
    }

    public void setParentPodcastTitle(String parentPodcastTitle) {
        this.parentPodcastTitle = parentPodcastTitle;
    }

    public String getParentPodcastId() {
        return parentPodcastId;
    }

    public void setParentPodcastId(String parentPodcastId) {
        this.parentPodcastId = parentPodcastId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Bitmap getArt() {
        return art;
    }

    public void setArt(Bitmap art) {
        this.art = art;
    }

    /**
     * Prepends a literal "a", so a null shortUid gives "anull".
     */
    public String getShortUidForRequest() {
        return "a" + shortUid;
    }

    @Override
    public String getShortUid() {
        return shortUid;
    }

    @Override
    public void setShortUid(String shortUid) {
        this.shortUid = shortUid;
    }

    public PodcastProviderTypes getProviderType() {
        return providerType;
    }

    public void setProviderType(PodcastProviderTypes providerType) {
        this.providerType = providerType;
    }

    public DataSourceFactoryFactory buildMediaSource(
        final Context context,
        MediaLoaderService mediaLoaderService
    ) {
        // http and https strings and all other strings get the same DefaultDataSourceFactory, and
        // a null dataSource throws NullPointerException from matches.
        return (String dataSource) -> {
            if (dataSource.matches("^(http|https)://.*$")) {
                return new DefaultDataSourceFactory(context, DeviceSettingsService.getUserAgent());
            }
            return new DefaultDataSourceFactory(context, DeviceSettingsService.getUserAgent());
        };
    }
}
