/*
 * Bound Android service that owns audio playback for the app. It builds a Room database, a media
 * loader, a MediaSessionCompat with its controller, the audio controller, notifications, analytics
 * and a download controller, then exposes thin delegating methods. Clients reach the instance
 * through MediaPlaybackBinder.getService and call into it directly. Teardown goes through
 * releaseResources, which either the exit broadcast or onDestroy may trigger first; the released
 * flag turns the second call into a no-op.
 */
package com.lanritix.audiostreaming;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.room.Room;

import com.facebook.react.bridge.ReadableMap;
import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.MediaNotifications;
import com.lanritix.audiostreaming.service.analytics.AnalyticsEventListener;
import com.lanritix.audiostreaming.service.analytics.FirebaseLogger;
import com.lanritix.audiostreaming.service.analytics.model.AudioClickPlay;
import com.lanritix.audiostreaming.service.audio.AudioController;
import com.lanritix.audiostreaming.service.audio.audiofocus.AudioBecomingNoisy;
import com.lanritix.audiostreaming.service.download.ProgressAwareDownloadControllerPro;
import com.lanritix.audiostreaming.service.persistance.database.AppDatabase;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.status.dto.MediaStatusDTO;

import java.util.List;

public class MediaPlaybackService extends Service {

    private static final String TAG = "MEDIA_SERVICE";
    /**
     * Action of the broadcast that makes the service release playback, leave the foreground and
     * stop itself.
     */
    public static final String BROADCAST_EXIT = "exit" ;

    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransports;
    private AudioBecomingNoisy onAudioBecomingNoisy;
    private MediaNotifications mediaNotifications;
    private BroadcastReceiver broadcastReceiver;
    private MediaLoaderService mediaLoaderService;
    private AudioController audioController;
    private FirebaseLogger firebaseLogger;
    private MediaSessionCompat mSession;
    private AppDatabase database;
    private ProgressAwareDownloadControllerPro progressAwareDownloadControllerPro;
    private AnalyticsEventListener analyticsEventListener;
    /**
     * Set by the first releaseResources call and never reset, so each service instance unregisters
     * its receivers and releases its session and player at most once.
     */
    private boolean released;


    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder on each bind, and every binder hands back this same service
        // instance.
        return new MediaPlaybackBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters. The database and media loader must exist before AudioController is built
        // from them, the session before the controller that wraps it, and the transport controls
        // before registerBroadcastRecievers passes them to the noisy-audio receiver.
        createDatabaseInstance();
        createMedialoaderService();
        setUpMediaSession();
        setUpMediaController();
        registerBroadcastRecievers();
        progressAwareDownloadControllerPro = new ProgressAwareDownloadControllerPro(this);
        audioController = new AudioController(this,mSession,mController,mediaLoaderService,database, progressAwareDownloadControllerPro);
        // Notifications and analytics come last because both need the audio controller or its
        // playback state controller.
        setUpMediaNotifications();
        setUpAnalytics();

    }

    private void setUpAnalytics() {
        firebaseLogger = new FirebaseLogger(this);
        // The listener observes playback state and forwards events to Firebase, and the heartbeat
        // logger is handed the same FirebaseLogger.
        analyticsEventListener = new AnalyticsEventListener(audioController.getPlaybackStateController(),firebaseLogger);
        audioController.getHeartbeatLogger().setFirebaseLogger(firebaseLogger);
    }

    public void addReactNativeStreamEvent(AudioClickPlay audioClickPlay){
        analyticsEventListener.addReactNativeStreamEvent(audioClickPlay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers, session and player are released here unless the exit broadcast already did.
        releaseResources();
        // These two steps sit outside releaseResources, so they run on every destroy even when the
        // exit broadcast already released the rest.
        audioController.getHeartbeatLogger().destroy();
        database.close();
        Log.d(TAG,"service destroyed");
    }

    private void createMedialoaderService() {
        mediaLoaderService = new MediaLoaderService(this);
    }

    private void createDatabaseInstance() {
        // Builds the Room database named "lanritix" each time the service is created; onDestroy
        // closes it.
        database = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, "lanritix").build();
    }

    private void registerBroadcastRecievers(){
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter below lists only BROADCAST_EXIT, so that is the only action that
                // arrives here.
                String action = intent.getAction();
                switch (action) {
                    case BROADCAST_EXIT:
                        // Releases before stopping because stopSelf leads to onDestroy, whose own
                        // releaseResources call then returns early. stopForeground(true) also
                        // removes the foreground notification.
                        releaseResources();
                        stopForeground(true);
                        stopSelf();
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_EXIT);
        registerReceiver(broadcastReceiver,intentFilter);

        // Built with mTransports, so setUpMediaController must run first. Android sends
        // ACTION_AUDIO_BECOMING_NOISY when output is about to switch to the speaker, for example
        // when headphones are unplugged.
        onAudioBecomingNoisy = new AudioBecomingNoisy(mTransports);
        IntentFilter becomingNoisyFilter = new IntentFilter();
        becomingNoisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(onAudioBecomingNoisy,becomingNoisyFilter);
    }

    private void setUpMediaController(){
        // Connects a controller to this service's own session so playback can be driven through
        // its transport controls.
        mController = new MediaControllerCompat(this,mSession);
        mTransports  = mController.getTransportControls();
    }

    private void setUpMediaNotifications() {
        mediaNotifications = new MediaNotifications(this,mController,mSession,audioController);
    }

    private void setUpMediaSession(){
        mSession = new MediaSessionCompat(this,"LanritixMediaSession");
        // These flags ask the session to receive media button and transport control events.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read here, so a null intent on restart does no harm.
        return START_STICKY;
    }

    public MediaLoaderService getMedialoaderService() {
        return mediaLoaderService;
    }

    public void playStation(RadioStationDTO radioStationDTO, String streamUrl) {
        audioController.playStation(radioStationDTO,streamUrl);
    }

    public void playPlaylist(PlaylistDTO playlistDTO) {
        audioController.playPlaylist(playlistDTO);
    }

    public void pause() {
        audioController.pause();
    }

    public void skip() {
        audioController.skip();
    }

    public void changeSpeed(float speed) {
        audioController.changeSpeed(speed);
    }

    public void resume() {
        audioController.resume();
    }

    public void setActivity(Activity activity) {
        // Notifications keep only the activity's class, while both loggers receive the activity
        // instance itself.
        mediaNotifications.setMainActivity(activity.getClass());
        audioController.getNapsterLogger().setActivity(activity);
        audioController.getHeartbeatLogger().setActivity(activity);
    }

    public class MediaPlaybackBinder extends Binder {
        public MediaPlaybackService getService(){
            return MediaPlaybackService.this;
        }
    }

    public MediaStatusDTO getStatus() {
        return audioController.getStatus();
    }

    public boolean canSkip() {
        return audioController.canSkip();
    }

    public void infiniteSkips() {
        audioController.infiniteSkips();
    }

    public void playPodcast(PodcastDTO podcastDTO) {
        audioController.playPodcast(podcastDTO);
    }

    public void releaseResources(){
        // Runs once: unregisterReceiver throws IllegalArgumentException for a receiver that is no
        // longer registered.
        if (released) return;
        released = true;
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(onAudioBecomingNoisy);
        mSession.release();
        audioController.releasePlayer();
    }

    public ReadableMap downloadPlayable(DownloadDTO downloadDTO) {
        // The download methods below delegate to the controller created in onCreate and return its
        // results unchanged.
        return progressAwareDownloadControllerPro.downloadPlayable(downloadDTO);
    }

    public Boolean checkIfEpisodeExist(String playableId) {
        return progressAwareDownloadControllerPro.checkIfEpisodeExist(playableId);
    }

    public ReadableMap checkIfEpisodesExist(List<String> playableIds) {
        return progressAwareDownloadControllerPro.checkIfEpisodesExist(playableIds);
    }

    public void resumeEpisodeDownload(String playableId) {
        progressAwareDownloadControllerPro.resumeEpisodeDownload(playableId);
    }

    public Boolean removeEpisodeDownload(String playableId, DownloadDTO downloadDTO) {
        return progressAwareDownloadControllerPro.removeEpisodeDownload(playableId, downloadDTO);
    }

    public void pauseEpisodeDownload(String playableId){
        progressAwareDownloadControllerPro.pauseEpisodeDownload(playableId);
    }

    public void changeTime(Long position) {
        audioController.changeTime(position);
    }

    public void seekToTime(long startedAt) {
        audioController.seekToTime(startedAt);
    }

    public void writePodcastListeningProgress(PodcastListeningProgressManager podcastListeningProgressManager) {
        audioController.writePodcastListeningProgress(podcastListeningProgressManager);    }

    public void destroyNotificationFull() {
        // mediaNotifications stays null until onCreate reaches setUpMediaNotifications, so a call
        // before then is ignored.
        if(mediaNotifications != null){
            mediaNotifications.destroyNotificationFull();
        }
    }
}
