/*
 * Routes the app's playback commands through an Android media session to one of three streaming
 * strategies (playlist, radio station or podcast), and all three drive one shared AudioPlayer.
 * Public methods such as playPlaylist or pause only store the item or set a flag, then send a
 * transport command. The session callback then requests audio focus, picks the strategy from the
 * item's type and stops the other two. One PlaybackStateController is built first and handed to
 * the helpers, and its event emitter feeds a debug log listener and two loggers. A CheckAndRestore
 * helper polls that state and calls restore() when playback looks stuck.
 */
package com.lanritix.audiostreaming.service.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.AudioFocusChangeListener;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.audiofocus.AudioFocusManager;
import com.lanritix.audiostreaming.service.audio.player.AudioPlayer;
import com.lanritix.audiostreaming.service.audio.state.PlaybackListener;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.audio.strategy.StreamingStrategy;
import com.lanritix.audiostreaming.service.audio.strategy.playlist.PlaylistStreamingStrategy;
import com.lanritix.audiostreaming.service.audio.strategy.podcast.PodcastStreamingStrategy;
import com.lanritix.audiostreaming.service.audio.strategy.station.RadioStreamingStrategy;
import com.lanritix.audiostreaming.service.download.ProgressAwareDownloadControllerPro;
import com.lanritix.audiostreaming.service.heartbeat.HeartBeatLogger;
import com.lanritix.audiostreaming.service.napster.NapsterLogger;
import com.lanritix.audiostreaming.service.persistance.database.AppDatabase;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.podcastListeningProgressService.PodcastListeningProgressService;
import com.lanritix.audiostreaming.service.skip.SkipService;
import com.lanritix.audiostreaming.service.status.MediaStatus;
import com.lanritix.audiostreaming.service.status.dto.MediaStatusDTO;

/**
 * The item in currentPlaying decides which strategy every dispatch uses; the session callbacks
 * check it for null, while getProgress, getCountEpisodeList and getCurrentStrategy require it to
 * be set.
 */
public class AudioController implements AudioInterface {

    //region [ Inner dependencies ]

    //Controls


    private MediaSessionCompat mSession;
    /**
     * Controller for the same session; its transport controls deliver commands back into
     * mediaCallback.
     */
    private MediaControllerCompat mController;
    /**
     * Sending commands through these controls, rather than calling strategies directly, makes
     * every public play, pause, stop and skip pass through the focus request and null checks in
     * mediaCallback.
     */
    private MediaControllerCompat.TransportControls mTransports;

    //Helpers
    private AudioFocusManager audioFocusManager;
    /**
     * Built first in the constructor because most helpers created there take it as a constructor
     * argument.
     */
    private PlaybackStateController playbackStateController;

    /**
     * Shared with mediaStatus and checkAndRestore, so progress written by either goes through this
     * one instance.
     */
    private PodcastListeningProgressService podcastListeningProgressService;
    private MediaStatus mediaStatus;

    //Services
    private final MediaLoaderService mediaLoaderService;

    //Strategies
    private final PlaylistStreamingStrategy playlistStreamingStrategy;
    private final RadioStreamingStrategy radioStreamingStrategy;
    private final PodcastStreamingStrategy podcastStreamingStrategy;

    /**
     * The two loggers below receive playback events by being registered as listeners on the state
     * controller's emitter.
     */
    private final HeartBeatLogger heartbeatLogger;
    private final NapsterLogger napsterLogger;
    /**
     * Starts its periodic state check as soon as it is constructed and runs until releasePlayer
     * stops it.
     */
    private final CheckAndRestore checkAndRestore;

    private final SkipService skipService;

    //Players
    private AudioPlayer audioPlayer;

    /**
     * Main-thread handler; mediaSkip uses it to run the playlist skip after the skip check
     * finishes on a worker thread.
     */
    private Handler mainHandler;
    //endregion

    private PlayableDTO currentPlaying;
    private Context context;

    private final String TAG = "AudioController";

