/*
 * Tracks one podcast's episodes: status maps an episode id to its EpisodeInfo, and last holds the
 * id of the episode recorded most recently.
 */
package com.lanritix.audiostreaming.service.persistance.model;

import java.util.HashMap;
import java.util.Map;

public class PodcastProgress {

    private Map<String, EpisodeInfo> status;
    private String last;

    /**
     * Leaves status null; Jackson fills it through setStatus when reading JSON.
     */
    public PodcastProgress() {

    }

    /**
     * Starts a fresh map containing only this episode and marks that episode as last.
     */
    public PodcastProgress(String episodeUid, Double progress, Long listened) {
        this.status = new HashMap<>();
        status.put(episodeUid, new EpisodeInfo(progress, listened));
        this.last = episodeUid;
    }

    public void setStatus(Map<String, EpisodeInfo> status) {
        this.status = status;
    }

    public Map<String, EpisodeInfo> getStatus() {
        return status;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }
}
