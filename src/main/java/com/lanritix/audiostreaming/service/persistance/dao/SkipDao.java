/*
 * Room DAO over the skip table: it counts skips since a date, either overall or for one playable,
 * inserts skips and prunes old ones.
 */
package com.lanritix.audiostreaming.service.persistance.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.lanritix.audiostreaming.service.persistance.model.Skip;

import java.util.Date;

@Dao
public interface SkipDao {
    @Query("SELECT COUNT(*) FROM skip WHERE timestamp >= :date")
    int countSkipsFromDate(Date date);

    @Query("SELECT COUNT(*) FROM skip WHERE playable_uuid = :playlistUuid AND timestamp >= :date")
    int countPlaylistSkipsFromDate(String playlistUuid, Date date);

    @Insert
    void insertAll(Skip... skips);

    /**
     * The strict < keeps a skip stamped exactly at date, matching the >= used by the counts.
     */
    @Query("DELETE FROM skip WHERE timestamp < :date")
    void cleanSkipBefore(Date date);
}