    /**
     * Each custom action name also serves as the Bundle key for that action's argument, so the
     * sending methods and onCustomAction must use the same constant.
     */
    private final String ACTION_CHANGE_SPEED = "ACTION_CHANGE_SPEED";
    private final String ACTION_RESTORE = "ACTION_RESTORE";
    private final String ACTION_CHANGE_TIME = "ACTION_CHANGE_TIME";

    /**
     * Construction order matters: the state controller comes first, the progress service before
     * mediaStatus, and mediaStatus before the playlist strategy, because each is passed to the
     * next.
     */
    public AudioController(Context context, MediaSessionCompat mSession, MediaControllerCompat mController,
                           MediaLoaderService mediaLoaderService, AppDatabase dbHelper, ProgressAwareDownloadControllerPro progressAwareDownloadControllerPro) {

        this.context = context;
        this.mSession = mSession;
        this.mController = mController;
        // mediaCallback is a field initializer, and field initializers run before this constructor
        // body, so the callback already exists when it is attached here.
        this.mSession.setCallback(mediaCallback);
        this.mTransports = mController.getTransportControls();

        setUpPlaybackStateController();

        audioPlayer = new AudioPlayer(context);
        this.mediaLoaderService = mediaLoaderService;
        podcastListeningProgressService = new PodcastListeningProgressService(dbHelper.podcastProgressDao(), playbackStateController, this);
        mediaStatus = new MediaStatus(playbackStateController, this, podcastListeningProgressService,progressAwareDownloadControllerPro);
        radioStreamingStrategy = new RadioStreamingStrategy(context, audioPlayer, playbackStateController);
        playlistStreamingStrategy = new PlaylistStreamingStrategy(context, audioPlayer, playbackStateController, mediaLoaderService, mediaStatus);
        // The podcast strategy loads media through the download controller's progress-aware loader
        // rather than only through mediaLoaderService.
        podcastStreamingStrategy = new PodcastStreamingStrategy(context, audioPlayer, playbackStateController, mediaLoaderService, progressAwareDownloadControllerPro.getProgressAwareMediaLoaderService());
        skipService = new SkipService(dbHelper.skipDao(), this.playbackStateController, context);
        mainHandler = new Handler(Looper.getMainLooper());

        // Must follow setUpPlaybackStateController, because the focus listener is built with
        // playbackStateController.
        createAudioFocusManager();

        this.checkAndRestore = new CheckAndRestore(playbackStateController, mTransports, this, podcastListeningProgressService);

        this.napsterLogger = new NapsterLogger(context, mediaStatus);
        // Registered as listeners so each logger receives the same playback events as the debug
        // listener.
        playbackStateController.getEventEmitter().addPlaybackListener(this.napsterLogger);
        this.heartbeatLogger = new HeartBeatLogger(context);
        playbackStateController.getEventEmitter().addPlaybackListener(this.heartbeatLogger);
    }

