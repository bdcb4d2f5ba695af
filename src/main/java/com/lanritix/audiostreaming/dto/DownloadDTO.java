/*
 * Holds one download record's id, title, stream URL, provider and a raw playable-type string, and
 * exposes that string only after converting it to PlayableType.
 */
package com.lanritix.audiostreaming.dto;

public class DownloadDTO {
    private String downloadId;
    private String playableType;
    private String title;
    private String streamUrl;
    private PodcastProviderTypes providerType;

    public PlayableType getPlayableType() {

        // Matching is exact and case-sensitive, and a null playableType makes the switch throw
        // NullPointerException.
        switch (playableType) {
            case "episode":
                return PlayableType.episode;
            case "podcast":
                return PlayableType.podcast;
            case "song":
                return PlayableType.song;
            case "playlist":
                return PlayableType.playlist;
            case "station":
                return PlayableType.station;
        }

        // Any other string, including "ad", which PlayableType also defines, yields null.
        return null;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public String getTitle() {
        return title;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public PodcastProviderTypes getProviderType() {
        return providerType;
    }

    public void setProviderType(PodcastProviderTypes providerType) {
        this.providerType = providerType;
    }
}
