/*
 * Room entity that stores all podcast progress in one row; the string-keyed map of PodcastProgress
 * goes into a TEXT column through Converters.
 */
package com.lanritix.audiostreaming.service.persistance.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Map;

@Entity(tableName = "podcast_listening_progress_manager")
public class PodcastListeningProgressManager {
    /**
     * Every new instance defaults to id 1, so each save targets the same single row.
     */
    @PrimaryKey
    public Long id = 1L;

    private Map<String, PodcastProgress> podcasts;

    public void setPodcasts(Map<String, PodcastProgress> podcasts) {
        this.podcasts = podcasts;
    }

    public Map<String, PodcastProgress> getPodcasts() {
        return podcasts;
    }
}