    /**
     * Returns the current music-stream volume; CheckAndRestore treats 0 as muted and pauses a
     * playing radio station.
     */
    public int getPhoneVolumeLevel() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Only STATE_PLAYING counts, so buffering, paused or error states all return false.
     */
    public boolean isPlaying() {
        return playbackStateController.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    public boolean canSkip() {
        return skipService.canSkip();
    }

    public void infiniteSkips() {
        skipService.setInfiniteSkips();
    }

    /**
     * Binds a new controller to the session and registers a listener that only writes each
     * playback event and the item's id to the debug log.
     */
    private void setUpPlaybackStateController() {
        playbackStateController = new PlaybackStateController(mSession);

        playbackStateController.getEventEmitter().addPlaybackListener(new PlaybackListener() {
            @Override
            public void onEpisodeCompleted(EpisodeDTO episode) {
                Log.d(TAG, "Episode Completed: " + episode.getId());
            }

            @Override
            public void onPodcastSelected(PodcastDTO podcast) {
                Log.d(TAG, "Podcast selected: " + podcast.getId());
            }

            @Override
            public void onEpisodePaused(EpisodeDTO episode) {
                Log.d(TAG, "Episode Paused: " + episode.getId());
            }

            @Override
            public void onEpisodeStarted(EpisodeDTO episode) {
                Log.d(TAG, "Episode Started: " + episode.getId());
            }

            @Override
            public void onSongCompleted(SongDTO song) {
                Log.d(TAG, "Song Complete: " + song.getId());
            }

            @Override
            public void onSongStarted(SongDTO song) {
                Log.d(TAG, "Song Started: " + song.getId());
            }

            @Override
            public void onSongBuffering(SongDTO song) {
                Log.d(TAG, "Song Buffering: " + song.getId());
            }

            @Override
            public void onSongBufferingEnded(SongDTO song) {
                Log.d(TAG, "Song Buffering Ended: " + song.getId());
            }

            @Override
            public void onPlaylistSelected(PlaylistDTO playlist) {
                Log.d(TAG, "Playlist selected" + playlist.getId());
            }

            @Override
            public void onSongPaused(SongDTO song) {
                Log.d(TAG, "Song Paused: " + song.getId());
            }

            @Override
            public void onRadioStopped(RadioStationDTO station) {
                Log.d(TAG, "Radio Stopped: " + station.getId());
            }

            @Override
            public void onRadioStarted(RadioStationDTO station) {
                Log.d(TAG, "Radio Started: " + station.getId());
            }

            @Override
            public void onRadioBuffering(RadioStationDTO station) {
                Log.d(TAG, "Radio Buffering: " + station.getId());
            }

            @Override
            public void onRadioBufferingEnded(RadioStationDTO station) {
                Log.d(TAG, "Radio Buffering Ended: " + station.getId());
            }
        });
    }

    private void createAudioFocusManager() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = createAudioFocusChangeListener();
        this.audioFocusManager = new AudioFocusManager(audioManager, audioFocusChangeListener);
    }

    private AudioManager.OnAudioFocusChangeListener createAudioFocusChangeListener() {
        return new AudioFocusChangeListener(this, playbackStateController);
    }

    /**
     * Pauses the player directly, bypassing the session and strategies, and only when the state is
     * STATE_PLAYING.
     */
    private void checkPreviousState() {
        if (isPlaying()) {
            audioPlayer.pause();
        }
    }


