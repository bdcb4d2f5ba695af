/*
 * Counts minutes of playback and turns them into heartbeat analytics events for FirebaseLogger. A
 * caller invokes minute once per elapsed minute. Every fifth call sends a heartbeat worth 5 and
 * restarts the count. flush sends whatever partial count remains, and toJSONObject snapshots that
 * remaining count so it can be stored and later replayed through sendEventFromStorage. The counter
 * fiveMinutesCount is shared by all these paths, so a send from one clears what the others would
 * see.
 */
package com.lanritix.audiostreaming.service.heartbeat;

import android.os.Bundle;
import android.util.Log;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlayableType;
import com.lanritix.audiostreaming.service.analytics.FirebaseLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatSender {

    private final String TAG = "HeartBeatLogger";
    /**
     * Last event type and value, written by dataToPersist each time sendEvent handles a playlist,
     * station or podcast.
     */
    private String typePersist;
    private String valuePersist;
    /**
     * Holds the value of the heartbeat being sent. informAndSendEvent reads this field rather than
     * its own parameter, so the field must be set before that call.
     */
    private int valueOfHeartBeat;
    private int countTime;
    /**
     * Minutes counted since the last send, from 0 to 5. minute clears it on reaching 5, and flush
     * clears it whenever it sends.
     */
    private int fiveMinutesCount;
    private final FirebaseLogger firebaseLogger;
    private PlayableDTO currentPlayable;

    public HeartBeatSender(FirebaseLogger firebaseLogger) {
        this.firebaseLogger = firebaseLogger;
    }

    /**
     * Drops the partial count without sending it, unlike flush.
     */
    public void reset() {
        this.countTime = 0;
        this.fiveMinutesCount = 0;
    }

    /**
     * Sends the partial count once at least one minute has accrued. For example, three calls to
     * minute and then flush send value 3. At zero nothing is sent. The count is cleared before the
     * send.
     */
    public void flush(PlayableType playableType, PlayableDTO currentPlayable) {
        this.currentPlayable = currentPlayable;
        if (this.fiveMinutesCount >= 1) {
            this.valueOfHeartBeat = this.fiveMinutesCount;
            this.fiveMinutesCount = 0;
            informAndSendEvent(playableType, valueOfHeartBeat, currentPlayable);
        }
    }

    /**
     * Calls 1 to 4 only count. The fifth call sends value 5 and sets the count back to 0, so a
     * steady caller sends one heartbeat every five minutes.
     */
    public void minute(PlayableType playableType, PlayableDTO currentPlayable) {
        this.currentPlayable = currentPlayable;
        this.fiveMinutesCount += 1;

        if (this.fiveMinutesCount == 5) { // only send heartbeats every 5 minutes
            this.valueOfHeartBeat = 5;
            informAndSendEvent(playableType, valueOfHeartBeat, currentPlayable);
            this.fiveMinutesCount = 0;
        }
    }


    private void informAndSendEvent(PlayableType playableType, int valueOfHeartBeat, PlayableDTO currentPlayable) {
        Log.d(TAG, "heartbeat " + playableType + "value: " + valueOfHeartBeat);
        this.sendEvent(playableType, this.valueOfHeartBeat, currentPlayable);
    }

    /**
     * Builds a Bundle with the stream section, station type, id and title, and routes it to the
     * logger method for the type. Any type other than playlist, station or podcast sends nothing.
     * currentPlayable must be non-null.
     */
    public void sendEvent(PlayableType playableType, Integer valueOfHeartBeat, PlayableDTO currentPlayable) {
        Bundle dataBundle = new Bundle();

        // play_type is set only for autoplayed items and is left out otherwise.
        if(currentPlayable.getWasAutoPlayed()) {
            dataBundle.putString("play_type","autoplay");
        }

        if (playableType.equals(PlayableType.playlist)) {
            dataBundle.putString("audiostream_section",currentPlayable.getAudioStreamSection());
            dataBundle.putString("audiostream_station_type","playlist");
            // Playlist ids get the pl- prefix, so id 42 becomes pl-42. Stations use rs- in the
            // same way.
            dataBundle.putString("audiostream_id","pl-" + currentPlayable.getId().toString());
            dataBundle.putString("audiostream_title",currentPlayable.getName());

            dataToPersist("playlist", Long.valueOf(valueOfHeartBeat));

            this.firebaseLogger.logPlaylistHeartbeat(dataBundle, Long.valueOf(valueOfHeartBeat));
        } else if (playableType.equals(PlayableType.station)) {
            dataBundle.putString("audiostream_section",currentPlayable.getAudioStreamSection());
            dataBundle.putString("audiostream_station_type","radio station");
            dataBundle.putString("audiostream_id","rs-" + currentPlayable.getId().toString());
            dataBundle.putString("audiostream_title",currentPlayable.getName());

            dataToPersist("radio",Long.valueOf(valueOfHeartBeat));
            this.firebaseLogger.logRadioHeartbeat(dataBundle, Long.valueOf(valueOfHeartBeat));
        } else if (playableType.equals(PlayableType.podcast)) {
            // The podcast branch requires the playable to be an EpisodeDTO, or the cast throws
            // ClassCastException.
            EpisodeDTO currentEpisode = (EpisodeDTO) currentPlayable;

            dataToPersist("podcast",Long.valueOf(valueOfHeartBeat));

            dataBundle.putString("audiostream_section",currentPlayable.getAudioStreamSection());
            dataBundle.putString("audiostream_station_type",currentEpisode.getType().toString());
            // Joins the parent podcast id and the episode id, so parent 7 and episode 12 give
            // pd-7-12. The title joins the two titles with a hyphen in the same way.
            dataBundle.putString("audiostream_id","pd-" + currentEpisode.getParentPodcastId() + "-" + currentPlayable.getId().toString());
            dataBundle.putString("audiostream_title",currentEpisode.getParentPodcastTitle() + "-" + currentPlayable.getName());

            this.firebaseLogger.logPodcastHeartbeat(dataBundle, Long.valueOf(valueOfHeartBeat));
        }
    }

    /**
     * Hands a snapshot stored from toJSONObject to the logger unchanged.
     */
    public void sendEventFromStorage(JSONObject data) {
        this.firebaseLogger.logFinalHeartbeat(data);
    }

    private void dataToPersist(String type, Long value) {
        this.typePersist = type;
        this.valuePersist = Long.toString(value);
    }

    /**
     * Maps station to radio, episode to podcast and every other type to playlist. This name
     * prefixes the final event names and fills the type field.
     */
    private String getEventType(PlayableDTO currentPlayable) {
        if(currentPlayable.getType() == PlayableType.station) {
            return "radio";
        } else if (currentPlayable.getType() == PlayableType.episode) {
            return "podcast";
        }
        return "playlist";
    }


    /**
     * Snapshots the unsent minute count as a final heartbeat without clearing it. For example, a
     * station at count 2 gives event_name radio_heartbeat_final with value 2. A null playable
     * yields an empty object after an error is logged.
     */
    public JSONObject toJSONObject(PlayableDTO currentPlayable) throws JSONException {
        JSONObject object = new JSONObject();
        if (currentPlayable != null) {
            String eventType = getEventType(currentPlayable);

            object.put("event_category", eventType + "_heartbeat_final");
            object.put("event_name", eventType + "_heartbeat_final");

            object.put("audiostream_title", currentPlayable.getName());
            object.put("audiostream_id", currentPlayable.getId().toString());
            object.put("audiostream_station_type", currentPlayable.getType().toString());

            // Episodes overwrite the id, title and station type set above with their podcast forms
            // and carry no section. Every other type adds the section instead.
            if (currentPlayable.getType() == PlayableType.episode) {
                EpisodeDTO episodeDTO = (EpisodeDTO) currentPlayable;
                object.put("audiostream_id", "pd-" + episodeDTO.getParentPodcastId() + "-" + episodeDTO.getId().toString());
                object.put("audiostream_title", episodeDTO.getParentPodcastTitle() + "-" + episodeDTO.getName());
                object.put("audiostream_station_type", PlayableType.podcast);
            } else {
                object.put("audiostream_section", currentPlayable.getAudioStreamSection());
            }


            Integer finalValue = (this.fiveMinutesCount < 1) ? 0 : this.fiveMinutesCount;

            object.put("value", finalValue);
            object.put("type", eventType);

            if(currentPlayable.getWasAutoPlayed()) {
                object.put("play_type","autoplay");
            }
            return object;
        }
        try {
            throw new JSONException("Current playable is null");
        } catch (JSONException e) {
            Log.e(TAG, "Error converting heartbeat to JSON: " + e.getMessage());
            return object;
        }
    }

    /**
     * Returns null for a null or empty string. Any other input is parsed and throws JSONException
     * if it is malformed.
     */
    public JSONObject fromJSONString(String rawString) throws JSONException {
       if(rawString == null || rawString.isEmpty()) {
           return null;
       } else {
           return new JSONObject(rawString);
       }
    }
}
