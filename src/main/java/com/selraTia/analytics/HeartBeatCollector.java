/*
 * Emits heartbeat events on a lengthening schedule while a stream plays. After a reset or a final
 * event, the next processEvent restarts the clock. From then on, a call logs a heartbeat once more
 * than the current period has passed since the last one, sending that period in minutes and moving
 * to the next period, then staying on the last. processFinalEvent reports leftover whole minutes
 * once five heartbeats have gone out.
 */
package com.selraTia.analytics;

import android.util.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

//it is package access class
class HeartBeatCollector {

    private long lastTimestamp;
    private long lastTimeHeartBeat;

    private int periodIndex;
    private Boolean updateIndex = true;
    private List<Long> periods;
    private FirebaseLogger firebaseLogger;

    public HeartBeatCollector(List<Long> periods, FirebaseLogger firebaseLogger) {
        this.periods = periods;
        this.firebaseLogger = firebaseLogger;
    }

    public void processEvent(String name, String type) {
        if (updateIndex) {
            updateIndexTime();
        }

        if (System.currentTimeMillis() - lastTimestamp > periods.get(periodIndex)) {
            Log.d("EventCollector", "heartbeat " + name);
            if (!type.equals("playlist"))
                firebaseLogger.logRadioHeartbeat(TimeUnit.MILLISECONDS.toMinutes(periods.get(periodIndex)));
            else
                firebaseLogger.logPlaylistHeartbeat(TimeUnit.MILLISECONDS.toMinutes(periods.get(periodIndex)));

            lastTimeHeartBeat = System.currentTimeMillis();
            nextPeriod();
        }
    }

    public void processFinalEvent(String type) {
        long differ = System.currentTimeMillis() - lastTimeHeartBeat;

        // An index above 4 means five heartbeats were sent; e.g. 7 min 30 s since the last one
        // logs 7, while 40 s truncates to 0 and logs nothing.
        if ((periodIndex > 4 && TimeUnit.MILLISECONDS.toMinutes(differ) >= 1)) {
            long value = TimeUnit.MILLISECONDS.toMinutes(differ);
            if (!type.equals("playlist"))
                firebaseLogger.logRadioHeartbeat(value);
            else
                firebaseLogger.logPlaylistHeartbeat(value);

            lastTimeHeartBeat = System.currentTimeMillis();
        }
        updateIndex = true;
    }

    public void updateIndexTime() {
        lastTimestamp = System.currentTimeMillis();
        updateIndex = false;
        lastTimeHeartBeat = System.currentTimeMillis();
    }

    private void nextPeriod() {
        if (periodIndex < periods.size() - 1) {
            periodIndex++;
        }
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Timestamps are left as they are; updateIndex makes the next processEvent restart them.
     */
    public void reset() {
        periodIndex = 0;
        updateIndex = true;
    }

}