    //region MediaCallBacks
    MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
        // Receives every transport command sent through mTransports; each handler dispatches on
        // currentPlaying's type.
        @Override
        public void onPlay() {
            super.onPlay();
            // If focus is refused, nothing is started and the session stays as it was.
            if (audioFocusManager.requestAudioFocus()) {
                if (currentPlaying != null) {
                    // The session is activated before playback starts; CheckAndRestore only
                    // attempts restores while the session is active.
                    mSession.setActive(true);
                    mediaPlay();
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // The flag is set even when nothing is loaded, and it is set before pausing so the
            // periodic check does not treat this pause as stuck playback.
            playbackStateController.setPausedByUser(true);
            if (currentPlaying != null) {
                mediaPause();
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            if (currentPlaying != null) {
                mediaSkip();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (currentPlaying != null) {
                // Focus is released and the session deactivated only when an item is loaded.
                audioFocusManager.abandonAudioFocus();
                mSession.setActive(false);
                mediaStop();
            }
        }

        @Override
        public void onSeekTo(long pos) {
            // Unlike the other handlers, this has no currentPlaying check and goes straight to the
            // player with a position in milliseconds.
            mediaSeekTo(pos);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.i(TAG, "Custom action is, " + action);
            switch (action) {
                case ACTION_CHANGE_SPEED:
                    if (currentPlaying != null) {
                        // A missing key yields Bundle's default of 0.0f; the speed is always sent
                        // to the podcast strategy, whatever type is loaded.
                        podcastStreamingStrategy.changeSpeed(extras.getFloat(ACTION_CHANGE_SPEED));
                    }
                    break;

                case ACTION_CHANGE_TIME:
                    // The seconds value goes straight to the player's changeTime, with no check on
                    // currentPlaying.
                    mediaChangeTime(extras.getLong(ACTION_CHANGE_TIME));
                    break;
                case ACTION_RESTORE:
                    onRestore();
                    break;

                default:
                    Log.e(TAG, "ERROR un the called custom action is not implemented, " + action);
            }
        }
    };
    //endregion

    //region MediaPlay/Pause/Stop

    private void mediaPlay() {
        // Only one strategy may drive the shared AudioPlayer, so the other two are stopped before
        // the chosen one plays.
        switch (currentPlaying.getType()) {
            case playlist:
                radioStreamingStrategy.stop();
                podcastStreamingStrategy.stop();
                playlistStreamingStrategy.play((PlaylistDTO) currentPlaying);
                // Playlist and station playback reset the speed to normal, because the shared
                // player may still hold a speed set for a podcast.
                audioPlayer.setSpeed(1.0f);
                break;

            case station:
                playlistStreamingStrategy.stop();
                podcastStreamingStrategy.stop();
                radioStreamingStrategy.play((RadioStationDTO) currentPlaying);
                audioPlayer.setSpeed(1.0f);
                break;

            case podcast:
                radioStreamingStrategy.stop();
                playlistStreamingStrategy.stop();
                // No speed reset here, so a podcast keeps the speed last set through changeSpeed.
                podcastStreamingStrategy.play((PodcastDTO) currentPlaying);
                break;
        }
    }

    private void mediaPause() {

        // Types other than playlist, station and podcast match no case, and nothing is paused.
        switch (currentPlaying.getType()) {
            case playlist:
                playlistStreamingStrategy.pause();
                break;

            case station:
                radioStreamingStrategy.pause();
                break;

            case podcast:
                podcastStreamingStrategy.pause();
                break;
        }
    }

    private void mediaStop() {
        switch (currentPlaying.getType()) {
            case playlist:
                playlistStreamingStrategy.stop();
                break;

            case station:
                radioStreamingStrategy.stop();
                break;

            case podcast:
                podcastStreamingStrategy.pause();
                break;
        }
    }

    //endregion

    private void mediaSkip() {

        // Only playlists are limited by skipService; station and podcast skips always go through.
        switch (currentPlaying.getType()) {
            case playlist:
                // The skip check and record run on a new worker thread, and only the skip itself
                // is posted back to the main thread.
                new Thread(() -> {
                    // One check and record at a time, so two quick skips cannot both pass.
                    synchronized (skipService) {
                        if (skipService.canSkip()) {
                            skipService.songSkipped();
                            // When canSkip returns false, no skip is recorded and the track keeps
                            // playing.
                            mainHandler.post(playlistStreamingStrategy::skip);
                        }
                    }
                }).start();
                break;

            case station:
                radioStreamingStrategy.skip();
                break;

            case podcast:
                podcastStreamingStrategy.skip();
                break;
        }
    }

    private void setCurrentlyPlaying(PlayableDTO playable) {
        currentPlaying = playable;
    }

    @Override
    public void releasePlayer() {
        // Releases the shared player and playlist resources, then stops the periodic state checks
        // so they no longer call into this controller.
        audioPlayer.release();
        playlistStreamingStrategy.releaseResources();
        checkAndRestore.stop();
    }

    //region Interface overrides
    public void skip() {
        // Goes through the session, so onSkipToNext applies the null check and the playlist skip
        // limit.
        mTransports.skipToNext();
    }

    public void changeSpeed(float speed) {
        Bundle data = new Bundle(1);
        data.putFloat(ACTION_CHANGE_SPEED, speed);
        // The speed is carried in a one-entry Bundle under the action's own name and read back in
        // onCustomAction.
        mTransports.sendCustomAction(ACTION_CHANGE_SPEED, data);
    }

    public void playStation(RadioStationDTO radioStation, String streamUrl) {
        // The URL is stored on the DTO first so the radio strategy can read it when onPlay
        // dispatches.
        radioStation.setStreamUrl(streamUrl);
        currentPlaying = radioStation;
        // Only sets the item and sends play; if audio focus is refused in onPlay, nothing starts.
        mTransports.play();
    }

    public void playPlaylist(PlaylistDTO playlist) {
        currentPlaying = playlist;
        mTransports.play();
    }

    public void playPodcast(PodcastDTO podcast) {
        currentPlaying = podcast;
        mTransports.play();
    }

    public void pause() {
        // The flag is set before the command is sent, so a check that runs in between already sees
        // a user pause.
        playbackStateController.setPausedByUser(true);
        mTransports.pause();
    }

    public void stop() {
        playbackStateController.setPausedByUser(true);
        mTransports.stop();
    }

    public void resume() {
        // Sends play for the item already held; this method does not change the paused-by-user
        // flag.
        mTransports.play();
    }

    public MediaStatusDTO getStatus() {
        return mediaStatus.getStatus();
    }
    //endregion

    //region public getters
    public double getProgress() {
        // Stations report 0 because a live stream has no progress; any other type also falls
        // through to 0.
        switch (currentPlaying.getType()) {
            case playlist:
                return playlistStreamingStrategy.getProgress();

            case station:
                return 0;
            case podcast:
                return podcastStreamingStrategy.getProgress();

        }
        return 0;
    }

    public int getCountEpisodeList() {
        // Only podcasts have an episode list; every other type returns 0.
        switch (currentPlaying.getType()) {
            case playlist:
                return 0;

            case station:
                return 0;
            case podcast:
                return podcastStreamingStrategy.getCountEpisodeList();

        }
        return 0;
    }

    public PlaybackStateController getPlaybackStateController() {
        return playbackStateController;
    }

    public NapsterLogger getNapsterLogger() {
        return napsterLogger;
    }

    public HeartBeatLogger getHeartbeatLogger() {
        return heartbeatLogger;
    }

    //endregion

    public void restore() {
        // Sent with an empty Bundle through the session, so the restore runs in the session
        // callback rather than on the caller's thread; CheckAndRestore calls this.
        mTransports.sendCustomAction(ACTION_RESTORE, new Bundle());
    }

    public void onRestore() {
        // getCurrentStrategy returns null for types without a strategy, and in that case nothing
        // is restored.
        StreamingStrategy currentStrategy = getCurrentStrategy();
        if (currentStrategy != null) {
            currentStrategy.restore();

        }
    }

    public StreamingStrategy getCurrentStrategy() {
        // Maps the loaded item's type to its strategy; any other type, such as a single episode or
        // song, is logged and gives null.
        switch (currentPlaying.getType()) {
            case playlist:
                return playlistStreamingStrategy;

            case station:
                return radioStreamingStrategy;

            case podcast:
                return podcastStreamingStrategy;

        }

        Log.e(TAG, "ERROR getCurrentStrategy was unable to find strategy for playable type, " + currentPlaying.getType());
        return null;
    }

    public void changeTime(Long sec) {
        Bundle data = new Bundle(1);
        data.putLong(ACTION_CHANGE_TIME, sec);
        // The seconds value travels as a long under the action's key and reaches mediaChangeTime
        // through onCustomAction.
        mTransports.sendCustomAction(ACTION_CHANGE_TIME, data);
    }

    public void seekToTime(long timeInMillSec) {
        // Goes through the session, so the seek reaches the player through onSeekTo and
        // mediaSeekTo.
        mTransports.seekTo(timeInMillSec);
    }

    public void mediaSeekTo(long timeInMillSec) {
        // Calls the player directly with milliseconds, bypassing the session.
        audioPlayer.seekToTime(timeInMillSec);
    }

    public void mediaChangeTime(Long sec) {
        audioPlayer.changeTime(sec);
    }

    public double getDuration() {
        // Reads the shared player, whichever strategy is currently using it.
        return audioPlayer.getDuration();
    }

    public void writePodcastListeningProgress(PodcastListeningProgressManager podcastListeningProgressManager) {
        // Writes a whole progress record through the shared progress service.
        podcastListeningProgressService.updateFullProgress(podcastListeningProgressManager);
    }


}
