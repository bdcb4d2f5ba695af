/*
 * Turns repeated "track X is at progress P" reports into start and stop playback events, queued
 * per track id. On the same track it keeps the furthest progress; on a new track it queues a stop
 * for the old one and a start for the new one. Senders peek at an event with getNextStart or
 * getNextStop and remove it by id after delivery. Queues plus current-track state round-trip
 * through toJSONObject and fromJSONString for persistence.
 */
package com.lanritix.audiostreaming.service.napster;

import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NapsterEventCollector {
    private String currentTrack;
    /**
     * Furthest progress reached on the current track. It is reset to 0 whenever the track changes.
     */
    private Long currentTime;
    /**
     * Wall-clock time when the current track's start was queued. It is reused as the timestamp of
     * that track's stop.
     */
    private Long previousStartTime;
    /**
     * Keyed by track id, so a second unsent stop or start for the same track replaces the first.
     * Concurrent maps are used because peeks and removals run unsynchronized on the reporting
     * thread while registerEvent runs on the UI thread.
     */
    ConcurrentMap<String, NapsterEvent> stops = new ConcurrentHashMap<String,NapsterEvent>();
    ConcurrentMap<String, NapsterEvent> starts = new ConcurrentHashMap<String,NapsterEvent>();

    /**
     * Worked example: ("A",3,200) with nothing playing queues start(A, 200, now). Then ("A",7,200)
     * raises currentTime to 7. Then ("B",0,180) queues stop(A, 7, A's start time) and start(B,
     * 180, now).
     */
    public synchronized void registerEvent(String newTrack, Long timeElapsed, Long duration) {
        if (newTrack.equals(this.currentTrack)) {
            // Update the most relevant time we've got of the currently playing track so we need to push the latest one
            currentTime = Math.max(currentTime, timeElapsed);
        } else {
            // If the track has changed, store previous track in the stopQueue
            if (this.currentTrack != null) {
                Log.i("LanritixMP", "napster events / new track detected, stop queued, oldTrack = " + this.currentTrack + ", newTrack = " +
                        newTrack);
                // The stop carries the furthest progress in the same slot where a start carries
                // the track length, and it reuses the start's timestamp.
                stops.put(this.currentTrack, new NapsterEvent(this.currentTrack, currentTime, previousStartTime));
            } else {
                Log.i("LanritixMP", "napster events / newTrack = " + newTrack);
            }
            currentTime = 0L;
            this.currentTrack = newTrack;
            long startTimestamp = new Date().getTime();
            // Add new track to the start queue
            starts.put(this.currentTrack, new NapsterEvent(newTrack, duration, startTimestamp));
            previousStartTime = startTimestamp;
            Log.i("LanritixMP", "napster events / new track queued = " + newTrack + ", tstamp = " + previousStartTime);
        }
    }

    /**
     * Returns the first entry in the map's iteration order, which a ConcurrentHashMap does not tie
     * to insertion order. Returns null when the queue is empty.
     */
    public NapsterEvent getNextStart(boolean removeWhenGet) {
        NapsterEvent nextStart = null;
        if (!starts.isEmpty()) {
            Map.Entry<String, NapsterEvent> entry = starts.entrySet().iterator().next();
            nextStart = entry.getValue();
            if(removeWhenGet) {
                starts.remove(entry.getKey());
                Log.i("LanritixMP", "napster events / getNextStart (and remove) uuid = " + nextStart.getUUID());
            } else {
                Log.i("LanritixMP", "napster events / getNextStart (without removing) uuid = " + nextStart.getUUID());
            }
        }
        return nextStart;
    }

    public NapsterEvent getNextStop(boolean removeWhenGet) {
        NapsterEvent nextStop = null;
        if (!stops.isEmpty()) {
            Map.Entry<String, NapsterEvent> entry = stops.entrySet().iterator().next();
            nextStop = entry.getValue();
            if(removeWhenGet) {
                stops.remove(entry.getKey());
                Log.i("LanritixMP", "napster events / getNextStop (and remove) uuid = " + nextStop.getUUID());
            } else {
                Log.i("LanritixMP", "napster events / getNextStop (without removing) uuid = " + nextStop.getUUID());
            }
        }
        return nextStop;
    }

    /**
     * Returns whether the id was queued. An unknown or already removed id is simply ignored.
     */
    public boolean removeStopEvent(String uuid) {
        Log.i("LanritixMP", "napster events / removeStopEvent " + uuid);
        if(stops.containsKey(uuid)) {
            stops.remove(uuid);
            return true;
        }
        return false;
    }

    public boolean removeStartEvent(String uuid) {
        Log.i("LanritixMP", "napster events / removeStartEvent " + uuid);
        if(starts.containsKey(uuid)) {
            starts.remove(uuid);
            return true;
        }
        return false;
    }

    /**
     * Synchronized with registerEvent so the queues and current-track fields are captured
     * together. Android's JSONObject.put with a null value drops the key, so before any track is
     * registered the three current-track keys are absent.
     */
    public synchronized JSONObject toJSONObject() throws JSONException {
        // Serialize events queue to JSON
        JSONArray startsArray = new JSONArray();
        JSONArray stopsArray = new JSONArray();
        for (Map.Entry<String, NapsterEvent> entry : starts.entrySet()) {
            startsArray.put(entry.getValue().toJSONObject());
        }
        for (Map.Entry<String, NapsterEvent> entry : stops.entrySet()) {
            stopsArray.put(entry.getValue().toJSONObject());
        }

        // Put all json arrays in a json object to persist
        JSONObject json = new JSONObject();
        json.put("starts", startsArray);
        json.put("stops", stopsArray);
        json.put("currentTrack", getCurrentTrack());
        json.put("currentTime", getCurrentTime());
        json.put("previousStartTime", getPreviousStartTime());
        return json;
    }

    /**
     * A null or empty string leaves the collector unchanged. Restored events are merged into the
     * existing queues by id, and a bad entry is logged and skipped. A missing "starts" or "stops"
     * array, or a missing current-track key, throws JSONException. In the last case the queues
     * have already been filled.
     */
    public void fromJSONString(String jsonString) throws JSONException {
        if (jsonString != null && !jsonString.isEmpty()) {
            JSONObject json = new JSONObject(jsonString);

            JSONArray startsArray = json.getJSONArray("starts");
            JSONArray stopsArray = json.getJSONArray("stops");

            int startsLen = startsArray.length();
            for (int i = 0; i < startsLen; i++) {
                try {
                    NapsterEvent startEvent = NapsterEvent.fromJSONObject((JSONObject) startsArray.get(i));
                    starts.put(startEvent.getUUID(), startEvent);
                } catch (JSONException e) {
                    Log.e("NapsterEventCollector", "Error parsing start event at index " + i + " is: " + e.toString());
                }
            }

            int stopsLen = stopsArray.length();

            for (int i = 0; i < stopsLen; i++) {
                try {
                    NapsterEvent stopEvent = NapsterEvent.fromJSONObject((JSONObject) stopsArray.get(i));
                    stops.put(stopEvent.getUUID(), stopEvent);
                } catch (JSONException e) {
                    Log.e("NapsterEventCollector", "Error parsing stop event at index " + i + " is: " + e.toString());
                }
            }

            setCurrentTrack(json.getString("currentTrack"));
            setCurrentTime(json.getLong("currentTime"));
            setPreviousStartTime(json.getLong("previousStartTime"));
        }
    }

    public String getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(String currentTrack) {
        this.currentTrack = currentTrack;
    }

    public Long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Long currentTime) {
        this.currentTime = currentTime;
    }

    public Long getPreviousStartTime() {
        return previousStartTime;
    }

    public void setPreviousStartTime(Long previousStartTime) {
        this.previousStartTime = previousStartTime;
    }
}
