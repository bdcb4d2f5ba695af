/*
 * Records what is playing from the playback callbacks and, every 5 seconds on the UI thread, turns
 * that state into heartbeat events sent through HeartBeatSender. Listening time builds up only
 * while the status is PLAYING: each full minute sends a minute event, and any tick that is not
 * playing flushes. While playing, the current event is written to default SharedPreferences each
 * tick. loadHeartbeatEvent sends such a stored event when the sender is created, when the playable
 * type switches, or when both the playable and the playlist change. setFirebaseLogger must come
 * before the first tick because it creates the sender, setActivity starts the schedule, and
 * destroy stops it.
 */
package com.lanritix.audiostreaming.service.heartbeat;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlayableType;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.analytics.FirebaseLogger;
import com.lanritix.audiostreaming.service.audio.state.PlaybackListener;
import com.lanritix.audiostreaming.service.status.dto.PlayingStatus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatLogger implements PlaybackListener {
  private static final String HEARTBEAT_EVENT_FILE = "HeartBeatEvent";

  private final String TAG = "HeartBeatLogger";

  private Activity activity;

  private Context context;

  private FirebaseLogger firebaseLogger;

  private HeartBeatSender heartBeatSender;

  /**
   * Starts as WAITING, which the tick treats as not playing, so ticks flush until a start callback
   * arrives.
   */
  private volatile PlayingStatus playerStatus;

  // for minutes calculus
  private long lastTimestamp;

  /**
   * Milliseconds played since the last minute event or reset, measured from lastTimestamp forward.
   */
  private long listeningTime;

  // possible loggable items
  private PlayableDTO currentlyPlaying;

  /**
   * This single thread only posts processEvents to the UI thread, so all state changes made by the
   * tick happen there.
   */
  ScheduledExecutorService processEventsScheduler = Executors.newSingleThreadScheduledExecutor();

  private PodcastDTO currentPodcast;

  private PlaylistDTO currentPlaylist;

  // for discovering changes on playables
  private PlayableType type;

  private PlayableType prevType;

  /**
   * Ids seen by the last session change, 0 until the first one.
   */
  private Long prevPlayable = 0l;

  private Long prevPlaylist = 0l;

  public HeartBeatLogger(Context context){
    this.context = context;
    playerStatus = PlayingStatus.WAITING;
  }

  public ScheduledExecutorService getScheduler(){
    return processEventsScheduler;
  }

  /**
   * The start, pause and stop callbacks only record state; the next tick acts on it.
   */
  @Override
  public void onEpisodeStarted(EpisodeDTO dto) {
    currentlyPlaying = dto;
    playerStatus = PlayingStatus.PLAYING;
    type = PlayableType.podcast;
  }

  @Override
  public void onEpisodePaused(EpisodeDTO dto) {
    currentlyPlaying = dto;
    playerStatus = PlayingStatus.PAUSED;
    type = PlayableType.podcast;
  }

  @Override
  public void onPodcastSelected(PodcastDTO dto) {
    currentPodcast = dto;
  }

  @Override
  public void onSongStarted(SongDTO dto) {
    currentlyPlaying = dto;
    playerStatus = PlayingStatus.PLAYING;
    type = PlayableType.playlist;
  }

  @Override
  public void onSongPaused(SongDTO dto) {
    currentlyPlaying = dto;
    playerStatus = PlayingStatus.PAUSED;
    type = PlayableType.playlist;
  }

  @Override
  public void onPlaylistSelected(PlaylistDTO dto) {
    // The change check in processEvents needs a selected playlist, so with none selected it never
    // resets the session.
    currentPlaylist = dto;
  }

  @Override
  public void onRadioStopped(RadioStationDTO dto) {
    currentlyPlaying = dto;
    playerStatus = PlayingStatus.STOPPED;
    type = PlayableType.station;
  }

  @Override
  public void onRadioStarted(RadioStationDTO dto) {
    currentlyPlaying = dto;
    playerStatus = PlayingStatus.PLAYING;
    type = PlayableType.station;
    // Resetting to 0 lets the change check fire again for the current playlist, whose id would
    // otherwise still match.
    prevPlaylist = 0l;
  }

  private void initExecutor() {
    // The catch stops an exception, such as one from a null activity, from leaving run, which
    // would cancel all later fixed-rate runs.
    processEventsScheduler.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        try {
          activity.runOnUiThread(HeartBeatLogger.this::processEvents);
        } catch (Exception e) {
          Log.e(TAG, "Exception when trying to run processEventsScheduler", e);
        }
      }
    }, 5, 5, TimeUnit.SECONDS); // process events every 5 seconds, starting 5 seconds after initialized
  }

  /**
   * Sending any stored event right after creating the sender delivers a session left over from a
   * previous run.
   */
  public void initHeartBeatSender(){
    heartBeatSender = new HeartBeatSender(firebaseLogger);
    loadHeartbeatEvent();
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
    initExecutor();
  }

  public void setFirebaseLogger(FirebaseLogger firebaseLogger) {
    this.firebaseLogger = firebaseLogger;
    initHeartBeatSender();
  }

  public void processEvents(){
    try {
      // prevType is null on the first tick, so that tick never counts as a type switch.
      if (type != null && prevType != null && !prevType.equals(type)) {
        loadHeartbeatEvent();
      }

      if (currentlyPlaying != null && (currentlyPlaying.getId() != prevPlayable) && (currentPlaylist != null) && (currentPlaylist.getId() != prevPlaylist)) {
        // the playable AND the playlist changed. send the stored event of the previous one and
        // load a new listener session.
        lastTimestamp = System.currentTimeMillis();
        listeningTime= 0l;
        loadHeartbeatEvent();
        prevPlayable = currentlyPlaying.getId();
        prevPlaylist = currentPlaylist.getId();
      }

      // calculate time between sending events
      if (playerStatus.equals(PlayingStatus.PLAYING)){
        // For example, ticks 5000 ms apart each add 5000, so after 12 ticks listeningTime reaches
        // 60000 ms.
        listeningTime += (System.currentTimeMillis() - lastTimestamp);
        lastTimestamp=System.currentTimeMillis();
      }else{
        // send event when not playing and clear timestamps
        heartBeatSender.flush(type, currentlyPlaying);
        listeningTime = 0l;
        lastTimestamp = System.currentTimeMillis();
      }

      // check if time heartbeat by minute must be sent
      if (TimeUnit.MILLISECONDS.toMinutes(listeningTime) >= 1) {
        // toMinutes truncates, so 59999 ms gives 0 and keeps waiting. Once 60000 ms or more is
        // reached, one event is sent and any time beyond the minute is dropped.
        heartBeatSender.minute(type, currentlyPlaying);
        listeningTime = 0l;
      }

      // Set last, so the next tick's switch check compares against this tick's type.
      prevType = type;
      persistHeartBeatEvent();

    }catch(Exception e){
      Log.e(TAG,"Unexpected error on persistHeartbeatEvents" +e);
    }
  }

  protected void loadHeartbeatEvent() {
    try {
      // Only a stored value that is non-empty and not "{}" is sent. If parsing throws
      // JSONException, the reset and clearStorage are skipped and the value stays in storage.
      String json = PreferenceManager.getDefaultSharedPreferences(context).getString(HEARTBEAT_EVENT_FILE, "");
      if (json != null && !json.isEmpty() && !json.equals("{}")) {
        Log.i(TAG,"heartbeat event json loaded from storage: "+ json);
        heartBeatSender.sendEventFromStorage(heartBeatSender.fromJSONString(json));
      }
      // reset last persisted event
      heartBeatSender.reset();
      clearStorage();
    } catch (JSONException e) {
      Log.e(TAG, "Error converting heartbeat from JSON. no events saved" + e);
    }
  }

  /**
   * Removes the stored heartbeat entry; other keys of the default preferences (the Napster queue)
   * stay.
   */
  private void clearStorage(){
    PreferenceManager.getDefaultSharedPreferences(context).edit().remove(HEARTBEAT_EVENT_FILE).apply();
  }

  /**
   * While playing, each tick overwrites the stored value with the sender's JSON for the current
   * playable; any other status removes it.
   */
  private void persistHeartBeatEvent () {
    try {

      if (playerStatus.equals(PlayingStatus.PLAYING)) {
        JSONObject jsonObject = heartBeatSender.toJSONObject(currentlyPlaying);
        if (jsonObject != null) {
          Log.i(TAG,"heartbeat persist: " +jsonObject.toString());
          PreferenceManager.getDefaultSharedPreferences(context).edit().putString(HEARTBEAT_EVENT_FILE, jsonObject.toString()).apply();
        }
      } else {
        clearStorage();
      }
    } catch (JSONException e) {
      Log.e(TAG, "Error converting heartbeat to JSON" + e);
    } catch (Exception e) {
      Log.e(TAG,"Unexpected error on persistHeartbeatEvents" +e);
    }
  }

  /**
   * Ends the periodic schedule, though a tick already posted to the UI thread can still run.
   */
  public void destroy(){
    getScheduler().shutdown();
  }

  /**
   * Completion and buffering callbacks leave the recorded state unchanged.
   */
  @Override
  public void onEpisodeCompleted(EpisodeDTO dto) {

  }

  @Override
  public void onSongCompleted(SongDTO dto) {

  }

  @Override
  public void onRadioBuffering(RadioStationDTO dto) {

  }

  @Override
  public void onRadioBufferingEnded(RadioStationDTO dto) {

  }

  @Override
  public void onSongBuffering(SongDTO dto) {

  }

  @Override
  public void onSongBufferingEnded(SongDTO dto) {

  }



}
