/*
 * A playlist of SongDTO items with a song count, update time, per-language translations, hotspots
 * and a mockAds flag. Its metadata builder is empty and delivered synchronously, and its type and
 * shortUid fields shadow the parent's.
 */
package com.lanritix.audiostreaming.dto;

import android.support.v4.media.MediaMetadataCompat;

import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.TaskCallback;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PlaylistDTO extends PlayableDTO {
    /**
     * Defaults to playlist; getType and setType use this field, not PlayableDTO.type.
     */
    protected PlayableType type = PlayableType.playlist;
    private List<SongDTO> songs;
    /**
     * Held separately from songs, so it need not equal songs.size(), and either one may be null.
     */
    private Integer songCount;
    protected Date updatedAt;
    private Map<LanguageEnum, TranslationDTO> translations;
    private List<HotspotSmallDTO> hotspots;
    /**
     * Separate from PlayableDTO.shortUid; the overriding accessors read and write only this copy.
     */
    private String shortUid;
    private boolean mockAds;

    @Override
    public void getMetadataBuilder(TaskCallback<MediaMetadataCompat.Builder, java.lang.Void> callback) {
        // Unlike EpisodeDTO and RadioStationDTO, the callback fires on the caller's thread before
        // this method returns, with no title or art set.
        callback.onTaskComplete(new MediaMetadataCompat.Builder(), null);
    }

    public PlayableType getType() {
        return type;
    }

    public void setType(PlayableType type) {
        this.type = type;
    }

    public List<SongDTO> getSongs() {
        return songs;
    }

    public void setSongs(List<SongDTO> songs) {
        this.songs = songs;
    }

    public Map<LanguageEnum, TranslationDTO> getTranslations() {
        return translations;
    }

    public void setTranslations(Map<LanguageEnum, TranslationDTO> translations) {
        this.translations = translations;
    }

    public Integer getSongCount() {
        return songCount;
    }

    public void setSongCount(Integer songCount) {
        this.songCount = songCount;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<HotspotSmallDTO> getHotspots() {
        return hotspots;
    }

    public void setHotspots(List<HotspotSmallDTO> hotspots) {
        this.hotspots = hotspots;
    }

    @Override
    public String getShortUid() {
        return shortUid;
    }

    @Override
    public void setShortUid(String shortUid) {
        this.shortUid = shortUid;
    }

    public boolean getMockAds() {
        return mockAds;
    }

    public void setMockAds(boolean mockAds) {
        this.mockAds = mockAds;
    }
}
