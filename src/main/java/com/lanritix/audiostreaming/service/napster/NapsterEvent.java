package com.lanritix.audiostreaming.service.napster;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playback start or stop report for a track: its uuid, the duration or progress reported and
 * the timestamp of the track's start.
 */
public class NapsterEvent {
    private final String UUID;
    private final Long duration;
    private final Long timestamp;

    public NapsterEvent(String uuid, Long duration, Long timestamp) {
        this.UUID = uuid;
        this.duration = duration;
        this.timestamp = timestamp;
    }

    public String getUUID() {
        return UUID;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", UUID);
        json.put("duration", duration);
        json.put("timestamp", timestamp);
        return json;
    }

    public static NapsterEvent fromJSONObject(JSONObject json) throws JSONException {
        return new NapsterEvent(json.getString("uuid"), json.getLong("duration"), json.getLong("timestamp"));
    }
}
