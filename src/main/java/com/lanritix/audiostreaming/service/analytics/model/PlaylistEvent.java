/*
 * Stream event for a whole playlist. It adds a timer key to the shared base bundle.
 */
package com.lanritix.audiostreaming.service.analytics.model;

import android.os.Bundle;

import com.lanritix.audiostreaming.dto.PlaylistDTO;

public class PlaylistEvent extends StreamEvent {

    /**
     * Gives "pl-<id>", so playlist 42 becomes "pl-42". SongEvent uses the same id, so song events
     * carry their playlist's audiostream_id.
     */
    public static  String idForEvent(PlaylistDTO dto){
        return "pl-"+dto.getId();
    }
    public PlaylistEvent(String eventName, PlaylistDTO playlist) {
        super(idForEvent(playlist),
                EventCategoryEnum.PLAYLIST,
                playlist.getName(),
                playlist.getWasAutoPlayed(),
                eventName,
                EventCategoryEnum.PLAYLIST,
                playlist.getAudioStreamSection());
    }

    @Override
    public Bundle buildBundle() {
        Bundle bundle =getBaseBundle();

        // The timer is the decimal form of playTriggerTimestamp, which reads "0" unless
        // setPlayTriggerTimestamp was called.
        bundle.putString("timer",
                playTriggerTimestamp.toString());

        return sanitizeBundle(bundle);
    }
}
