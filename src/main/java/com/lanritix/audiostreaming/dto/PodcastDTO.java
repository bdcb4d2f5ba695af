/*
 * Models a podcast with its episode list, episode count, translations, update time, provider and a
 * connectionOk flag. getSongs/setSongs and getEpisodes/setEpisodes share the single episodes
 * field, so a list set through one pair is what the other returns. getMetadataBuilder completes at
 * once on the calling thread with an empty builder.
 */
package com.lanritix.audiostreaming.dto;

import android.support.v4.media.MediaMetadataCompat;

import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.TaskCallback;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Podcast with its episodes. Its own type field shadows PlayableDTO.type and defaults to podcast.
 */
public class PodcastDTO extends PlayableDTO {
    protected PlayableType type = PlayableType.podcast;
    private Map<LanguageEnum, TranslationDTO> translations;
    protected Date updatedAt;
    /**
     * Shadows PlayableDTO.shortUid; the overridden accessors use only this copy.
     */
    private String shortUid;
    private List<EpisodeDTO> episodes;
    /**
     * Stored apart from episodes and never derived from its size.
     */
    private Integer episodeCount;
    private boolean connectionOk;
    private PodcastProviderTypes providerType;

    @Override
    public void getMetadataBuilder(TaskCallback<MediaMetadataCompat.Builder, java.lang.Void> callback) {
        // The callback fires synchronously before return, with no title, art or other keys set.
        callback.onTaskComplete(new MediaMetadataCompat.Builder(), null);
    }

    public PlayableType getType() {
        return type;
    }

    public void setType(PlayableType type) {
        this.type = type;
    }

    /**
     * Throws NullPointerException if episodes is null and IndexOutOfBoundsException if it is
     * empty; there is no fallback.
     */
    public EpisodeDTO firstEpisode() {
        return getEpisodes().get(0);
    }

    /**
     * Alias over episodes, typed as EpisodeDTO rather than SongDTO as in PlaylistDTO.
     */
    public List<EpisodeDTO> getSongs() {
        return episodes;
    }

    public void setSongs(List<EpisodeDTO> songs) {
        this.episodes = songs;
    }

    public Map<LanguageEnum, TranslationDTO> getTranslations() {
        return translations;
    }

    public void setTranslations(Map<LanguageEnum, TranslationDTO> translations) {
        this.translations = translations;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String getShortUid() {
        return shortUid;
    }

    @Override
    public void setShortUid(String shortUid) {
        this.shortUid = shortUid;
    }

    public List<EpisodeDTO> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<EpisodeDTO> episodes) {
        this.episodes = episodes;
    }

    public Integer getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(Integer episodeCount) {
        this.episodeCount = episodeCount;
    }

    public boolean getConnectionOk() {
        return connectionOk;
    }

    public void setConnectionOk(boolean connectionOk) {
        this.connectionOk = connectionOk;
    }

    public PodcastProviderTypes getProviderType() {
        return providerType;
    }

    public void setProviderType(PodcastProviderTypes providerType) {
        this.providerType = providerType;
    }
}
