/*
 * Feeds the shared event collector from the player and keeps its queues reported and saved.
 * Playback callbacks set currentlyPlaying to the song, or clear it for episodes and radio. Once
 * setActivity is called, a one-second timer hops to the UI thread and registers the song's
 * progress and duration. A five-second timer started by the constructor sends pending events, then
 * writes the collector's JSON to default shared preferences. The constructor reads that JSON back
 * first, so queued events survive a restart.
 */
package com.lanritix.audiostreaming.service.napster;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.react.views.textinput.ReactTextInputManager;
import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.audio.state.PlaybackListener;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;
import com.lanritix.audiostreaming.service.status.MediaStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NapsterLogger implements PlaybackListener {
    private PlayableDTO currentlyPlaying;
    private List<Future> schedules = new ArrayList<Future>();
    private final Context context;
    private MediaStatus mediaStatus;
    private Activity activity;
    /**
     * Key within the default shared preferences, not a separate file.
     */
    private static final String NAPSTER_EVENTS_FILE = "NapsterEvents";

    /**
     * Separate single-thread executors keep the one-second register timer running while a report
     * blocks on the network.
     */
    ScheduledExecutorService checkAndRecoveryAndPersistScheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledExecutorService napsterEventsReportScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Loading happens before scheduling, so the first persist writes the restored queues rather
     * than an empty collector.
     */
    public NapsterLogger(final Context context, MediaStatus mediaStatus) {
        this.context = context;
        this.mediaStatus = mediaStatus;

        loadNapsterEvents();

        initSchedules();
    }

    @Override
    public void onEpisodeStarted(EpisodeDTO item) {
        // Episodes and radio clear the playable, so no events are registered while they play.
        this.currentlyPlaying = null;
    }

    @Override
    public void onSongStarted(SongDTO item) {
        // Pausing or completing a song leaves it set. The timer keeps registering it, and the
        // collector just keeps its highest progress.
        this.currentlyPlaying = item;
    }

    @Override
    public void onRadioStarted(RadioStationDTO item) {
        this.currentlyPlaying = null;
    }

    @Override
    public void onRadioBuffering(RadioStationDTO item) {
    }
    @Override
    public void onSongCompleted(SongDTO item) {

    }
    @Override
    public void onEpisodeCompleted(EpisodeDTO item) {

    }
    @Override
    public void onPodcastSelected(PodcastDTO item) {

    }
    @Override
    public void onPlaylistSelected(PlaylistDTO item) {

    }

    @Override
    public void onRadioBufferingEnded(RadioStationDTO item) {

    }

    @Override
    public void onRadioStopped(RadioStationDTO item) {
    }

    @Override
    public void onEpisodePaused(EpisodeDTO item) {

    }

    @Override
    public void onSongPaused(SongDTO item) {

    }

    @Override
    public void onSongBuffering(SongDTO item) {

    }

    @Override
    public void onSongBufferingEnded(SongDTO item) {

    }

    /**
     * First runs after five seconds, then every five. Reporting before persisting keeps events
     * already sent out of the saved copy. The catch stops an exception from cancelling later runs,
     * which a scheduleAtFixedRate task would otherwise suffer.
     */
    public void initSchedules() {
        schedules.add(checkAndRecoveryAndPersistScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    reportNapsterEvents();
                    persistNapsterEvents();
                } catch (Exception e) {
                    Log.e("LanritixMP", "Exception when trying to run checkAndRecoverPlaying", e);
                }
            }
        }, 5, 5, TimeUnit.SECONDS));
    }

    private void persistNapsterEvents() {
        try {
            JSONObject json = LanritixAudioService.getInstance().getNapsterEventCollector().toJSONObject();
            String jsonString = json.toString();
            Log.i(ReactTextInputManager.TAG, "napster events about to persist: " + jsonString);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply writes to disk asynchronously and reports no failure.
            editor.putString(NAPSTER_EVENTS_FILE, jsonString).apply();
        } catch (JSONException e) {
            Log.e(ReactTextInputManager.TAG, "Error converting napsterCollector to JSON");
        } catch (Exception e) {
            Log.e(ReactTextInputManager.TAG, "Unexpected error on persistNapsterEvents");
        }
    }

    protected void loadNapsterEvents() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key yields an empty string, which fromJSONString ignores.
            String jsonString = sharedPreferences.getString(NAPSTER_EVENTS_FILE, "");
            Log.i(ReactTextInputManager.TAG, "napster events loaded from json from storage: " + jsonString);
            LanritixAudioService.getInstance().getNapsterEventCollector().fromJSONString(jsonString);
        } catch (JSONException e) {
            Log.e(ReactTextInputManager.TAG, "Error converting napsterCollector from JSON");
        }
    }

    /**
     * Reads progress and duration from the current media status and hands them to the collector
     * through the service. Any failure is only logged, so one bad status read does not stop the
     * timer.
     */
    private void registerNapsterEvents() {
        if(currentlyPlaying != null) {
            Log.i(ReactTextInputManager.TAG, "Registering napster event for payable");
            try {
                Long timeElapsed = (long) mediaStatus.getStatus().getProgress();
                Long duration = (long) mediaStatus.getStatus().getDuration();
                LanritixAudioService.getInstance().registerNapsterEvent(currentlyPlaying.getUUID(), timeElapsed, duration);
            } catch (Exception e) {
                Log.e("LanritixMP", "napster events / Error while registering playback event " + e.toString());
            }
        } else {
            Log.i(ReactTextInputManager.TAG, "No playable for napster event");
        }
    }

    private void reportNapsterEvents() {
        try {
            Log.i("LanritixMP", "napster events / reportNapsterEvents: notifyPublicAPISongActions");
            LanritixAudioService.getInstance().notifyPublicAPISongActions();
        } catch (Exception e) {
            Log.e("LanritixMP", "Error while registering playback event " + e.toString());
        }
    }

    /**
     * Starts immediately and repeats every second, posting to the activity's UI thread. activity
     * must be set first, which setActivity guarantees.
     */
    private void startRegisterScheduler() {
        schedules.add(napsterEventsReportScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(() -> {
                    try {
                        registerNapsterEvents();

                    } catch (Exception e) {
                        Log.e("LanritixMP", "Exception when trying to run napsterEventsReportScheduler", e);
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS));
    }

    /**
     * Each call schedules another one-second register task on the same executor.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        startRegisterScheduler();
    }
}
