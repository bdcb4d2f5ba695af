package com.lanritix.audiostreaming.service.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanritix.audiostreaming.service.analytics.model.StreamEvent;
import com.lanritix.audiostreaming.service.http.LanritixProperties;
import com.lanritix.audiostreaming.service.status.UserStatus;
import com.lanritix.audiostreaming.service.status.UserStatusService;
import com.lanritix.audiostreaming.service.status.dto.CurrentScreenParamsDTO;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends analytics events to Firebase. Every event gets user_id and user_type, optionally current
 * screen content, and is echoed to the debug log.
 */
public class FirebaseLogger {

    private static final String PREFIX = "FirebaseLogger";

    private static final String TAGRADIO = "radio_heartbeat";
    private static final String TAGPLAYLIST = "playlist_heartbeat";
    private static final String TAGPODCAST = "podcast_heartbeat";


    private final FirebaseAnalytics firebaseInstance;
    private final Context context;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
    private UserStatusService userStatusService = UserStatusService.getInstance();

    public FirebaseLogger(Context context){
        this.context = context;
        this.firebaseInstance = FirebaseAnalytics.getInstance(context);
        // Any environment value other than "prod" tags the user with environment "dev".
        if (!LanritixProperties.environment.equals("prod")) {
            // Marks events from non-production environments as dev.
            firebaseInstance.setUserProperty("environment", "dev");
        }
    }

    private boolean isAppOnForeground() {
        // A missing "active" flag counts as foreground.
        return context.getSharedPreferences("LANRITIX_MOBILE", Context.MODE_PRIVATE).getBoolean("active", true);
    }

    /**
     * Adds user_id and user_type keys to Bundle
     * It always add those generic keys
     * Optionally adds more info related with screen/player like title, content_id, etc.
     *
     * @param bundle Bundle instance where the generic keys will be added
     * @param includeContent boolean value that indicates if additional keys will be added
     * @return Bundle instance containing keys
     */
    private Bundle addGenericKeys(Bundle bundle, Boolean includeContent) {
        final UserStatus status = userStatusService.getStatus();
        CurrentScreenParamsDTO currentScreen = status.getCurrentScreen();
        boolean isAppOnForeground = isAppOnForeground();
        bundle.putString("user_id", status.getUserId());
        bundle.putString("user_type", status.getUserType());
        if(includeContent) {
            // Content fields come from the current screen status, not from the event. Any key of
            // the same name already in the bundle is replaced.
            bundle.putString("content_type", currentScreen.getContentType());
            bundle.putString("title", currentScreen.getTitle());
            bundle.putString("content_id", currentScreen.getContentId());
        }
        return bundle;
    }

    /**
     *
     * Creates a bundle instance that merges the params from the given streamEvent
     * Logs the bundle to Firebase along with the given event name
     * Logs the used params with the given event name in logcat
     *
     * @param eventName name of the event that will be reported in Firebase and Logcat
     * @param streamEvent contains params that will be added to generated bundle instance
     * @param includeContent boolean value that indicates if additional keys will be added
     */
    public void logStreamEvent(String eventName, StreamEvent streamEvent, Boolean includeContent){
        // The event's bundle is extended with the generic keys and sent as is.
        Bundle bundle = addGenericKeys(streamEvent.buildBundle(), includeContent);
        firebaseInstance.logEvent(eventName, bundle);
        logBundleToConsole(eventName, bundle);
    }

    private void logStreamEventBundle(String eventName, Bundle bundle, Boolean includeContent) {
        Bundle bundleComplete = addGenericKeys(bundle, includeContent);
        firebaseInstance.logEvent(eventName, bundleComplete);
        logBundleToConsole(eventName, bundleComplete);
    }

    private void logBundleToConsole(String eventName, Bundle bundle) {
        String output = eventName;

        for (String key : bundle.keySet()) {
            // Bundle.getString gives null for non-string values, so such keys print as "null".
            String value = bundle.getString(key);
            output += "\n" + key + ": " + value;
        }

        log.d(PREFIX, output);
    }

    /**
     *
     * Logs the given heartBeatValue and event bundle to Firebase
     * under the event name radio_heartbeat
     * Logs the heartbeat bundle to logcat with the RADIO_HEART_BEAT tag
     */
    public void logRadioHeartbeat(Bundle playableHeartbeat, long heartBeatValue) {
        String event = "radio_heartbeat";

        if (playableHeartbeat != null) {
            // The value is stored as a string, so 30 becomes "30".
            playableHeartbeat.putString("radio_heartbeat_value", String.valueOf(heartBeatValue));
        }

        logStreamEventBundle(event, playableHeartbeat, false);
        Log.d("RADIO_HEART_BEAT", playableHeartbeat.toString());
    }

    public void logPlaylistHeartbeat(Bundle playableHeartbeat, long heartBeatValue) {
        String event = "playlist_heartbeat";

        if (playableHeartbeat != null) {
            playableHeartbeat.putString("playlist_heartbeat_value", String.valueOf(heartBeatValue));
        }

        logStreamEventBundle(event, playableHeartbeat, false);
        Log.d("PLAYLIST_HEART_BEAT", playableHeartbeat.toString());
    }

    public void logPodcastHeartbeat(Bundle playableHeartbeat, long heartBeatValue) {
        String event = "podcast_heartbeat";

        if (playableHeartbeat != null) {
            playableHeartbeat.putString("podcast_heartbeat_value", String.valueOf(heartBeatValue));
        }

        logStreamEventBundle(event, playableHeartbeat, false);
        Log.d("PODCAST_HEART_BEAT", playableHeartbeat.toString());
    }

    public void logFinalHeartbeat(JSONObject heartbeat) {
        Bundle bundle = new Bundle();

        try {
            // Only positive values are sent; zero or negative heartbeats produce no event. A
            // missing or non-numeric "value" throws and is caught below.
            if (heartbeat.getInt("value") > 0) {
                bundle.putString("event_category", heartbeat.getString("event_category"));
                bundle.putString("event_name", heartbeat.getString("event_name"));
                bundle.putString("audiostream_id", heartbeat.getString("audiostream_id"));
                bundle.putString("audiostream_title", heartbeat.getString("audiostream_title"));
                bundle.putString("audiostream_station_type", heartbeat.getString("audiostream_station_type"));
                // The key is built from "type"; type "radio" gives "radio_heartbeat_value",
                // matching the key logRadioHeartbeat uses.
                bundle.putString(heartbeat.getString("type") + "_heartbeat_value", heartbeat.getString("value"));

                // Optional fields are read only when present, since getString throws on a missing
                // key.
                if (heartbeat.has("audiostream_section") && heartbeat.getString("audiostream_section") != null) {
                    bundle.putString("audiostream_section", heartbeat.getString("audiostream_section"));
                }

                if (heartbeat.has("play_type") && heartbeat.getString("play_type") != null) {
                    bundle.putString("play_type", heartbeat.getString("play_type"));
                }
                // The Firebase event name is the event_category value, not event_name.
                logStreamEventBundle(heartbeat.getString("event_category"), bundle, false);
            }
        } catch (JSONException e) {
            // Any missing required field aborts the whole event, so nothing partial is sent.
            Log.e(PREFIX, "Error reading the json for heartbeat event", e);
        }
    }
}
