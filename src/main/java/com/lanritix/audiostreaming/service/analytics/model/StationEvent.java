/*
 * Stream event for a radio station. It adds a timer and the station call letters to the base
 * bundle.
 */
package com.lanritix.audiostreaming.service.analytics.model;

import android.os.Bundle;

import com.lanritix.audiostreaming.dto.RadioStationDTO;

public class StationEvent extends StreamEvent {
    String marketName;
    String stationCallLetters;

    public static  String idForEvent(RadioStationDTO dto){
        // Gives "rs-<id>", so station 17 becomes "rs-17".
        return "rs-"+dto.getId();
    }
    public StationEvent(String eventName, RadioStationDTO station) {
        super(idForEvent(station),
                EventCategoryEnum.STATION,
                station.getName(),
                station.getWasAutoPlayed(),
                eventName,
                EventCategoryEnum.STATION,
                station.getAudioStreamSection());

        marketName=station.getMarketName();
        stationCallLetters=station.getStationCallLetters();
    }

    @Override
    public Bundle buildBundle() {
        Bundle bundle =getBaseBundle();
        // The timer reads "0" unless setPlayTriggerTimestamp was called. The call letters then go
        // through sanitize with all other values, so they are sent in lowercase.
        bundle.putString("timer",
                playTriggerTimestamp.toString());
        bundle.putString("station_call_letters", stationCallLetters);
        return sanitizeBundle(bundle);
    }
}
