/*
 * Declares the Room database with the skip and podcast_listening_progress_manager tables at schema
 * version 1, using Converters for Date and map fields; each abstract getter hands out the DAO for
 * one table.
 */
package com.lanritix.audiostreaming.service.persistance.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.lanritix.audiostreaming.service.persistance.dao.PodcastProgressDao;
import com.lanritix.audiostreaming.service.persistance.dao.SkipDao;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.persistance.model.Skip;
import com.lanritix.audiostreaming.service.persistance.utils.Converters;

@Database(entities = {Skip.class, PodcastListeningProgressManager.class}, version = 1)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {
    // AppDatabase_Impl creates one SkipDao per database instance on first call and then keeps
    // returning it.
    public abstract SkipDao skipDao();

    public abstract PodcastProgressDao podcastProgressDao();
}
