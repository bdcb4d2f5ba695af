/*
 * Builds Firebase Analytics event bundles for station and playlist playback and sends them with a
 * per-event-name debounce. The setters supply React Native event params, the screen title, the
 * current song and position, and the heartbeat bundles. This context is read when each event is
 * built, so it must be set first to appear in the event. Each public log method adds its extra
 * keys and passes them through playlistParams or stationParams, which both start from
 * createEventBundle. logToFirebase then checks the debounce before calling logEvent; playlist
 * bundles are lowercased and stripped of accents, while station bundles are sent as built.
 */
package com.selraTia.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.selraTia.FirebaseEventLogEntry;
import com.selraTia.Song;
import com.selraTia.LanritixProperties;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FirebaseLogger {

    /**
     * Only these keys are copied from the event params map into each bundle; all others are
     * dropped.
     */
    private final static Set<String> paramsKeys = new HashSet<>(Arrays.asList(
            "environment",
            "miniplayer_state",
            "event_label",
            "content_id",
            "content_type",
            "title",
            "song_depth",
            "song_id",
            "song_action_time",
            "market_name",
            "station_call_letters"
    ));

    /**
     * Window for both the per-name debounce and the song_complete guard.
     */
    private static final Long FIREBASE_EVENT_DEBOUNCE_MS = 1000L;

    /**
     * Holds the last sent entry per event name, one per name, so a bundle that differs from the
     * last one always passes.
     */
    HashMap<String, FirebaseEventLogEntry> fbEvents = new HashMap<>();

    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ReadableMap eventParams;
    private String currentScreenTitle;
    private Song currentSong;
    private int songPosition;
    private Bundle radioHeartBeatEventParams;
    private Bundle playlistHeartBeatEventParams;
    /**
     * Static, so the song_complete guard is shared by every instance in the process.
     */
    private static long LAST_SONG_COMPLETE_EVENT_TS = 0;

    public FirebaseLogger(Context context) {
        this.context = context;

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
        // Outside prod, every event carries the user property environment=dev.
        if (!LanritixProperties.environment.equals("prod")) {
            mFirebaseAnalytics.setUserProperty("environment", "dev");
        }
    }

    public Bundle createEventBundle() {
        Bundle bundle = new Bundle();

        ReadableMap eventParams = this.eventParams;
        // Returns before the foreground check, so with no params the bundle is empty and lacks
        // app_state too.
        if (eventParams == null) {
            Log.i("FA", "eventParams is null");
            return bundle;
        }

        // Copy only the known parameter keys
        ReadableMapKeySetIterator keySetIterator = eventParams.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            if (paramsKeys.contains(key)) {
                bundle.putString(key, eventParams.getString(key));
            }
        }

        // In the foreground the current screen title replaces any event_label copied above; in the
        // background a copied event_label is kept and extend_session is added.
        if (isAppOnForeground()) {
            bundle.putString("app_state", "foreground");
            bundle.putString("event_label", currentScreenTitle);
        } else {
            bundle.putString("app_state", "background");
            bundle.putString("extend_session", "1");
        }
        return bundle;
    }

    private boolean isAppOnForeground() {
        SharedPreferences sharedPrefs = this.context.getSharedPreferences("LANRITIX_MOBILE", Context.MODE_PRIVATE);
        // Defaults to true, so the app counts as foreground until the flag is written.
        return sharedPrefs.getBoolean("active", true);
    }

    private boolean debounceFirebaseEvent(String event, Bundle bundle) {
        Long currTimestamp = (new Date()).getTime();
        boolean allowed = true;
        // An event is rejected only when its name was sent before, the stored entry compares
        // equal, and no more than 1000 ms have passed. E.g. identical stream_pause events at 0 and
        // 800 ms: the second is rejected and the stored time stays 0, so a third at 1200 ms
        // passes.
        if (fbEvents.containsKey(event)) {
            FirebaseEventLogEntry currentLastFBEvent = fbEvents.get(event);
            boolean isSame = false;
            try {
                isSame = currentLastFBEvent.compareEventWith(event, bundle);
            } catch (Exception e) {
                Log.e("LogFirebaseEvent", "ERROR DEBOUNCING " + event + " " + bundle.toString());
                isSame = false;
            }

            if (isSame) {
                // Strictly greater, so an event exactly 1000 ms later is still rejected.
                if ((currTimestamp - currentLastFBEvent.getTimestamp()) > FIREBASE_EVENT_DEBOUNCE_MS) {
                    // update last fired event
                    fbEvents.put(event, new FirebaseEventLogEntry(currTimestamp, event, bundle));
                    allowed = true;
                } else {
                    allowed = false;
                }
            } else {
                // update last fired event
                fbEvents.put(event, new FirebaseEventLogEntry(currTimestamp, event, bundle));
                allowed = true;
            }
        } else {
            // debounce allowed
            // update last fired event
            fbEvents.put(event, new FirebaseEventLogEntry(currTimestamp, event, bundle));
            allowed = true;
        }
        return allowed;
    }

    private void doLogToFirebase(String event, Bundle bundle) {
        try {
            mFirebaseAnalytics.logEvent(event, bundle);
            Log.v("LogFirebaseEvent", "ALLOWED " + event + " " + bundle.toString());
        } catch (OutOfMemoryError error) {
            Log.e("LogFirebaseEvent", error.getMessage());
        }
    }

    public void logToFirebase(String event, Bundle bundle) {

        boolean allowed = this.debounceFirebaseEvent(event, bundle);

        if (allowed) {
            doLogToFirebase(event, bundle);
        } else {
            Log.v("LogFirebaseEvent", "REJECTED " + event + " " + bundle.toString());
        }
    }


    private Bundle sanitizeParams(Bundle bundle) {
        Bundle result = new Bundle();
        // Every value is read as a string. A null value makes sanititizeParam throw and catch, so
        // it becomes an empty string; e.g. a null song_action_time is sent as "".
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            String newValue = sanititizeParam(value);
            result.putString(key, newValue);
        }
        return result;
    }

    private String sanititizeParam(String value) {
        String result = "";
        try {
            // Lowercasing comes first, so capital accents are covered too: "ÉXITO Ñ" becomes
            // "éxito ñ" and then "exito n".
            result = value.toLowerCase()
                    .replaceAll("á", "a")
                    .replaceAll("é", "e")
                    .replaceAll("í", "i")
                    .replaceAll("ó", "o")
                    .replaceAll("ú", "u")
                    .replaceAll("ñ", "n");

        } catch (Exception e) {
            Log.e("LogFirebaseEvent", e.toString());
        }
        return result;
    }

    public Bundle playlistParams(Bundle params) {

        Bundle eventBundle = createEventBundle();

        //if params are not null - add them
        if (params != null) {
            // Caller keys override the same keys from createEventBundle.
            eventBundle.putAll(params);
        }

        String eventTitle = eventBundle.getString("title");

        if (currentSong != null) {
            eventBundle.putString("song_id", String.valueOf(currentSong.getId()));
            eventBundle.putString("song_depth", String.valueOf(songPosition));

            // The song name is appended only when event_name exists and is not stream_start; e.g.
            // title "Rock", song "Hey" and event_name song_start give "Rock - Hey".
            if (currentSong.hasKey("name") && eventBundle.containsKey("event_name") && !eventBundle.getString("event_name").equals("stream_start")) {
                eventTitle = eventBundle.getString("title") + " - " + currentSong.getName();
            }


        }

        eventBundle.putString("title", eventTitle);


        // Returns a new, sanitized bundle; eventBundle itself is left unsanitized.
        return sanitizeParams(eventBundle);
    }

    public Bundle stationParams() {
        Bundle bundle = createEventBundle();
        // Station bundles skip sanitizing, so this null stays null instead of becoming an empty
        // string.
        bundle.putString("song_action_time", null);
        return bundle;
    }

    private Bundle appendMiniplayerStateToTitle(Bundle bundle, ReadableMap data) {
        // Changes the given bundle in place and returns it: label "Home" with fromMiniplayer true
        // becomes "Home - MP".
        if (data != null && data.hasKey("eventParams")) {
            ReadableMap eventParams = data.getMap("eventParams");
            // send and event for miniplayer
            if (eventParams.hasKey("fromMiniplayer") && eventParams.getBoolean("fromMiniplayer")) {
                String currentTitle = bundle.getString("event_label");
                bundle.putString("event_label", currentTitle + " - MP");
            }
        }
        return bundle;
    }

    private void logStreamPause(Bundle bundle, ReadableMap data) {
        bundle = appendMiniplayerStateToTitle(bundle, data);
        this.logToFirebase("stream_pause", bundle);
    }

    private void logStreamResume(Bundle bundle, ReadableMap data) {
        bundle = appendMiniplayerStateToTitle(bundle, data);
        this.logToFirebase("stream_resume", bundle);
    }

    private void logStreamStart(Bundle bundle) {
        // Added after playlistParams has run, so the title check there never sees it. The title
        // stays plain either way, since a missing event_name also skips the song name.
        bundle.putString("event_name", "stream_start");
        this.logToFirebase("stream_start", bundle);
    }

    private void logStreamExit(Bundle bundle) {
        this.logToFirebase("stream_exit", bundle);
    }


    /**
     * Picks the playlist or station bundle; the private overload of the same name then adds the
     * miniplayer suffix and sends it.
     */
    public void logStreamResume(ReadableMap data, boolean isPlaylist) {
        Bundle stationParams;
        if (isPlaylist) {
            Bundle extraParams = new Bundle();
            extraParams.putString("song_action_time", null);
            extraParams.putString("event_category", "stream");
            stationParams = playlistParams(extraParams);
        } else {
            stationParams = stationParams();
            stationParams.putString("event_category", "stream");
        }
        logStreamResume(stationParams, data);
    }

    public void logPlaylistStartStream() {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("song_action_time", null);
        eventBundle.putString("event_category", "stream");
        logStreamStart(playlistParams(eventBundle));
    }


    public void logSongStartEvent() {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("song_action_time", null);
        eventBundle.putString("event_category", "stream");
        eventBundle.putString("event_name", "song_start");
        try {
            // Empty defaults keep all three keys present even if reading the song fails. A null
            // current song throws on hasKey, is caught, and the event still goes out with these
            // defaults.
            eventBundle.putString("song_streaming_id", "");
            eventBundle.putString("song_title", "");
            eventBundle.putString("song_artist", "");

            // A uuid is preferred over the numeric id.
            if (this.currentSong.hasKey("uuid")) {
                eventBundle.putString("song_streaming_id", this.currentSong.getUuid());
            } else {
                eventBundle.putString("song_streaming_id", String.valueOf(this.currentSong.getId()));
            }

            if (this.currentSong.hasKey("name")) {
                eventBundle.putString("song_title", this.currentSong.getName());
            }

            if (this.currentSong.hasKey("artist") && this.currentSong.hasKey("artist")) {
                eventBundle.putString("song_artist", this.currentSong.getArtist());
            }

        } catch (Exception e) {
            Log.e("LogFirebaseEvent", "failed to get data for song_start event");
            e.printStackTrace();
        }
        // When a current song has a name, the title gets it appended, since event_name is
        // song_start.
        this.logToFirebase("song_start", playlistParams(eventBundle));

    }

    public void logSongCompleteEvent() {
        try {
            long currenTimestamp = System.currentTimeMillis();
            long expectedTimestampDiff = currenTimestamp - FirebaseLogger.FIREBASE_EVENT_DEBOUNCE_MS;
            // Separate from the per-name debounce: with the last send at 10,000 ms, a call at
            // 10,900 gives 9,900 and is skipped, while one at 11,001 gives 10,001 and proceeds.
            if (expectedTimestampDiff > LAST_SONG_COMPLETE_EVENT_TS) {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("song_action_time", String.valueOf((int) this.currentSong.getDuration())); //TODO round up or not?
                eventBundle.putString("event_name", "song_complete");
                this.logToFirebase("song_complete", playlistParams(eventBundle));
                // Set after logToFirebase whether or not its own debounce let the event through.
                LAST_SONG_COMPLETE_EVENT_TS = System.currentTimeMillis();
            } else {
                Log.i("LogFirebaseEvent", "debounced song_complete event!");
            }
        } catch (Exception e) {
            // Any failure, such as a null current song, sends nothing and leaves the guard
            // timestamp unchanged.
            Log.e("LogFirebaseEvent", " got invalid song duration" + e.toString());
        }
    }

    public void logStationStartStream(boolean isAutoplay) {
        Bundle bundle = stationParams();
        bundle.putString("event_category", "stream");
        if (isAutoplay) {
            // play_type appears only for autoplay starts.
            bundle.putString("play_type", "autoplay");
        }
        logStreamStart(bundle);
    }

    public void logPlaylistPause(ReadableMap data) {
        Bundle extraParams = new Bundle();
        extraParams.putString("song_action_time", null);
        extraParams.putString("event_category", "stream");

        Bundle streamParams = playlistParams(extraParams);
        logStreamPause(streamParams, data);
    }

    public void logPlaylistResume(ReadableMap data) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("song_action_time", null);
        eventBundle.putString("event_category", "stream");

        Bundle streamParams = playlistParams(eventBundle);
        logStreamResume(streamParams, data);
    }

    public void logPlaylistSongPause(ReadableMap data) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("song_action_time", null);
        eventBundle.putString("event_category", "stream");

        Bundle songParams = playlistParams(eventBundle);
        songParams = appendMiniplayerStateToTitle(songParams, data);
        this.logToFirebase("song_pause", songParams);
    }

    public void logPlaylistSongResume(ReadableMap data) {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("song_action_time", null);
        eventBundle.putString("event_category", "stream");

        Bundle songParams = playlistParams(eventBundle);
        songParams = appendMiniplayerStateToTitle(songParams, data);
        this.logToFirebase("song_resume", songParams);
    }


    public void logStationPause(ReadableMap data) {
        Bundle stationParams = stationParams();
        stationParams.putString("event_category", "stream");
        logStreamPause(stationParams, data);
    }

    public void logStationResume(ReadableMap data) {
        Bundle stationParams = stationParams();
        stationParams.putString("event_category", "stream");
        logStreamResume(stationParams, data);
    }

    public void logStationExit() {
        // No exit event is sent until event params have been set.
        if (eventParams == null) {
            return;
        }

        Bundle stationParams = stationParams();
        stationParams.putString("event_category", "stream");
        logStreamExit(stationParams);
    }

    public void logPlaylistExit(double timestamp) {
        if (eventParams == null) {
            return;
        }
        Bundle eventBundle = new Bundle();
        // Put as a string, since sanitizeParams reads every value as one; the caller passes the
        // progress in seconds, so 90.5 gives "90.5".
        eventBundle.putString("song_action_time", String.valueOf(timestamp));
        eventBundle.putString("event_category", "stream");
        logStreamExit(playlistParams(eventBundle));
    }

    public void logErrorToFirebase(String errorType) {
        Bundle bundle = new Bundle();
        // Error events skip createEventBundle and sanitizing, so they carry only error_type.
        bundle.putString("error_type", errorType);
        this.logToFirebase("app_error", bundle);
    }

    public void logPlaylistError(String message) {
        logErrorToFirebase(message);
    }

    public void logRadioHeartbeat(long timestamp) {
        // The bundle from the setter is changed in place on each call and sent without
        // createEventBundle or sanitizing; the value is the minute count passed by
        // HeartBeatCollector.
        if (this.radioHeartBeatEventParams != null) {
            radioHeartBeatEventParams.putString("event_name", "radio_heartbeat");
            radioHeartBeatEventParams.putString("radio_heartbeat_value", String.valueOf(timestamp));
        }
        this.logToFirebase("radio_heartbeat", this.radioHeartBeatEventParams);
        Log.d("RADIO_HEART_BEAT", this.radioHeartBeatEventParams.toString());
    }

    public void logPlaylistHeartbeat(long timestamp) {
        // Same in-place update as the radio heartbeat, with playlist keys; two identical values
        // within 1000 ms are debounced.
        if (this.playlistHeartBeatEventParams != null) {
            playlistHeartBeatEventParams.putString("event_name", "playlist_heartbeat");
            this.playlistHeartBeatEventParams.putString("playlist_heartbeat_value", String.valueOf(timestamp));
        }
        this.logToFirebase("playlist_heartbeat", this.playlistHeartBeatEventParams);
        Log.d("PLAYLIST_HEART_BEAT", this.playlistHeartBeatEventParams.toString());
    }

    public void setEventParams(ReadableMap eventParams) {
        // Keeps the reference; it is read each time a bundle is built.
        this.eventParams = eventParams;
    }

    public void setCurrentScreenTitle(String currentScreenTitle) {
        this.currentScreenTitle = currentScreenTitle;
    }

    public void setCurrentSong(Song currentSong) {
        // Read by playlistParams and the song events; null skips the song fields.
        this.currentSong = currentSong;
    }

    public void setSongPosition(int songPosition) {
        this.songPosition = songPosition;
    }

    public void setRadioHeartBeatEventParams(Bundle radioHeartBeatEventParams) {
        this.radioHeartBeatEventParams = radioHeartBeatEventParams;
    }

    public void setPlaylistHeartBeatEventParams(Bundle playlistHeartBeatEventParams) {
        this.playlistHeartBeatEventParams = playlistHeartBeatEventParams;
    }
}
