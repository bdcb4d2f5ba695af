/*
 * Mutable holder for one snapshot of player state: playing status, content mode, current item,
 * progress and duration, error text, ad URLs and two tracking strings. The constructor gives every
 * field a non-null starting value, so a fresh instance reads as a stopped, pristine player with
 * empty strings and zero numbers. Each setter then overwrites one field with no checks.
 */
package com.lanritix.audiostreaming.service.status.dto;

public class MediaStatusDTO {

    private PlayingStatus 			playingStatus;
    private PlayerMode 				mode;
    private String 					adUrl;
    private String 					title;
    /**
     * Boxed, unlike the double fields, so the setter can store null and the getter then returns
     * null.
     */
    private Integer 				remainingEpisodeCount;
    private double 					progress;
    /**
     * Held as a double, not an integral type, and its getter and setter also use double.
     */
    private double 					currentItemId;
    /**
     * After construction an empty string, not null, means no error, but setError also accepts
     * null.
     */
    private String 					error;
    private double 					duration;
    private String 					adClickUrl;
    /**
     * Both tracking fields are opaque strings here, and nothing in this class parses or checks
     * their contents.
     */
    private String 					podcastTrackingDictionary;
    private String 					downloadTrackingDictionary;

    public MediaStatusDTO() {
        this.remainingEpisodeCount = 0;
        this.progress = 0;
        this.currentItemId = 0;
        this.error = "";
        this.duration = 0;
        this.adClickUrl = "";
        this.playingStatus = PlayingStatus.STOPPED;
        this.mode = PlayerMode.PRISTINE;
        this.adUrl = "";
        this.title = "";
        this.progress = 0;
        this.currentItemId = 0;
        this.error = "";
        this.duration = 0;
        this.remainingEpisodeCount = 0;
        this.podcastTrackingDictionary = "";
        this.downloadTrackingDictionary = "";
    }

    public PlayingStatus getPlayingStatus() {
        return playingStatus;
    }

    public Integer getRemainingEpisodeCount() {
        return this.remainingEpisodeCount;
    }

    public void setRemainingEpisodeCount(Integer episodeCount) {
        this.remainingEpisodeCount = episodeCount;
    }

    public void setPlayingStatus(PlayingStatus playingStatus) {
        this.playingStatus = playingStatus;
    }

    public PlayerMode getMode() {
        return this.mode;
    }

    public void setMode(PlayerMode mode) {
        this.mode = mode;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public double getCurrentItemId() {
        return currentItemId;
    }

    public void setCurrentItemId(double currentItemId) {
        this.currentItemId = currentItemId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getPodcastTrackingDictionary() {
        return podcastTrackingDictionary;
    }

    public String getDownloadTrackingDictionary() {
        return this.downloadTrackingDictionary;
    }

    public void setPodcastTrackingDictionary(String podcastTrackingDictionary) {
        this.podcastTrackingDictionary = podcastTrackingDictionary;
    }

    public void setDownloadTrackingDictionary(String downloadTrackingDictionary) {
        this.downloadTrackingDictionary = downloadTrackingDictionary;
    }

    /**
     * The parameter name differs, but it sets the same adClickUrl field that getAdClickUrl
     * returns.
     */
    public void setAdClickUrl(String podcastAdClickUrl) {
        this.adClickUrl = podcastAdClickUrl;
    }

    public String getAdClickUrl() {
        return this.adClickUrl;
    }
}
