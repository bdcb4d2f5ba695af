/*
 * Plays either a live radio stream or a queue of playlist songs as an Android service, using two
 * AudioPlayer instances and one media notification kept in step with them. A binding client
 * reaches the instance through RadioBinder, hands over context and module with setData, and loads
 * songs with setPlaylistSongs; a non-null playlistSongs list is what selects playlist mode in
 * every isPlayingPlaylist check. prepare posts to the main looper, where prepareSync either builds
 * a radio player or starts a background lookup of the next queued song's stream URL, and the two
 * player listeners then drive icons, broadcasts and song completion. Scheduled executors started
 * in onCreate recover stalled playback, prefetch and cache upcoming songs, clean the cache, and
 * record and persist playback events until onDestroy cancels them.
 */
package com.selraTia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.selraTia.analytics.EventCollector;
import com.selraTia.analytics.FirebaseLogger;
import com.selraTia.datasource.DataSourceFactoryFactory;
import com.selraTia.datasource.EncryptedFileDataSourceFactory;
import com.selraTia.datasource.IcyDataSourceFactory;
import com.selraTia.utils.ActionDebouncer;
import com.selraTia.utils.LanritixStringUtils;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class Signal extends Service {

    private static final String TAG = "LanritixMP";
    /**
     * One notification id is shared by notify, cancel and startForeground, so every rebuild
     * replaces the same notification instead of adding another.
     */
    private static final int NOTIFY_ME_ID = 696969;
    private static final int MAX_STATION_PLAY_ATTEMPTS = 5;
    private static final int AAC_BUFFER_CAPACITY_MS = 2500;
    private static final int AAC_DECODER_CAPACITY_MS = 700;
    private static final String NAPSTER_EVENTS_FILE = "NapsterEvents";
    /**
     * prefetchNextSongs compares a song's timestamp age with this: a stream URL older than
     * 3,600,000 ms is cleared and looked up again.
     */
    private static final Long SONG_PREFETCH_MS_TTL = 1 * 60 * 60 * 1000L; // 1 hour

    /**
     * Control actions caught by the SignalReceiver registered in onCreate; makePendingIntent wraps
     * them for the notification buttons and the audio focus listener.
     */
    public static final String BROADCAST_EXIT = "exit";
    public static final String BROADCAST_START = "app-start";
    public static final String BROADCAST_PLAYBACK_STOP = "stop";
    /**
     * Sent by the notification's play button and by the focus listener both when focus is lost and
     * when it comes back.
     */
    public static final String BROADCAST_PLAYBACK_PLAY = "pause";
    public static final String BROADCAST_NOTIFICATION_EXIT = "notification-exit";
    public static String NOTIFICATION_CHANNEL_ID = "UFO_RNA_AUDIO_CHANNEL_ID";
    public static CharSequence NOTIFICATION_CHANNEL_NAME = "Lanritix Player";

    /**
     * Static, so the one-second gate in playRadioStreamURLInternally spans service instances; stop
     * and stopOrPause reset it to 0 so the next radio play passes the gate at once.
     */
    private static long LAST_STATION_PLAY_MS = 0;
    private final Handler handler = new Handler();
    private final Handler handlerStationEvent = new Handler();
    private final IBinder binder = new RadioBinder();
    private final SignalReceiver receiver = new SignalReceiver(this);
    /**
     * Tracks radio playback only: it is set by the station listener, play, stop and playerStopped,
     * while playlist playback is read from mediaPlayer.isPlaying() instead.
     */
    public boolean isPlaying = false;
    /**
     * Each task runs on its own single-thread scheduler, so a slow tick of one task does not delay
     * the others; the Futures go into schedules so shutdownSchendules can cancel them.
     */
    ScheduledExecutorService checkAndRecoveryScheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledExecutorService songDownloaderScheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledExecutorService songDownloaderCacheCleanScheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledExecutorService napsterEventsReportScheduler = Executors.newSingleThreadScheduledExecutor();
    private NotificationCompat.Builder legacyNotifyBuilder;
    private Notification.Builder notifyBuilder;
    private Notification notification;
    private NotificationManager notifyManager = null;
    private NotificationChannel notificationChannel;
    private String defaultTitle = "";
    private String title = "";
    private String subtitle = "";
    private String streamingURL;
    /**
     * Set from the dequeued song's ad URL, from a station title containing "ad|main" in
     * playerMetadata, and cleared to null when a song completes.
     */
    private String adUrl = null;
    private String stationMetadata = null;
    private int stationPlayAttempts = 0;
    private String stationPlayErrorMessage = null;
    private Boolean stationErrorShown = false;
    /**
     * Set when a radio prepare starts and cleared by stop and playerStopped; onStartCommand uses
     * it to report START_PREPARING.
     */
    private boolean isPreparingStarted = false;
    private ReactNativeAudioStreamingModule module;
    private Context context;
    private EventsReceiver eventsReceiver;
    private String imageIcon;
    private String currentPlaylistId;
    private String currentPlaylistName;
    /**
     * Count of songs taken from the queue since initializeSongPosition; getStreamURLOfNextSong
     * adds one per dequeue and takes one back before a retry.
     */
    private int songPosition = 0;
    private String currentScreenTitle;
    private FirebaseLogger firebaseLogger;
    private boolean comscoreIsPlaying = false;
    private Class<?> clsActivity;
    private ReadableMap eventParams;
    /**
     * "-1" means no previous event; playOrResume compares the current content id with it to decide
     * whether a pending heartbeat should be removed.
     */
    private String previousStationEventId = "-1";
    private Bundle radioHeartbeatEventParams = new Bundle();
    private Bundle playlistHearbeatEventParams = new Bundle();
    private Runnable radioHeartbeatRunnable;
    /**
     * Set when radio is paused and cleared on resume; getStatus uses it to report STOPPED rather
     * than IDLE for an idle player.
     */
    private boolean stationPause = false;
    private ExecutorService prepareExecutor = Executors.newSingleThreadExecutor();
    private int radioHeartbeatCount = 0;
    private ScheduledExecutorService napsterEventsPersistanceScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds every scheduled Future from onCreate so shutdownSchendules can cancel them together.
     */
    private List<Future> schedules = new ArrayList<>();
    private boolean appExited = false;
    private LanritixErrorLoggerService errorLogService;

    private ReadableMap stationDates;
    private LanritixAudioService lanritixAudioService;
    /**
     * mediaPlayer plays playlist songs, is created lazily and set to null by stopMediaPlayer;
     * radioPlayer is built in onCreate and replaced on each radio play, and stopRadioPlayer
     * releases it without clearing the reference.
     */
    private AudioPlayer mediaPlayer;
    private AudioPlayer radioPlayer;
    /**
     * Position captured on pause and sought to on resume, since resume goes through seekTo
     * followed by start.
     */
    private long mediaPlayerPausedPosition;
    private AudioFocusManager audioFocusMangager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private Song currentSong;
    private Handler mainHandler;
    private SongMarshaller songMarshaller = new SongMarshaller();
    /**
     * Queue of songs still to play; null means radio mode. Every non-null value comes from
     * setPlaylistSongs as a CopyOnWriteArrayList, so the background prefetch and cache threads
     * iterate snapshots while the main thread adds and removes entries, without
     * ConcurrentModificationException.
     */
    private List<Song> playlistSongs;
    /**
     * Raised on a lookup TIMEOUT and on a source error from the playlist player;
     * getStreamURLOfNextSong consumes it by stepping songPosition back once.
     */
    private boolean shouldRetryLastSong = false;
    private OkHttpClient client;
    private PlaylistAdService playlistAdService;
    private MediaLoaderService mediaLoaderService;
    private String playlistStreamingUrl;
    /**
     * Set on a transient focus loss while playing; a later focus gain resumes playback only when
     * it is set, and shouldTryToRestorePlaying holds off recovery while it is set.
     */
    private boolean isDucking = false;
    private Stations stationURLS;

    /**
     * onCompletion runs its work through this debouncer with a 5000 ms window, passing the
     * player's duration as the value.
     */
    private ActionDebouncer<Long> onCompleteDebouncer = new ActionDebouncer<>("onComplete", 5000L);

    private Player.EventListener playlistEventListener;

    private Player.EventListener stationPlayerLister;
    /**
     * Counts checkAndRecoverPlaying ticks on which shouldTryToRestorePlaying held; it goes back to
     * 0 only when it passes 2 and a restart is triggered.
     */
    private int playingStuckCounter = 0;


    public void setCurrentPlayalistName(String currentPlaylistName) {
        this.currentPlaylistName = currentPlaylistName;
    }

    public String getCurrentPlaylistName() {
        return this.currentPlaylistName;
    }

    public PlaylistAdService getPlaylistAdService(){
        return this.playlistAdService;
    }

    /**
     * onBind returns this binder, so a client in the same process gets the service object and
     * calls its public methods directly.
     */
    public class RadioBinder extends Binder {
        public Signal getService() {
            return Signal.this;
        }
    }


    /**
     * Runs the blocking stream lookup on a new thread and hands the result back to the main
     * looper, so player calls stay on the main thread. ERROR moves on to the next song; nothing
     * starts playing on TIMEOUT or NO_AUDIO, and checkAndRecoverPlaying calls this again once
     * playback has looked stuck on three of its ticks.
     */
    private void startOrRestorePlaylistPlaying(){
        // The handler is tied to the main looper before the thread starts, so the lookup result is
        // applied on the main thread no matter which thread called this.
        Handler handler = new Handler(this.getMainLooper());

        new Thread(() -> {
            // Blocking call that can reach the network; it also changes playlistSongs, currentSong
            // and songPosition from this worker thread.
            GetSongStreamResult streamResult = getStreamURLOfNextSong();
            handler.post(() -> {
                String url = null;
                switch (streamResult.getStatus()) {
                    case TIMEOUT: {
                        Log.i(TAG, "Song URL fetching timeout, retrying in 5 secs");
                        // The song was already taken off the list, so it goes back to the head
                        // for the retry; getStreamURLOfNextSong then steps songPosition back by
                        // one so the retried song keeps its position.
                        playlistSongs.add(0, currentSong);
                        shouldRetryLastSong = true;
                        return;
                    }
                    case ERROR: {
                        Log.i(TAG, "Song URL error, trying next song");
                        // The song returned by getStreamURLOfNextSong was already taken off the
                        // list, so the next lookup takes the entry now at the head.
                        startOrRestorePlaylistPlaying();
                        return;
                    }
                    case NO_AUDIO: {
                        Log.i(TAG, "No songs to play, nothing to do here");
                        return;
                    }
                    case SUCCEEDED: {
                        url = streamResult.getStreamUrl();
                        break;
                    }
                }
                // Only SUCCEEDED falls through to here; a status outside the four cases leaves url
                // null, which playPlaylistStreamURLInternally ignores.
                this.playPlaylistStreamURLInternally(url);
            });
        }).start();

    }

    /**
     * Reports an ad impression only for songs carrying an adTrackingUrl key; failures are logged
     * and swallowed so tracking cannot interrupt playback.
     */
    private void notifyAdPlaying() {
        if (currentSong.hasKey("adTrackingUrl")) {
            try {
                this.playlistAdService.notifyAdPlaying(currentSong.getAdTrackingUrl());
            } catch (Exception e) {
                Log.e(TAG, "get Wideorbit response tracking url error!");
            }
        }
    }

    /**
     * Takes the head song, makes it currentSong, may queue ads in front of the remaining songs,
     * and resolves its URL: a stored stream URL wins, then a blocking lookup by uuid, else ERROR.
     * An empty queue returns NO_AUDIO and sets playlistSongs to null, which switches the whole
     * service back to radio mode.
     */
    private GetSongStreamResult getStreamURLOfNextSong() {
        if(shouldRetryLastSong){
            Log.i(TAG, "Retried Last song");
            // Example: a song dequeued as position 3 times out, so the retry first drops
            // songPosition to 2 and the increment below brings it back to 3.
            songPosition -= 1;
            shouldRetryLastSong = false;
        }

        if (this.playlistSongs.isEmpty()) {
            this.playlistSongs = null;
            return new GetSongStreamResult(GetSongStreamResult.GetStreamResultStatus.NO_AUDIO, null);
        }

        Song nextSong = this.playlistSongs.remove(0);
        // The service adUrl is overwritten with this song's value on every dequeue, so a previous
        // ad's URL does not carry over.
        this.setAdUrl(nextSong.getAdUrl());
        this.currentSong = nextSong;

        // Fetch ads and insert them at the front of the list unless ads are already queued
        this.fetchAndInsertAds(nextSong);
        // Counted after ad insertion; inserted ads only become currentSong on a later dequeue.
        songPosition++;

        // Ads are told apart by the adUrl key: regular songs update the logger's song and
        // position, ads report an impression instead.
        if (!this.currentSong.hasKey("adUrl")) {
            this.firebaseLogger.setCurrentSong(nextSong);
            this.firebaseLogger.setSongPosition(songPosition);
        } else {
            this.notifyAdPlaying();
        }

        if (nextSong.getStreamUrl() != null) {
            Log.i(TAG, "Using existing streamUrl for song: " + streamingURL);
            return new GetSongStreamResult(GetSongStreamResult.GetStreamResultStatus.SUCCEEDED, nextSong.getStreamUrl());
        }

        if (nextSong.getUuid() != null) {
            Log.i(TAG, "No streamUrl found for song, seeking stream");
            GetSongStreamResult resp;
            try {
                // Diagnostic logging of lock state just before the network lookup.
                logLocksHeld();
                resp = lanritixAudioService.getStreamForSongId(nextSong.getUuid());
                Log.i(TAG, "Song successfully fetched, adding to cache, uuid = " + nextSong.getUuid());
                // Only a successful URL is stored on the song, so a later dequeue or prefetch of
                // the same object skips the lookup; other statuses go back to the caller
                // unchanged.
                if(resp.getStatus().equals(GetSongStreamResult.GetStreamResultStatus.SUCCEEDED)){
                    nextSong.setStreamUrl(resp.getStreamUrl());
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when gathering song", e);
                this.firebaseLogger.logPlaylistError("LanritixMP Error: " + e.getMessage());
                // Any exception from the lookup becomes ERROR, which makes the caller move on to
                // the next song.
                resp = new GetSongStreamResult(GetSongStreamResult.GetStreamResultStatus.ERROR, null);
            }
            return resp;
        }

        Log.e(TAG, "Song does not has streamUrl nor uuid: cannot gather song");
        return new GetSongStreamResult(GetSongStreamResult.GetStreamResultStatus.ERROR, null);
    }

    /**
     * Runs on the lookup thread and may block on the ad service. Nothing is fetched while any ad
     * is still queued, and at most two ads are inserted per call.
     */
    private void fetchAndInsertAds(Song song) {
        Log.i(TAG, "fetchAndInsertAds called");
        for(Song playlistSong: playlistSongs){
            if(playlistSong.isAd()){
                Log.i(TAG, "fetchAndInsertAds / Ads already on playlist, omitting");
                return;
            }
        }

        List<Song> result = this.playlistAdService.getAds(song.getId(), this.getCurrentPlaylistId());
        if (result == null || result.isEmpty()) {
            return;
        }

        final int MAX_ADS_PER_TRANSAC = 2;

        // Each ad is inserted at index 0, so the order flips: ads [A, B] leave the queue as [B, A,
        // rest], and B plays first.
        for (int i = 0; i < MAX_ADS_PER_TRANSAC && i < result.size(); i++) {
            // The ad's name becomes the title shown by setDefaultTitleToCurrentPlaylistSong, so
            // ads show the playlist name or the fixed break label.
            if (this.getCurrentPlaylistName() != null) {
                result.get(i).setName(this.getCurrentPlaylistName());
            } else {
                result.get(i).setName("Commercial Break");
            }
            Log.i(TAG, "fetchAndInsertAds / Adding new ad: " + result.get(i).getUuid());
            this.playlistSongs.add(0, result.get(i));
        }
    }

    /**
     * Starts the radio stream at streamingURL with a fresh player that reads stream metadata.
     * START_PREPARING is broadcast and any playlist player is stopped even for requests the
     * one-second gate drops; the station listener later reports readiness.
     */
    private void playRadioStreamURLInternally(){
        // Set before the gate, so onStartCommand reports preparing even when this request is
        // dropped.
        this.isPreparingStarted = true;
        sendBroadcast(new Intent(Mode.START_PREPARING));

        this.setStationPlayErrorMessage(null);
        if (mediaPlayer != null) {
            stopMediaPlayer();
        }

        // Ignore repeated play requests within one second
        if (System.currentTimeMillis() - 1000 > LAST_STATION_PLAY_MS) {
            // Stamped before setup, so a setup that throws still blocks further attempts for one
            // second. Example: last play at 10,000 ms, a request at 10,800 gives 9,800 > 10,000,
            // false, and is dropped; one at 11,001 passes.
            LAST_STATION_PLAY_MS = System.currentTimeMillis();
            try {
                // The old player is stopped and released before the replacement is built, so two
                // radio streams never overlap.
                stopRadioPlayer();

                this.radioPlayer = new LanritixMediaPlayer(this, audioFocusMangager);
                this.radioPlayer.setPlayerListener(this.stationPlayerLister);

                this.radioPlayer.setDataSource(streamingURL, this.createRadioStationDataSourceFactoryFactory());
                this.radioPlayer.prepareAsync();
            } catch (Exception error) {
                Log.e(TAG, "Error when trying to setup new radio player");
            }

            // Runs whenever the gate is passed, even when the setup above threw and was only
            // logged.
            setPauseIcon();
        }
    }


    /**
     * Returns true when nothing new was started (null URL, or the same URL already playing) and
     * false once preparation began. An existing playlist player is reused after stop; otherwise
     * one is created and given the playlist listener.
     */
    private boolean playPlaylistStreamURLInternally(String url) {
        if(url == null) {
            Log.i(TAG, "No stream URL to reproduce");
            return true;
        }
        if ( url.equals(this.streamingURL) && isMediaPlayerPlaying()) {
            Log.i(TAG, "Song alredy being played");
            return true;
        }

        Log.i(TAG, "Song alredy to play: " + url);

        // streamingURL is shared with radio mode, so after playlist playback it holds the last
        // song URL until setURLStreaming or nextStation changes it.
        this.streamingURL = url;
        // Only one stream plays at a time, so the radio player is released before the song starts.
        this.stopRadioPlayer();
        try {

            if (mediaPlayer != null) {
                mediaPlayer.stop();
            } else {
                mediaPlayer = new LanritixMediaPlayer(this, audioFocusMangager);
                mediaPlayer.setPlayerListener(this.playlistEventListener);
            }

            // The factory factory picks per URL between reading a local encrypted file and a
            // remote stream.
            mediaPlayer.setDataSource(this.streamingURL, this.createPlaylistDataSourceFactoryFactory());
            mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.prepareAsync();
            // Both acquire methods do nothing when a lock is already held, so successive songs do
            // not stack locks; stopMediaPlayer is where they are released.
            acquireWifiLock();
            acquireWakeLock();
        } catch (Exception error) {
            Log.e(TAG, "Error when trying to setup new MediaPlayer");
        }

        // Title and song-start event are updated even when setup above threw and was only logged.
        setDefaultTitleToCurrentPlaylistSong();
        this.firebaseLogger.logSongStartEvent();
        return false;
    }

    /**
     * persistNapsterEvents, makePendingIntent and the notification builders read context, and the
     * builders also read clsActivity, so they depend on this having run. The Mode broadcasts this
     * service sends reach the module through the EventsReceiver registered here.
     */
    public void setData(Context context, ReactNativeAudioStreamingModule module) {
        this.context = context;
        this.clsActivity = module.getClassActivity();
        this.module = module;
        this.eventsReceiver = new EventsReceiver(this.module);

        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.CREATED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.DESTROYED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.STARTED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.CONNECTING));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.START_PREPARING));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.PREPARED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.PLAYING));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.STOPPED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.COMPLETED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.ERROR));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.BUFFERING_START));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.BUFFERING_END));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.METADATA_UPDATED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(Mode.ALBUM_UPDATED));
        this.registerReceiver(this.eventsReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    /**
     * Of the listener callbacks only error and state changes act; the rest are empty.
     */
    private void createPlaylistPlayerListener() {

        this.playlistEventListener = new Player.EventListener() {
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }
            @Override
            public void onSeekProcessed() {

            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }
            @Override
            public void onPositionDiscontinuity(int reason) {
            }
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                switch (e.type) {
                    // Source errors mark the song for retry bookkeeping; renderer and unexpected
                    // errors are only logged. In both cases the player stops playing and
                    // checkAndRecoverPlaying restarts playback after its stuck count runs out.
                    case ExoPlaybackException.TYPE_SOURCE:
                        Log.e(TAG, "Error while trying to play audio TYPE_SOURCE: " + e.getSourceException().getMessage());
                        shouldRetryLastSong = true;
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        Log.e(TAG, "Error while trying to play audio TYPE_RENDERER: " + e.getRendererException().getMessage());
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        Log.e(TAG, "Error while trying to play audio TYPE_UNEXPECTED: " + e.getUnexpectedException().getMessage());
                        break;
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        break;
                    // Refreshing the title here makes getFormattedTitle add its "[Buffering] "
                    // prefix to the notification.
                    case Player.STATE_BUFFERING:
                        updateNotificationAreaFormattedTitle();
                        break;
                    case Player.STATE_READY:
                        if (playWhenReady) {
                            setPauseIcon();
                            updateNotificationAreaFormattedTitle();
                            computeComscoreStatus();
                        }
                        break;
                    // The end of a song moves the queue forward through onCompletion.
                    case Player.STATE_ENDED:
                        onCompletion();
                        break;
                }
            }
        };
    }

    /**
     * The same focus manager is passed to every player built here, so both modes share one focus
     * request.
     */
    private void createAudioFocusManager(){
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focusChangeListener = this.createAudioFocusChangeListener();
        this.audioFocusMangager = new AudioFocusManager(audioManager, focusChangeListener);
    }

    private AudioManager.OnAudioFocusChangeListener createAudioFocusChangeListener() {


        return  new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.d(TAG,"Audiocus changed");
                // Focus changes are ignored while neither player exists.
                if (mediaPlayer != null || radioPlayer != null) {
                    try{
                        boolean isPlayingCurrentPlayer = false;

                        // Playlist mode asks the playlist player; radio mode relies on the
                        // isPlaying flag set by the station listener.
                        if(isPlayingPlaylist()) {
                            if(mediaPlayer != null)
                            {
                                isPlayingCurrentPlayer = mediaPlayer.isPlaying();
                            }
                        }
                        else {
                            isPlayingCurrentPlayer = isPlaying;
                        }

                        switch (focusChange) {
                            // A short loss pauses through the toggle broadcast, marks the pause as
                            // the user's so recovery will not restart it, and sets isDucking so
                            // focus gain can resume.
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                if (isPlayingCurrentPlayer) {
                                    isDucking = true;
                                    Log.d(TAG,"Audiofocus loss for short time");
                                    makePendingIntent(BROADCAST_PLAYBACK_PLAY).send();
                                    setPausedByUser(true);
                                }
                                break;
                            // A full loss leaves isDucking unchanged, so it is not set here and a
                            // later gain does not resume playback.
                            case AudioManager.AUDIOFOCUS_LOSS:
                                if (isPlayingCurrentPlayer) {
                                    makePendingIntent(BROADCAST_PLAYBACK_PLAY).send();
                                    setPausedByUser(true);
                                    Log.d(TAG,"Audiofocus loss completly"+focusChange);
                                }
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN:
                                // Resumes only when playback is stopped and the pause came from a
                                // short loss; isDucking is cleared on every gain.
                                if (!isPlayingCurrentPlayer && isDucking) {
                                    makePendingIntent(BROADCAST_PLAYBACK_PLAY).send();
                                    setPausedByUser(false);
                                    Log.d(TAG,"Audiofocus recover");
                                }
                                isDucking=false;
                                break;
                        }
                    }   catch (PendingIntent.CanceledException e) {
                        Log.e(TAG,"Exception while trying to send intent to signalReciever",e);
                    }

                }
            }
        };
    }
    @Override
    public void onCreate() {
        // prepare and the event-recording task use this handler to reach the main thread.
        this.mainHandler = new Handler(this.getMainLooper());
        this.client = new OkHttpClient();
        this.lanritixAudioService = new LanritixAudioService(this.client);
        this.playlistAdService = new PlaylistAdService(this.client, this);
        // Actions sent by the notification buttons, the focus listener and exitApp.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PLAYBACK_STOP);
        filter.addAction(BROADCAST_PLAYBACK_PLAY);
        filter.addAction(BROADCAST_EXIT);
        filter.addAction(BROADCAST_START);
        filter.addAction(BROADCAST_NOTIFICATION_EXIT);
        registerReceiver(this.receiver, filter);
        errorLogService = LanritixErrorLoggerService.getInstance();

        // Order matters: loadNapsterEvents needs lanritixAudioService, and the radio player below
        // needs stationPlayerLister, both created first.
        createFirebaseLogger();

        createAudioFocusManager();
        loadNapsterEvents();
        createStationPlayerListerner();
        createPlaylistPlayerListener();

        // Needs firebaseLogger, which is created above.
        eventCollector = new EventCollector(firebaseLogger);
        // Every 5 s after a 5 s delay: recovery runs on the UI thread through the activity given
        // to setActivity, and event reporting on the scheduler thread. Until setActivity has run
        // the first call throws, the catch logs it, and reportNapsterEvents is skipped for that
        // tick.
        schedules.add(checkAndRecoveryScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.runOnUiThread(() -> checkAndRecoverPlaying());
                    reportNapsterEvents();
                } catch (Exception e) {
                    Log.e(TAG, "Exception when trying to run checkAndRecoverPlaying", e);
                }
            }
        }, 5, 5, TimeUnit.SECONDS));


        // Every second from the start, posted to the main thread because it reads the playlist
        // player's position and duration.
        schedules.add(napsterEventsReportScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(() -> {
                    try {
                        registerNapsterEvents();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception when trying to run napsterEventsReportScheduler", e);
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS));

        // Saves the event collector every 5 s so events survive a restart; loadNapsterEvents reads
        // them back in onCreate.
        schedules.add(napsterEventsPersistanceScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try{
                    persistNapsterEvents();
                }catch (Exception e) {
                    Log.e(TAG, "Exception when trying to run napsterEventsPersistanceScheduler", e);
                }

            }
        }, 5, 5, TimeUnit.SECONDS));

        // Caching ticks every 10 s after 5 s; cache cleaning every 10 minutes after 1 minute.
        schedules.add((this.songDownloaderScheduler.scheduleAtFixedRate(createCacheNextSongSchedulerRunnable(), 5, 10, TimeUnit.SECONDS)));
        schedules.add((this.songDownloaderCacheCleanScheduler.scheduleAtFixedRate(createCleanCacheRunnable(), 1, 10, TimeUnit.MINUTES)));

        // A radio player exists before the first play so status queries and station recovery have
        // one to use; UnsatisfiedLinkError is an Error, not an Exception, so it needs its own
        // catch.
        try {
            radioPlayer = new LanritixMediaPlayer(this, audioFocusMangager);
            radioPlayer.setPlayerListener(this.stationPlayerLister);
        }     catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        // The channel must exist before any notification is posted on O and later; Mode.CREATED
        // then tells the module the service is up.
        setupNotifications();
        sendBroadcast(new Intent(Mode.CREATED));
    }

    private void createFirebaseLogger(){
        firebaseLogger =  new FirebaseLogger(this);
    }

    /**
     * Translates radio player events into the isPlaying flag, the shouldRetryStation flag and the
     * playerStarted and playerStopped updates.
     */
    private void createStationPlayerListerner() {
        this.stationPlayerLister = new Player.EventListener(){
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }
            @Override
            public void onSeekProcessed() {

            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }
            @Override
            public void onPositionDiscontinuity(int reason) {
            }
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // A player error stops the radio state at once and broadcasts STOPPED through
                // playerStopped.
                isPlaying = false;
                playerStopped(100);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Any state change without playWhenReady counts as stopped and broadcasts STOPPED
                // before the switch below runs.
                if(!playWhenReady){
                    isPlaying = false;
                    playerStopped(10);
                }
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        // Idle while still meant to play flags a retry, which the next
                        // checkAndRecoverPlaying tick carries out with prepareAsync.
                        if (playWhenReady) {
                            shouldRetryStation = true;
                        }else {
                            isPlaying = false;
                        }
                        break;
                    case Player.STATE_BUFFERING:
                        isPlaying = false;
                        break;
                    case Player.STATE_READY:
                        // Becoming ready to play clears the retry flag and switches the
                        // notification to the pause icon.
                        if (playWhenReady) {
                            shouldRetryStation = false;
                            isPlaying = true;
                            playerStarted();
                        }
                        break;
                    // A live stream that ends is also flagged for retry.
                    case Player.STATE_ENDED:
                        isPlaying = false;
                        shouldRetryStation = true;
                        break;
                }
            }
        };

    }

    /**
     * Each radio URL gets a source that reads in-stream metadata and hands the stream title to
     * playerMetadata under the "StreamTitle" key.
     */
    private DataSourceFactoryFactory createRadioStationDataSourceFactoryFactory() {
        return new DataSourceFactoryFactory() {
            @Override
            public DataSource.Factory getFactory(String url) {
                return new IcyDataSourceFactory(Signal.this, Signal.this.getString(R.string.user_agent),
                        metadata -> playerMetadata("StreamTitle", metadata.getStreamTitle()));
            }
        };
    }

    private DataSourceFactoryFactory createPlaylistDataSourceFactoryFactory() {
        return new DataSourceFactoryFactory() {
            @Override
            public DataSource.Factory getFactory(String url) {
                DataSource.Factory factory;
                // matches needs the whole string to fit: "/storage/emulated/0/abc.crypt.mp4" gets
                // the encrypted file reader, while an https URL or a path outside /storage gets
                // the default source.
                if(url.matches("/storage/.*\\.crypt.mp4")){
                    //URL REFERS TO FILE
                    factory = new EncryptedFileDataSourceFactory(Signal.this.getMediaLoaderService().getCrypter());
                } else {
                    //URL REFERS TO A REMOTE STREAM
                    factory = new DefaultDataSourceFactory(Signal.this.context, "Lanritix");
                }
                return factory;
            }
        };
    }


    /**
     * Serializes the event collector to JSON and stores it in the default shared preferences under
     * NAPSTER_EVENTS_FILE, replacing the previous snapshot; apply writes in the background.
     */
    private void persistNapsterEvents(){
        try {
            String eventsJson = this.getLanritixAudioService().getNapsterEventCollector().toJSONObject().toString();
            Log.i(TAG, "napster events about to persist: " + eventsJson);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(NAPSTER_EVENTS_FILE, eventsJson);

            editor.apply();
        }catch (JSONException e) {
            Log.e(TAG, "Error converting napsterCollector to JSON");
        } catch(Exception e){
            Log.e(TAG, "Unexpected error on persistNapsterEvents");
        }

    }

    /**
     * Uses the service itself as context rather than the context field, so it works in onCreate
     * before setData has run; JSON errors are logged and the collector is left as fromJSONString
     * left it.
     */
    protected void loadNapsterEvents(){
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String eventCollectorJson = pref.getString(NAPSTER_EVENTS_FILE, "");
            Log.i(TAG, "napster events loaded from json from storage: " + eventCollectorJson);
            this.getLanritixAudioService().getNapsterEventCollector().fromJSONString(eventCollectorJson);
        } catch (JSONException e) {
            Log.e(TAG, "Error converting napsterCollector from JSON");
        }
    }

    /**
     * Records the current position and duration for songs with a uuid; both come from getProgress
     * and getDuration in seconds and are truncated, so 83.5 s becomes 83.
     */
    private void registerNapsterEvents() {
        if ( this.currentSong != null && this.currentSong.hasKey("uuid") ) {
            try {
                Long currentPosition = (long) this.getProgress();
                Long totalSongDuration = (long) this.getDuration();
                this.lanritixAudioService.registerNapsterEvent(this.currentSong.getUuid(), currentPosition, totalSongDuration);
            } catch (Exception e) {
                Log.e(TAG, "napster events / Error while registering playback event " + e.toString());
            }
        }
    }

    /**
     * Sends the recorded song actions through the audio service; failures are only logged and the
     * next tick tries again.
     */
    private void reportNapsterEvents() {

        try {
            Log.i(TAG, "napster events / reportNapsterEvents: notifyPublicAPISongActions");
            this.lanritixAudioService.notifyPublicAPISongActions();
        } catch (Exception e) {
            Log.e(TAG, "Error while registering playback event " + e.toString());
        }
    }

    private Runnable createCacheNextSongSchedulerRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The task does nothing without a media loader, in radio mode or with an empty
                // queue.
                try {
                    if (Signal.this.getMediaLoaderService() == null) {
                        return;
                    }
                    if (Signal.this.playlistSongs == null){
                        return;
                    }

                    if (!Signal.this.isPlayingPlaylist() || Signal.this.playlistSongs.isEmpty()) {
                        return;
                    }

                    Signal.this.cacheNextSongs();
                } catch (Exception e) {
                    Log.e(TAG, "Exception when trying to run cacheNextSongs", e);
                }
            }
        };
    }


    private Runnable createCleanCacheRunnable(){
        return new Runnable() {
            @Override
            public void run() {
                tryCleanCache();
            }
        };
    }

    /**
     * Also called from onDestroy; errors are logged so neither caller is interrupted.
     */
    private void tryCleanCache(){
        try{
            if (getMediaLoaderService() == null){
                Log.e(TAG, "createCleanCacheRunnable got null mediaLoaderService");
            }else {
                getMediaLoaderService().cleanCache();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when trying to run mediaLoaderService cleanCache", e);
        }
    }

    /**
     * Looks at up to four upcoming songs: a song with a valid cached file gets its stream URL
     * switched to the local path, an expired file is deleted, and a song with no cached file
     * starts a download.
     */
    private void cacheNextSongs() {

        try {
            Iterator<Song> iterator = new ArrayList<>(this.playlistSongs).iterator();

            // A busy downloader uses up a slot without advancing the iterator: busy at i = 0 and 1
            // means the head song is looked at on i = 2 and only two songs are checked in this
            // tick.
            for (int i = 0; i < 4 && i < this.playlistSongs.size(); i++) {
                boolean runningDownload = this.mediaLoaderService.isBusy();
                Log.i(TAG, "cacheNextSongs / is downloader busy? " + runningDownload + " on index " + i);
                if (runningDownload) {
                    continue;
                }


                Song song = iterator.next();
                Log.i(TAG, "cacheNextSongs / evaluating url for song uuid " + song.getUuid() + " on index " + i);
                if (song.getStreamUrl() == null) {
                    Log.i(TAG, "cacheNextSongs / no streamUrl for song uuid " + song.getUuid() + " on index " + i  + " -> noop");
                    continue;
                }

                // URLs starting with "/" are already local paths, so they are not downloaded
                // again.
                if (song.getStreamUrl().matches("^/.*")) {
                    Log.i(TAG, "cacheNextSongs skipped song uuid " + song.getUuid() + " on index " + i);
                    continue;
                }

                Log.i(TAG, "cacheNextSongs / attempt to gather: " + song.getStreamUrl() + " on index " + i);
                String locationCrypted = this.getMediaLoaderService().getLocationCrypted(song.getUuid());
                // After an expired file is deleted the song keeps its remote URL, so a later tick
                // can download it again.
                if (locationCrypted != null) {

                    if (this.getMediaLoaderService().fileExpired(song.getUuid())) {
                        Log.i(TAG, "cacheNextSongs / found downloaded song for " + song.getStreamUrl() + " on index " + i + " but expired");
                        this.getMediaLoaderService().deleteFile(song.getUuid());
                    } else {
                        Log.i(TAG, "cacheNextSongs / found downloaded song for " + song.getStreamUrl() + " on index " + i);
                        // When the path fits the pattern in
                        // createPlaylistDataSourceFactoryFactory, the song is later played from
                        // the local encrypted file.
                        song.setStreamUrl(locationCrypted);
                    }

                } else {
                    this.getMediaLoaderService().downloadTrack(song.getStreamUrl(), song.getUuid(), context);
                }
            }
        } catch (Exception e){
            Log.e(TAG,"Unexpected exception caching next song", e);
        }
    }

    private EventCollector eventCollector;
    private Activity activity;
    /**
     * Set by the station listener when the radio player goes idle while meant to play or ends;
     * cleared when it becomes ready.
     */
    private boolean shouldRetryStation;

    /**
     * Runs on the UI thread every 5 s. In playlist mode it reports events, counts ticks where
     * playback should run but does not, restarts after the third, and prefetches on a new thread;
     * in radio mode it re-prepares the player when a retry is flagged.
     */
    private void checkAndRecoverPlaying() {


        try {
            Log.i(TAG, "checkAndRecoverPlaying");

            if (isPlayingPlaylist()) {
                eventCollector.processEvents(defaultTitle, getStatus(),"playlist", this.getCurrentPlaylistId());

                Log.i(TAG, "checkAndRecoverPlaying, isPlaying = " + isMediaPlayerPlaying() +
                        ", pausedByUser = " + pausedByUser + ", isBuffering = " + isBuffering() +
                        ", streamingURL = " + streamingURL + ", song uuid = " +
                        (currentSong == null || currentSong.getUuid() == null ? "(null)" : currentSong.getUuid())  +
                        ", player state = " + (mediaPlayer == null ? "(null)" : mediaPlayer.getState()) +
                        ", songsWithoutAds = " + this.getPlaylistAdService().getSongsWithoutAds() +
                        ", song name = " + (currentSong == null || currentSong.getName() == null ? "(null)" : currentSong.getName()));

                // Example: playback stalls, ticks at 5, 10 and 15 s raise the counter to 1, 2 and
                // 3, and at 3 it resets and startOrRestorePlaylistPlaying runs.
                if(this.shouldTryToRestorePlaying()){
                    playingStuckCounter++;
                    Log.i(TAG, "checkAndRecoverPlaying / playingStuckCounter = " + playingStuckCounter);
                    if(playingStuckCounter > 2){
                        playingStuckCounter = 0;
                        Log.i(TAG, "checkAndRecoverPlaying / playingStuck");
                        startOrRestorePlaylistPlaying();
                    }
                }
                // A new thread is started on each tick because the prefetch lookup blocks.
                new Thread(() ->this.prefetchNextSongs()).start();
            } else {
                eventCollector.processEvents(defaultTitle, getStatus(),"station", null);
                if (shouldRetryStation) {
                    // The flag stays set until the player reports READY, so this repeats on every
                    // tick until the stream recovers.
                    this.radioPlayer.prepareAsync();
                }
            }

        } catch (Error e) {
            Log.e(TAG, "checkAndRecoverPlaying Error = " + e);
        }
    }


    /**
     * Recovery is held off while the playlist player plays, while the user has paused, while a
     * short focus loss is in effect and after the app has exited.
     */
    private boolean shouldTryToRestorePlaying(){
        return !isMediaPlayerPlaying() && !pausedByUser && !isDucking && !isAppExited();
    }
    /**
     * Runs on a background thread over at most four upcoming songs. Songs with a fresh URL are
     * skipped; the first song that needs a URL gets one lookup and the method returns on
     * SUCCEEDED, TIMEOUT or ERROR, so a call makes at most one lookup unless it gets NO_AUDIO.
     */
    private void prefetchNextSongs() {
        try {
            Iterator<Song> iterator = this.playlistSongs.iterator();
           for (int i = 0; i < 4 && i < this.playlistSongs.size(); i++) {
                Log.i(TAG, "Prefetching song URL, i = " + i);
                Song song = iterator.next();
                String songId = song.getUuid();

                // verify it needs prefetching
                if(song.getUuid() != null){
                    String streamingUrl = song.getStreamUrl();
                    if(streamingUrl != null){
                        // Example: a URL stamped 70 minutes ago is 4,200,000 ms old, above
                        // 3,600,000, so it is cleared, the timestamp reset to now and the song
                        // looked up again.
                        if(!(new Date().getTime() - song.getTimestamp() <= (SONG_PREFETCH_MS_TTL))){
                            Log.i(TAG, "Song has expired url, will prefetch again, songId = " + songId + ", i = " + i + ", url = " + streamingUrl);
                            streamingUrl = null;
                            song.setStreamUrl(streamingUrl);
                            song.setTimestamp(new Date().getTime());
                        } else {
                            Log.i(TAG, "Song has url, nothing to prefetch, songId = " + songId + ", i = " + i + ", url = " + streamingUrl);
                            continue;
                        }
                    }
                }

                // An ad that reaches this point is taken out of the queue instead of being looked
                // up.
                if(song.isAd()){
                    playlistSongs.remove(song);
                    return;
                }

                // prefetch
                GetSongStreamResult res;
                try {
                    res = lanritixAudioService.getStreamForSongId(songId);
                } catch (Exception e) {
                    Log.i(TAG, "Exception ocurred when tried to prefetch song, retrying, songId = " + songId + ", i = " + i);
                    res = new GetSongStreamResult(GetSongStreamResult.GetStreamResultStatus.ERROR, null);
                }

                // TIMEOUT leaves the song for a later tick; ERROR removes it so it is never
                // played; SUCCEEDED stores the URL for getStreamURLOfNextSong.
                if(res.getStatus().equals(GetSongStreamResult.GetStreamResultStatus.TIMEOUT)) {
                    Log.i(TAG, "Timeout when trying to prefetch song, retrying, songId = " + songId + ", i = " + i);
                    return;
                } else if (res.getStatus().equals(GetSongStreamResult.GetStreamResultStatus.ERROR)){
                    Log.i(TAG, "Error when trying to prefetch song, removing it from the list, songId = " + songId + ", i = " + i);
                    playlistSongs.remove(song);
                    return;
                }else if(res.getStatus().equals(GetSongStreamResult.GetStreamResultStatus.SUCCEEDED)) {
                    Log.i(TAG, "Fetch succeeded, adding to cache! songId = " + songId + ", i = " + i);
                    song.setStreamUrl(res.getStreamUrl());
                    return;
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "Unexpected exception fetching next song",e);
        }
    }

    /**
     * Sends the notification-exit action to the SignalReceiver; a cancelled PendingIntent is only
     * logged.
     */
    public void exitApp(){
        try {
            makePendingIntent(BROADCAST_NOTIFICATION_EXIT).send();
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, "Error trying to kill notifications", e);
        }
    }

    /**
     * Edge-triggered: the active or inactive hook runs once per change in whether either player is
     * playing, which comscoreIsPlaying remembers.
     */
    private void computeComscoreStatus() {
        final boolean isAnyRadioPlaying = isMediaPlayerPlaying() || isPlaying;
        if (isAnyRadioPlaying && !comscoreIsPlaying) {
            comscoreNotifyActive();
            comscoreIsPlaying = true;
        }

        if (!(isMediaPlayerPlaying() || isPlaying) && comscoreIsPlaying) {
            comscoreNotifyInactive();
            comscoreIsPlaying = false;
        }
    }

    /**
     * Any exception from the player reads as not playing.
     */
    private boolean isMediaPlayerPlaying()
    {
        if(mediaPlayer == null) {
            return false;
        }
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The channel is created only on O and later, with low importance; notifyManager is fetched on
     * every version. showNewNotification calls this again when exitNotification has cleared the
     * manager.
     */
    private void setupNotifications() {
        try {
            notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
                notifyManager.createNotificationChannel(notificationChannel);
            }
       }catch (Exception e)
        {
            Log.e(TAG, "setupNotifications()", e);
        }
    }

    public void initializeSongPosition()
    {
        // Resets the count that getStreamURLOfNextSong increments and tells the logger.
        songPosition = 0;
        firebaseLogger.setSongPosition(songPosition);
    }

    public void setCurrentScreenTitle(String screenTitle){

        currentScreenTitle = screenTitle;
        firebaseLogger.setCurrentScreenTitle(screenTitle);
    }

    /**
     * Sets the URL that playRadioStreamURLInternally plays; playlist playback also overwrites
     * streamingURL, so radio needs this again afterwards.
     */
    public void setURLStreaming(String streamURL)
    {
        streamingURL = streamURL;
    }

    /**
     * Offline, it broadcasts STOPPED and prepares nothing. Online, isPlaying is set right after
     * the prepare is posted, before any player is ready.
     */
    public void play() {
        if (isConnected()) {
            prepare();
        } else {
            sendBroadcast(new Intent(Mode.STOPPED));
            return;
        }
        isPlaying = true;
    }

    /**
     * In radio mode it toggles on the isPlaying flag; in playlist mode it logs pause or resume
     * from the player state and then toggles the playlist player.
     */
    public void pauseOrPlayOnCall(){
        if(!isPlayingPlaylist()){
            if(isPlaying) {
                stationPause = true;
                this.stopOrPause(null);
                firebaseLogger.logStationPause(null);
            }else {
                stationPause = false;
                playOrResume();
                firebaseLogger.logStationResume(null);
            }
            return;
        }

        AudioPlayer audioPlayer = getMediaPlayer();
        if(audioPlayer != null){
            if(audioPlayer.isPlaying()){
                firebaseLogger.logPlaylistSongPause(null);
            }else {
                firebaseLogger.logPlaylistSongResume(null);
            }
        }
        this.togglePlaylistPlayer();
    }

    /**
     * Progress is logged before stopMediaPlayer because getProgress returns 0 once the player is
     * gone. The queue is kept, so the service stays in playlist mode.
     */
    public void stop() {
        Log.i(TAG, "Manual stop");

        if (isPlayingPlaylist()) {
            double songProgress = this.getProgress();
            firebaseLogger.logPlaylistExit(songProgress);
            this.stopMediaPlayer();
        } else {
            // Clearing the event id and the play gate lets the next station play start at once
            // with a fresh heartbeat.
            previousStationEventId = "-1";
            firebaseLogger.logStationExit();
            LAST_STATION_PLAY_MS = 0;
            stopRadioPlayer();
        }
        setPlayIcon();

        isPreparingStarted = false;
        if (isPlaying) {isPlaying = false;}
        sendBroadcast(new Intent(Mode.STOPPED));
    }


    public NotificationManager getNotifyManager() {
        return notifyManager;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    /**
     * The current song stops first; null switches to radio mode, and any other array replaces the
     * queue with a fresh concurrent copy.
     */
    public void setPlaylistSongs(ReadableArray songs) {
        this.stopMediaPlayer();

        if (songs == null) {
            this.playlistSongs = null;
            return;
        }

        Log.i(TAG, "Set playlists songs " + songs.size());

        List<Song> songsList = this.songMarshaller.setSongs(songs);
        this.playlistSongs = new CopyOnWriteArrayList<>(songsList);
    }

    public boolean isPlayingPlaylist() {
        return (this.playlistSongs != null);
    }

    /**
     * A playlist pause keeps the player and stores its position for playOrResume; a radio pause
     * releases the player and resets the play gate, so resuming rebuilds the stream.
     */
    public void stopOrPause(ReadableMap metadatainfo) {
        if (isPlayingPlaylist()) {
            if (this.mediaPlayer == null) {
                return;
            }

            this.mediaPlayer.pause();
            this.mediaPlayerPausedPosition = this.mediaPlayer.getCurrentPosition();
            firebaseLogger.logPlaylistPause(metadatainfo);
        } else {
            stationPause = true;
            LAST_STATION_PLAY_MS = 0;
            this.stopRadioPlayer();
            firebaseLogger.logStationPause(metadatainfo);
        }
        setPlayIcon();
        computeComscoreStatus();
    }

    /**
     * Playlist resume seeks to the stored position on the existing player or, without one,
     * prepares the next queued song; radio resume always prepares a new stream. Both rebuild the
     * heartbeat parameters given to the logger.
     */
    public void playOrResume() {

        if (isPlayingPlaylist()) {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.seekTo(this.mediaPlayerPausedPosition);
                this.mediaPlayer.start();
            } else {
                this.prepare();
            }

            String stationEventTitle = "Playlist - " + this.firebaseLogger.playlistParams(null).getString("title");
            String currentEventStationId = this.firebaseLogger.playlistParams(null).getString("content_id", "");

            // The same content id as the previous event resets the marker; otherwise, when the
            // radio heartbeat belongs to a different content id, its pending runnable is removed
            // from handlerStationEvent.
            if (currentEventStationId.equals(previousStationEventId)) {
                previousStationEventId = "-1";
            } else if (radioHeartbeatEventParams.containsKey("content_id")) {
                if (!radioHeartbeatEventParams.getString("content_id").equals(currentEventStationId)) {
                    handlerStationEvent.removeCallbacks(radioHeartbeatRunnable);
                }
            }
            // The playlist bundle is not cleared, so these three keys are overwritten and any
            // other keys stay.
            playlistHearbeatEventParams.putString("content_id", currentEventStationId);
            playlistHearbeatEventParams.putString("event_category", "playlist_heartbeat");
            playlistHearbeatEventParams.putString("title", stationEventTitle);
            firebaseLogger.setPlaylistHeartBeatEventParams(playlistHearbeatEventParams);

        } else {
            this.prepare();
            stationPause = false;

            String stationEventTitle = "radio - " + this.firebaseLogger.stationParams().getString("title");
            String currentEventStationId = this.firebaseLogger.stationParams().getString("content_id", "");

            if (currentEventStationId.equals(previousStationEventId)) {
                previousStationEventId = "-1";
            } else if (radioHeartbeatEventParams.containsKey("content_id")) {
                if (!radioHeartbeatEventParams.getString("content_id").equals(currentEventStationId)) {
                    handlerStationEvent.removeCallbacks(radioHeartbeatRunnable);
                }
            }

            // Cleared first so a play_type of "autoplay" from an earlier station does not carry
            // over.
            radioHeartbeatEventParams.clear();
            radioHeartbeatEventParams.putString("content_id", currentEventStationId);
            radioHeartbeatEventParams.putString("event_category", "radio_heartbeat");
            radioHeartbeatEventParams.putString("title", stationEventTitle);

            if (wasAutoPlayed()) {
                radioHeartbeatEventParams.putString("play_type", "autoplay");
            }
            firebaseLogger.setRadioHeartBeatEventParams(radioHeartbeatEventParams);
        }
        setPauseIcon();
    }

    /**
     * Pauses while playing, otherwise resumes from the stored position; with no playlist player it
     * does nothing.
     */
    public void togglePlaylistPlayer()
    {
        if(null == this.mediaPlayer)
        {
            return;
        }

        if(this.mediaPlayer.isPlaying())
        {
            this.mediaPlayer.pause();
            this.mediaPlayerPausedPosition = this.mediaPlayer.getCurrentPosition();
            setPlayIcon();
        }
        else
        {
            this.mediaPlayer.seekTo(this.mediaPlayerPausedPosition);
            this.mediaPlayer.start();
            setPauseIcon();
        }
    }

    public void togglePlayer()
    {
        if(this.isPlayingPlaylist()) {
            return;
        }
    }

    /**
     * Only acts in playlist mode: the current song goes back to the queue tail, the song counter
     * used for ad spacing grows by one, and prepare dequeues the next song.
     */
    public void skip()
    {
        Log.i(TAG, "Manual skip");

        if (this.isPlayingPlaylist()) {
            if (this.mediaPlayer != null) {
                this.stopMediaPlayer();
            }
            this.requeueFirstSong();
            this.playlistAdService.incrementSongsWithoutAds();
            this.prepare();
        }
    }

    /**
     * Copies the current song, which getStreamURLOfNextSong already took off the queue, to its
     * tail, ads excepted; nothing is added before a song has been taken.
     */
    private void requeueFirstSong(){
        // The same Song object is appended, so a stream URL already resolved for it is reused when
        // it comes round again.
        Song song = currentSong;
        if(song != null && !song.isAd()){
            playlistSongs.add(song);
        }
    }

    /**
     * Locks are released even when no player exists; the reference is cleared so the next song
     * builds a fresh player with the playlist listener.
     */
    private void stopMediaPlayer() {
        releaseWifiLock();
        releaseWakeLock();

        if (this.mediaPlayer == null) {
            return;
        }
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    /**
     * The reference is kept after release, so getStatus and checkAndRecoverPlaying still read this
     * player until playRadioStreamURLInternally replaces it.
     */
    private void stopRadioPlayer() {
        if(this.radioPlayer == null){
            return;
        }
        try {
            this.radioPlayer.stop();
            this.radioPlayer.release();
        } catch (Exception e) {
            Log.e(TAG, "Error trying to stop radio player");
        }
    }

    /**
     * Seconds, not milliseconds: 215,000 ms gives 215.0; no player or an IllegalStateException
     * gives 0.
     */
    public double getDuration()
    {
        if(this.mediaPlayer == null) {
            return 0;
        }
        try {
            return this.mediaPlayer.getDuration() / 1000.0;
        }catch (IllegalStateException e)
        {
            Log.e(TAG, safeGetMessage(e));
        }
        return 0;
    }

    /**
     * Seconds with a fraction: 83,500 ms gives 83.5; without a playlist player it is 0.
     */
    public double getProgress()
    {
        if(this.mediaPlayer == null) {
            return 0;
        }

        double currentPosition = this.mediaPlayer.getCurrentPosition();
        currentPosition = currentPosition / 1000.0;

        return currentPosition;
    }

    /**
     * -1 stands for no item: radio mode, no current song, or a song without an id.
     */
    public Integer getPlaylistQueueItemId() {
        if (!isPlayingPlaylist() || this.currentSong == null || !this.currentSong.hasKey("id")) {
            return -1;
        }
        return this.currentSong.getId();
    }

    public String getPlaylistAdUrl() {
        if (!isPlayingPlaylist() || this.currentSong == null || !this.currentSong.isAd()) {
            return null;
        }
        return this.currentSong.getAdUrl();
    }

    /**
     * The songs are converted even in radio mode but dropped there; in playlist mode they go to
     * the tail of the queue.
     */
    public void addSongs(ReadableArray songs) {
        List<Song> songsList = this.songMarshaller.setSongs(songs);
        if(this.playlistSongs == null){
            return;
        }
        Log.i(TAG, "Add songs: " + songsList.size());
        this.playlistSongs.addAll(songsList);
    }

    public AudioPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    public void setActivity(Activity activity) {this.activity = activity;}

    public void setImageIcon(String icon) {
        this.imageIcon = icon;
    }

    public RemoteViews remoteViews;
    /**
     * Used below O: a custom RemoteViews notification whose body opens clsActivity and whose two
     * buttons send the toggle and exit broadcasts; the artwork is loaded asynchronously by
     * UrlToBmp.
     */
    private Notification showLegacyNotification() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.streaming_notification_player);
        legacyNotifyBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentText("")
                .setOngoing(true)
                .setContent(remoteViews);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(this.clsActivity);

        final Intent notificationIntent = new Intent(
                this.getApplicationContext(),
                this.clsActivity
        );
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // refresh its intent.
        final PendingIntent action = PendingIntent.getActivity(
                this.getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        final PendingIntent actionPlay = makePendingIntent(BROADCAST_PLAYBACK_PLAY);
        final PendingIntent actionStop = makePendingIntent(BROADCAST_NOTIFICATION_EXIT);

        remoteViews.setOnClickPendingIntent(R.id.btn_streaming_notification_play, actionPlay);
        remoteViews.setOnClickPendingIntent(R.id.btn_streaming_notification_stop, actionStop);

        remoteViews.setTextViewText(R.id.song_title, getFormattedTitle());
        remoteViews.setTextViewText(R.id.song_subtitle, getSubtitle());

        //asyncronously load image from url
        new UrlToBmp(this).execute(imageIcon);

        legacyNotifyBuilder.setContentIntent(action);
        legacyNotifyBuilder.setAutoCancel(false);

        notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A local variable, not the field; showNotification stores the returned notification.
        Notification	 notification = legacyNotifyBuilder.build();
        notifyManager.notify(NOTIFY_ME_ID, notification);

        return notification;
    }

    /**
     * Used on O and later: builds the notification on NOTIFICATION_CHANNEL_ID with the same custom
     * view and buttons, and returns null if the builder throws.
     */
    private Notification showNewNotification(){
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.streaming_notification_player);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(this.clsActivity);
        final Intent notificationIntent = new Intent(
                this.getApplicationContext(),
                this.clsActivity
        );
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent action = PendingIntent.getActivity(
                this.getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        try{
            notifyBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentText("")
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(false)
                    .setContentIntent(action)
                    .setCustomContentView(remoteViews);
        } catch(Exception e){
            Log.e(TAG, "Error creating notification", e);
            return null;
        }


        final PendingIntent actionPlay = makePendingIntent(BROADCAST_PLAYBACK_PLAY);
        final PendingIntent actionStop = makePendingIntent(BROADCAST_NOTIFICATION_EXIT);

        remoteViews.setOnClickPendingIntent(R.id.btn_streaming_notification_play, actionPlay);
        remoteViews.setOnClickPendingIntent(R.id.btn_streaming_notification_stop, actionStop);

        remoteViews.setTextViewText(R.id.song_title, getFormattedTitle());
        remoteViews.setTextViewText(R.id.song_subtitle, getSubtitle());

        // exitNotification clears notifyManager, so it is fetched again here before notify.
        if (notifyManager == null){
            setupNotifications();
        }
        Notification notification = notifyBuilder.build();

        // Asyncronously load image from url
        new UrlToBmp(this).execute(imageIcon);

        notifyManager.notify(NOTIFY_ME_ID, notification);

        return notification;
    }

    /**
     * Chooses the builder by SDK level and makes the service foreground with that notification
     * under NOTIFY_ME_ID.
     */
    public void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notification = showNewNotification();
        }else{
            this.notification = showLegacyNotification();
        }
        Log.i(TAG, "Starting service in foreground");
        this.startForeground(NOTIFY_ME_ID, notification);
    }

    /**
     * Request code 0 and flags 0; intents with different actions are not equal, so each action
     * gets its own PendingIntent.
     */
    private PendingIntent makePendingIntent(String broadcast) {
        final Intent intent = new Intent(broadcast);
        return PendingIntent.getBroadcast(this.context, 0, intent, 0);
    }

    public void clearNotification() {
        if(notifyManager != null)
        {
            notifyManager.cancel(NOTIFY_ME_ID);
        }
    }

    /**
     * Leaves the foreground state, removes the notification and drops both builders, so
     * updateNotificationContent does nothing until showNotification runs again. Playlist playback
     * is paused; radio is released only while isPlaying is true.
     */
    public void exitNotification() {
        Log.w(TAG, "Exiting foreground service, service may be killed by android os when needed");
        this.stopForeground(true);
        if(notifyManager != null){
            notifyManager.cancelAll();
        }
        clearNotification();
        legacyNotifyBuilder = null;
        notifyBuilder = null;
        notifyManager = null;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (radioPlayer != null && isPlaying) {
            stopRadioPlayer();
        }
        notification = null;
    }

    /**
     * A network that is connected or still connecting counts as online.
     */
    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public void setEventParams(ReadableMap eventParams) {
        this.eventParams = eventParams;
        this.firebaseLogger.setEventParams(eventParams);
    }

    /**
     * Always posted to the main looper, so callers on any thread get player work done on the main
     * thread.
     */
    public void prepare() {
        mainHandler.post(this::prepareSync);
    }

    /**
     * Picks the mode from isPlayingPlaylist; on any exception it stops playback, then logs the
     * error in a later message on the current thread's looper.
     */
    public void prepareSync(){
        try {
            Log.i(TAG, "Prepare");
            if (this.isPlayingPlaylist()) {
                startOrRestorePlaylistPlaying();
            } else {
                playRadioStreamURLInternally();
            }
        } catch (Exception e) {

            stop();
            new Handler().post(() -> {
                firebaseLogger.logErrorToFirebase(safeGetMessage(e));
                Log.e(TAG, "Error when trying to play", e);
                this.getErrorLogService().logError(e);
            });
        }
    }

    /**
     * Diagnostic only; called from the lookup thread just before a network request.
     */
    private void logLocksHeld() {
        if (this.wifiLock != null) {
            Log.i(TAG, "Wifi lock is acquired: " + wifiLock.isHeld());
        }
        if (this.wakeLock != null) {
            Log.i(TAG, "Wake lock is acquired: " + wakeLock.isHeld());
        }
    }

    /**
     * Creates and acquires the high-performance Wi-Fi lock only when none is held; without a
     * WifiManager no lock is taken.
     */
    private void acquireWifiLock(){
        if (this.wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.example.player.wifilock");
                this.wifiLock.acquire();
                Log.i(TAG, "Wifi lock acquired");
            }
        }
    }

    /**
     * Creates and acquires the partial wake lock only when none is held, pairing with
     * releaseWakeLock in stopMediaPlayer.
     */
    private void acquireWakeLock(){
        if (this.wakeLock == null) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.player.powerlock");
                Log.i(TAG, "Trying to acquire power lock");
                this.wakeLock.acquire();
                Log.i(TAG,"Wake lock acquired");
            }
        }
    }

    /**
     * Clears the field after release so acquireWakeLock creates a new lock next time.
     */
    private void releaseWakeLock(){
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
            Log.i(TAG, "Wake lock released");
        }else {
            Log.i(TAG, "Wake lock already released");
        }
    }

    private void releaseWifiLock(){
        if (this.wifiLock != null) {
            this.wifiLock.release();
            this.wifiLock = null;
            Log.i(TAG, "Wifi lock released");
        }else {
            Log.i(TAG, "Wifi lock already released");
        }
    }

    /**
     * Needs currentSong to be set. Songs without a name key leave titles and artwork unchanged; a
     * named song without an icon clears imageIcon so the previous artwork is not reused.
     */
    public void setDefaultTitleToCurrentPlaylistSong() {

        if(this.currentSong.hasKey("name")){
            this.setDefaultTitle(this.currentSong.getName());
            this.setTitle(this.currentSong.getName());
            this.setSubtitle(this.currentSong.getDescription());

            if (this.currentSong.hasKey("iconImageUrl")) {
                this.imageIcon = this.currentSong.getIconImageUrl();
            }else {
                this.imageIcon = null;
            }

            if(this.remoteViews != null){
                remoteViews.setTextViewText(R.id.song_title, getFormattedTitle());
                remoteViews.setTextViewText(R.id.song_subtitle, getSubtitle());

                //asyncronously load image from url
                new UrlToBmp(this).execute(this.imageIcon);
            }

            this.updateNotificationContent();
        }
    }

    /**
     * Only the title line changes, which is how the "[Buffering] " prefix is added or removed.
     */
    private void updateNotificationAreaFormattedTitle(){
        if(remoteViews != null) {
            remoteViews.setTextViewText(R.id.song_title, getFormattedTitle());
            this.updateNotificationContent();
        }
    }

    /**
     * Prefers the O-and-later builder, rebuilds with the current RemoteViews and reposts under
     * NOTIFY_ME_ID; before showNotification both builders are null and nothing is posted.
     */
    void updateNotificationContent(){
        try {
            if(this.notifyBuilder != null) {
                notifyBuilder.setContent(remoteViews);
                notifyManager.notify(NOTIFY_ME_ID, notifyBuilder.build());
            }else if(this.legacyNotifyBuilder != null){
                legacyNotifyBuilder.setContent(remoteViews);
                notifyManager.notify(NOTIFY_ME_ID, legacyNotifyBuilder.build());
            }
        }catch(Exception error) {
            Log.e(TAG, safeGetMessage(error));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "signal on bind");
        return this.binder;
    }

    /**
     * Returning false means onRebind is not called when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }


    /**
     * Schedules are cancelled first so no tick runs against players being released; then receivers
     * are unregistered, the cache cleaned, both players released and focus abandoned.
     */
    @Override
    public void onDestroy() {
        shutdownSchendules();
        unregisterReceiver(this.receiver);
        unregisterReceiver(eventsReceiver);
        tryCleanCache();
        this.stopMediaPlayer();
        stopRadioPlayer();
        this.audioFocusMangager.abandonAudioFocus();
        super.onDestroy();
    }


    public void setMockAds(boolean mockAds) {
        this.playlistAdService.setMockAds(mockAds);
    }

    /**
     * Each start reports the current state to listeners; START_NOT_STICKY means the system does
     * not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.isPlaying) {
            sendBroadcast(new Intent(Mode.PLAYING));
        } else if (this.isPreparingStarted) {
            sendBroadcast(new Intent(Mode.START_PREPARING));
        } else {
            sendBroadcast(new Intent(Mode.STARTED));
        }

        return START_NOT_STICKY;
    }

    /**
     * Switches the notification button to the pause icon once the radio is ready and playing.
     */
    public void playerStarted() {
        if(remoteViews != null) {
            remoteViews.setImageViewResource(R.id.btn_streaming_notification_play, R.mipmap.ic_pause_lanritix);
            updateNotificationAreaFormattedTitle();
        }
    }

    /**
     * Moves to the next station URL but does not start it; stationURLS must have been set through
     * setStationURLS, and errors are logged.
     */
    public void nextStation() {
        try {
            this.stationURLS.nextStation();
            streamingURL = this.stationURLS.getCurrentStation();
        } catch (Exception e) {
            Log.e("RNAP nextStation", e.toString());
        }
    }

    /**
     * Every call broadcasts METADATA_UPDATED. A null key only refreshes the title lines; a
     * "StreamTitle" value containing "ad|main" keeps the default title and is stored as adUrl, and
     * any other value becomes the station metadata and the shown title.
     */
    public void playerMetadata(String key, String value) {
        Intent metadataUpdated = new Intent(Mode.METADATA_UPDATED);
        metadataUpdated.putExtra("key", key);
        metadataUpdated.putExtra("value", value);
        sendBroadcast(metadataUpdated);
        if (key == null) {
            if(remoteViews != null) {
                remoteViews.setTextViewText(R.id.song_title, getFormattedTitle());
                remoteViews.setTextViewText(R.id.song_subtitle, getSubtitle());
            }
        } else if (key != null && key.equals("StreamTitle")) {
            String formattedTitle = null;
            if (value.contains("ad|main")) {
                Log.d(TAG,"Ad url received");
                formattedTitle = this.defaultTitle;
                this.setAdUrl(value);
            } else {
                formattedTitle = value;
                this.setAdUrl(null);
                this.setStationMetadata(formattedTitle);
            }

            if(remoteViews != null) {
                // A blank stream title falls back to the stored title and subtitle instead of
                // showing an empty line.
                remoteViews.setTextViewText(R.id.song_title, formattedTitle.trim().isEmpty() ? this.getTitle() : formattedTitle);
                remoteViews.setTextViewText(R.id.song_subtitle, formattedTitle.trim().isEmpty() ? this.getSubtitle() : formattedTitle);
                updateNotificationContent();
            }
        }
    }

    private void setPauseIcon() {
        try {
            if(remoteViews != null) {
                remoteViews.setImageViewResource(R.id.btn_streaming_notification_play, R.mipmap.ic_pause_lanritix);
                updateNotificationContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPlayIcon() {
        try {
            if(remoteViews != null) {
                remoteViews.setImageViewResource(R.id.btn_streaming_notification_play, R.mipmap.ic_play_lanritix);
                updateNotificationContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The icon change is only on the RemoteViews here; it reaches the shown notification with the
     * next updateNotificationContent call.
     */
    public void playerStopped(int stopCat) {
        isPlaying = false;
        isPreparingStarted = false;
        sendBroadcast(new Intent(Mode.STOPPED));
        if(remoteViews != null) {
            remoteViews.setImageViewResource(R.id.btn_streaming_notification_play, R.mipmap.ic_play_lanritix);
        }
    }

    private void comscoreNotifyInactive() {Log.i("ComScore", "UX Inactive");}

    private void comscoreNotifyActive() {Log.i("ComScore", "UX Active");}

    /**
     * Maps the active player to a Mode string. A playlist song with neither stream nor ad URL
     * counts as BUFFERING while its lookup runs; with no player, playlist mode gives STOPPED when
     * the user paused and BUFFERING otherwise, radio mode gives STOPPED.
     */
    public String getStatus() {
        AudioPlayer currentPlayer;
        if (this.isPlayingPlaylist()) {
            currentPlayer = this.mediaPlayer;
            if (this.currentSong != null &&
                    this.currentSong.getStreamUrl() == null &&
                    this.currentSong.getAdUrl() == null) {
                return Mode.BUFFERING;
            }

        } else {
            currentPlayer = this.radioPlayer;
        }

        try
        {
            if (currentPlayer == null) {
                if (isPlayingPlaylist()) {
                    return pausedByUser ? Mode.STOPPED : Mode.BUFFERING;
                } else {
                    return Mode.STOPPED;
                }
            }

            final int playerState = currentPlayer.getState();

            switch (playerState) {
                case Player.STATE_IDLE:
                    if(stationPause){
                        return Mode.STOPPED;
                    }
                    return Mode.IDLE;
                case Player.STATE_ENDED:
                    return  Mode.STOPPED;
                case Player.STATE_BUFFERING:
                    return Mode.BUFFERING;
                // READY splits three ways: PLAYING when set to play, PAUSED when the user paused,
                // otherwise PREPARED.
                case Player.STATE_READY:
                    if (currentPlayer.getPlayWhenReady()) {
                        return Mode.PLAYING;
                    } else if(pausedByUser){
                        return Mode.PAUSED;
                    } else {
                        return Mode.PREPARED;
                    }
                default:
                    return Mode.STOPPED;
            }
        } catch(Exception e) {
            return Mode.STOPPED;
        }
    }

    public String getAdUrl() {
        return this.adUrl;
    }

    public void setAdUrl(String url) {
        this.adUrl = url;
    }

    public int getStationPlayAttempts() {
        return stationPlayAttempts;
    }

    public void setStationPlayAttempts(int attempts) {
        this.stationPlayAttempts = attempts;
    }

    public String getStationPlayErrorMessage() {
        return stationPlayErrorMessage;
    }

    public void setStationPlayErrorMessage(String message) {
        this.stationPlayErrorMessage = message;
    }

    public Boolean getStationErrorShown() {
        return stationErrorShown;
    }

    public void setStationErrorShown(Boolean shown) {
        this.stationErrorShown = shown;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getStationMetadata() {
        return this.stationMetadata;
    }

    public void setStationMetadata(String metadata) {
        this.stationMetadata = metadata;
    }

    public void setStationURLS(Stations stations) {
        this.stationURLS = stations;
    }

    public LanritixAudioService getLanritixAudioService() {
        return this.lanritixAudioService;
    }

    public String getCurrentPlaylistId() {
        return this.currentPlaylistId;
    }

    public void setCurrentPlaylistId(String currentPlaylistId) {
        this.currentPlaylistId = currentPlaylistId;
    }

    /**
     * Gives "" for exceptions without a message, so log calls never receive null.
     */
    private String safeGetMessage(Exception e) {
        return (e.getMessage() != null) ? e.getMessage() : "";
    }

    public boolean isBuffering() {
        return this.getStatus().equals(Mode.BUFFERING);
    }

    /**
     * Example: title "Song" while getStatus reports BUFFERING gives "[Buffering] Song".
     */
    public String getFormattedTitle()
    {
        return isBuffering() ? "[Buffering] " + getTitle(): getTitle();
    }

    /**
     * Set from outside and by the focus listener; checkAndRecoverPlaying and getStatus read it.
     */
    private boolean pausedByUser = false;

    public void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }

    public MediaLoaderService getMediaLoaderService() {
        return this.mediaLoaderService;
    }

    public void setMediaLoaderService(MediaLoaderService mediaLoaderService) {
        this.mediaLoaderService = mediaLoaderService;
    }

    public boolean isAppExited() {
        return appExited;
    }

    public void setAppExited(boolean appExited) {
        this.appExited = appExited;
    }

    /**
     * cancel(true) also interrupts a tick in progress; the list is not cleared.
     */
    public void shutdownSchendules() {
        for (Future schedule: schedules
        ) {
            if (schedule != null) {
                schedule.cancel(true);
            }
        }
    }

    public void onCompletionEvent(){
    }

    /**
     * Called on STATE_ENDED. Inside the debounced block a song that ended within 100 ms of its
     * duration is logged as complete (180,000 ms duration at 179,950 leaves 50); if any of it
     * played, the song is requeued, counted toward ad spacing unless it is an ad, and the next
     * song is prepared.
     */
    public void onCompletion() {
        Log.i(TAG, LanritixStringUtils.nullSafeConcat("Completion, current position: ", mediaPlayer.getCurrentPosition(), ", songId = ", currentSong.getUuid(), "songName = ", currentSong.getName()));

        this.onCompleteDebouncer.debounce(mediaPlayer.getDuration(), () -> {
            try{

                if (100 > (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition())) {
                    this.firebaseLogger.logSongCompleteEvent();
                }

                // At position 0 nothing is requeued or prepared; the recovery loop handles a song
                // that never started.
                if (mediaPlayer.getCurrentPosition() > 0) {

                    setAdUrl(null);
                    requeueFirstSong();

                    if(!currentSong.isAd()){
                        this.playlistAdService.incrementSongsWithoutAds();
                        this.firebaseLogger.logSongCompleteEvent();
                    } else {
                        Log.i(TAG, "onComplete event on an ad: not incrementing songs without ads");
                    }
                    prepare();
                }
            } catch(Exception err) {
                Log.i(TAG, "Exception on onComplete MP event");
            }
            computeComscoreStatus();
        });
    }

    public ReactNativeAudioStreamingModule getModule() {
        return module;
    }

    public LanritixErrorLoggerService getErrorLogService() {
        return errorLogService;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    /**
     * These forward to firebaseLogger, adding the playlist-or-radio mode or the autoplay flag
     * where the logger needs it.
     */
    public void logStreamResume(ReadableMap reactNativeMetadata) {
        this.firebaseLogger.logStreamResume(reactNativeMetadata, this.isPlayingPlaylist());
    }

    public void logPlaylistError(String message) {
        this.firebaseLogger.logPlaylistError(message);
    }

    public void logPlaylistStartStream() {
        this.firebaseLogger.logPlaylistStartStream();
    }

    public void logStationStartStream() {
        this.firebaseLogger.logStationStartStream(this.wasAutoPlayed());
    }

    public void logPlaylistSongPause(ReadableMap reactNativeMetadata) {
        this.firebaseLogger.logPlaylistSongPause(reactNativeMetadata);
    }

    public void logStationResume(ReadableMap reactNativeMetadata) {
        this.firebaseLogger.logStationResume(reactNativeMetadata);
    }

    public void logPlaylistSongResume(ReadableMap reactNativeMetadata) {
        this.firebaseLogger.logPlaylistSongResume(reactNativeMetadata);
    }

    public void setStationDates(ReadableMap stationDates) {
        this.stationDates = stationDates;
    }

    /**
     * False unless stationDates was set and holds a wasAutoPlayed key.
     */
    public boolean wasAutoPlayed() {
        return (this.stationDates != null && this.stationDates.hasKey("wasAutoPlayed")) ? this.stationDates.getBoolean("wasAutoPlayed") : false;
    }
}
