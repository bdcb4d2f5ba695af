/*
 * Categories of streamable content, each with a lowercase message. getMessage provides the
 * audiostream_station_type value, so STATION gives "radio station".
 */
package com.lanritix.audiostreaming.service.analytics.model;

public enum EventCategoryEnum {
    SONG("song"),
    PLAYLIST("playlist"),
    STATION("radio station"),
    PODCAST("podcast"),
    EPISODE("episode");
    private final String message;
    EventCategoryEnum(String message) {
        this.message = message;
    }
    public String getMessage(){
        return message;
    }
}
