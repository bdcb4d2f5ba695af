/*
 * Holds one episode's playback state: a progress value and a listened value, both nullable boxed
 * numbers.
 */
package com.lanritix.audiostreaming.service.persistance.model;

public class EpisodeInfo {
    private Double progress;
    private Long listened;

    /**
     * Jackson builds instances through this no-argument constructor and the setters when
     * Converters reads stored progress JSON.
     */
    public EpisodeInfo() {
    }

    public EpisodeInfo(Double progress, Long listened) {
        this.progress = progress;
        this.listened = listened;
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public Long getListened() {
        return listened;
    }

    public void setListened(Long listened) {
        this.listened = listened;
    }
}
