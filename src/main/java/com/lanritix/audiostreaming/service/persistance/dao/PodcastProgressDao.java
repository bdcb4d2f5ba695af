/*
 * Room DAO over the podcast_listening_progress_manager table: it reads every row, inserts one, or
 * updates one matched by its id. PodcastProgressDao_Impl implements it.
 */
package com.lanritix.audiostreaming.service.persistance.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;

import java.util.List;

@Dao
public interface PodcastProgressDao {
    @Query("SELECT * FROM podcast_listening_progress_manager")
    List<PodcastListeningProgressManager> getAll();

    /**
     * Conflicts abort, as the INSERT OR ABORT in the implementation shows.
     */
    @Insert
    void insert(PodcastListeningProgressManager podcastListeningProgressManager);

    @Update
    void update(PodcastListeningProgressManager podcastListeningProgressManager);
}
