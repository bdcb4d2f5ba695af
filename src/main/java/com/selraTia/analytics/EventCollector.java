/*
 * Turns repeated playback snapshots (playable id, player status, content type, playlist id) into
 * stream start, switch and stop transitions. It drives a HeartBeatCollector that logs periodic
 * heartbeats through the FirebaseLogger. Each processEvents call compares the snapshot with the
 * previous playable, status and playlist id kept in fields, then updates them.
 */
package com.selraTia.analytics;

import android.util.Log;

import com.selraTia.Mode;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class EventCollector {

    private HeartBeatCollector heartBeatCollector;
    private final String TAG = "EventCollector";
    private String prevPlayable;
    private String prevPlayerStatus = Mode.STOPPED;
    private String prevPlatlistId = "";
    private String type;

    public EventCollector(FirebaseLogger firebaseLogger) {
        long HEARTBEAT_STEPS_MS = TimeUnit.MINUTES.toMillis(1L);
        // Five one-minute periods, then five minutes repeated, so a stream playing throughout gets
        // heartbeats at about 1, 2, 3, 4, 5, 10 and 15 minutes.
        heartBeatCollector = new HeartBeatCollector(Arrays.asList(HEARTBEAT_STEPS_MS, HEARTBEAT_STEPS_MS, HEARTBEAT_STEPS_MS, HEARTBEAT_STEPS_MS, HEARTBEAT_STEPS_MS, TimeUnit.MINUTES.toMillis(5L)), firebaseLogger);
    }

    //Call this method every time you feed the EventCollector
    public void processEvents(String newPlayable, String currentStatus, String type, String platlistId) {

        // Null becomes empty so the isEmpty and equals checks below cannot throw.
        if (platlistId == null)
            platlistId = "";

        // #1 Stream start
        if (prevPlayable == null && newPlayable != null && !newPlayable.equals("")) {
            Log.d(TAG, "Stream start" + newPlayable);
            prevPlayable = newPlayable;
            prevPlayerStatus = currentStatus;
            prevPlatlistId = platlistId;

            if (type.equals("station") || type.equals("playlist"))
                heartBeatCollector.reset();


            // #2 Heart beat / Same stream playing
        } else if ((prevPlayable != null && prevPlayable.equals(newPlayable) || !platlistId.isEmpty() && prevPlatlistId.equals(platlistId)) &&
                currentStatus.equals(Mode.PLAYING)
                ) {
            // Chosen for the same playable, or the same non-empty playlist id, while PLAYING, so a
            // new track within one playlist counts as a heartbeat tick rather than a switch.
            prevPlayerStatus = Mode.PLAYING;
            if (type.equals("station") || type.equals("playlist"))
                heartBeatCollector.processEvent(newPlayable, type);

            // #3 Stream stop and start
        } else if (prevPlayable != null && !prevPlayable.equals(newPlayable)
                && (platlistId.isEmpty() || !prevPlatlistId.equals(platlistId))) {
            Log.d(TAG, "Stream stop" + prevPlayable);
            // Reset heart beat
            if ((type.equals("station") || type.equals("playlist")) &&
                    !currentStatus.equals(Mode.PLAYING)) {
                // If the new stream is already PLAYING, the schedule carries on from its current
                // period.
                heartBeatCollector.reset();
            }
            Log.d(TAG, "Stream start" + newPlayable);
            prevPlayable = newPlayable;
            prevPlayerStatus = currentStatus;
            prevPlatlistId = platlistId;
        } else if (
                currentStatus.equals(Mode.STOPPED) && prevPlayerStatus.equals(Mode.PLAYING)) {
            //Send to firebase and reset
            heartBeatCollector.processFinalEvent(type);
            // Marking STOPPED keeps repeated STOPPED snapshots from sending another final
            // heartbeat.
            prevPlayerStatus = Mode.STOPPED;
            Log.d(TAG, "Stream paused: " + newPlayable);
        }
    }
}
