/*
 * Room entity recording one skip of a playable item, keyed by the moment the object was created.
 */
package com.lanritix.audiostreaming.service.persistance.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "skip")
public class Skip {
    /**
     * Stored as epoch milliseconds via Converters, so two instances created in the same
     * millisecond carry equal keys.
     */
    @PrimaryKey
    public Date timestamp = new Date(System.currentTimeMillis());

    @ColumnInfo(name = "playable_uuid")
    public String playableUiid;

    public Skip(String playableUiid) {
        this.playableUiid = playableUiid;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPlayableUiid() {
        return playableUiid;
    }
}
