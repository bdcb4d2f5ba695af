/*
 * Forwards calls from the React bridge to a bound MediaPlaybackService and binds to it lazily.
 * Nothing is bound at construction. The first call that finds mediaPlaybackService null requests a
 * bind and gives up on that call, because onServiceConnected fills the reference only later and
 * asynchronously. When unbound, commands are dropped, most queries return a default and a few
 * throw. An "exit" broadcast unbinds and clears the reference, after which the next call binds
 * again.
 */
package com.lanritix.audiostreaming.react;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.util.Log;
import com.lanritix.audiostreaming.MediaPlaybackService;
import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.service.analytics.model.AudioClickPlay;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.status.dto.MediaStatusDTO;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.util.List;

class MediaServiceConnection implements ServiceConnection {
    /**
     * Log tag for the debug and warning messages below.
     */
    final String PREFIX = MediaServiceConnection.class.getSimpleName();

    /**
     * Null until onServiceConnected runs, and null again after an exit broadcast; every public
     * method checks it first.
     */
    private MediaPlaybackService mediaPlaybackService;
    private final ReactApplicationContext applicationContext;
    private final Intent serviceIntent;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    public MediaServiceConnection(ReactApplicationContext applicationContext) {
        this.serviceIntent = new Intent(applicationContext, MediaPlaybackService.class);

        this.applicationContext = applicationContext;
        // Listens for the action exit, registered on the application context rather than on an
        // activity.
        IntentFilter fltr = new IntentFilter();
        fltr.addAction("exit");
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "exit":
                        // Skipping when unbound matters, because unbindService throws
                        // IllegalArgumentException for a connection that is not bound.
                        if (mediaPlaybackService == null)
                            return;

                        context.unbindService(MediaServiceConnection.this);
                        // Clearing the reference makes the next call go through startService and
                        // bind afresh.
                        mediaPlaybackService = null;

                        break;
                    default:
                        break;
                }
            }
        };
        applicationContext.registerReceiver(broadcastReceiver, fltr);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(PREFIX, "Service connected");
        // The cast throws ClassCastException if the service hands back any binder other than
        // MediaPlaybackBinder.
        mediaPlaybackService = ((MediaPlaybackService.MediaPlaybackBinder) binder).getService();
        // getCurrentActivity can return null when no activity is in the foreground. Any exception
        // while passing it on is logged, and the service reference is still kept.
        try {
            mediaPlaybackService.setActivity(applicationContext.getCurrentActivity());
        } catch (Exception ex) {
            log.e("Error getting current activity", ex);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log.d(PREFIX, "service disconnected");
    }

    @Override
    public void onBindingDied(ComponentName name) {
        log.w(PREFIX, "service binding died");
    }

    @Override
    public void onNullBinding(ComponentName name) {
        log.w(PREFIX, "null binding");
    }

    /* MediaPlayback Public Service methods */

    private void startService() {
        // BIND_AUTO_CREATE creates the service if it is not running. The call returns at once, and
        // the result arrives later through onServiceConnected.
        applicationContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unlike the commands, this query throws when unbound, after the bind has already been
     * requested, so the caller can retry once connected.
     */
    public Boolean checkIfEpisodeExist(String episodeId) throws Exception {

        if (mediaPlaybackService == null) {
            startService();
            throw new Exception("Media playback service not started");
        }
        return mediaPlaybackService.checkIfEpisodeExist(episodeId);
    }

    public ReadableMap checkIfEpisodesExist(List<String> episodeList) throws Exception {

        if (mediaPlaybackService == null) {
            startService();
            throw new Exception("Media playback service not started");
        }
        return mediaPlaybackService.checkIfEpisodesExist(episodeList);
    }


    /**
     * Every void command below follows this pattern: when unbound, it requests the bind and drops
     * the call. So the first play after startup does nothing and must be sent again.
     */
    public void playPodcast(PodcastDTO playable) {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.playPodcast(playable);
    }

    public void addReactNativeStreamEvent(final AudioClickPlay audioClickPlay) {
        if (mediaPlaybackService == null) {
            startService();
            return;
        }
        mediaPlaybackService.addReactNativeStreamEvent(audioClickPlay);
    }

    public void playStation(RadioStationDTO playable, String streamUrl) {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.playStation(playable, streamUrl);
    }

    public void playPlaylist(PlaylistDTO playable) {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.playPlaylist(playable);
    }

    /**
     * When unbound, returns a new default MediaStatusDTO in place of the real state.
     */
    public MediaStatusDTO getStatus() {

        if (mediaPlaybackService == null) {
            startService();
            return new MediaStatusDTO();
        }

        return mediaPlaybackService.getStatus();
    }

    public void skip() {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.skip();
    }

    public void changeSpeed(float speed) {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.changeSpeed(speed);
    }

    public void pause() {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.pause();
    }

    public void resume() {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.resume();
    }

    /**
     * Returns false when unbound, so callers cannot tell "not connected" from "skip not allowed".
     */
    public boolean canSkip() {

        if (mediaPlaybackService == null) {
            startService();
            return false;
        }

        return mediaPlaybackService.canSkip();
    }

    public void infiniteSkips() {

        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.infiniteSkips();
    }

    /**
     * Throws when unbound, like the episode checks, and does not return an empty map.
     */
    public ReadableMap downloadPlayable(DownloadDTO download) throws Exception {

        if (mediaPlaybackService == null) {
            startService();
            throw new Exception("MediaServiceConnection MediaPlaybackService is null");
        }

        return mediaPlaybackService.downloadPlayable(download);
    }

    public void resumeEpisodeDownload(String episodeId) {
        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.resumeEpisodeDownload(episodeId);
    }

    /**
     * Returns false when unbound, after requesting the bind.
     */
    public Boolean removeEpisodeDownload(String episodeId, DownloadDTO dto) {
        if (mediaPlaybackService == null) {
            startService();
            return false;
        }

        return mediaPlaybackService.removeEpisodeDownload(episodeId, dto);
    }

    public void pauseEpisodeDownload(String episodeId) {
        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.pauseEpisodeDownload(episodeId);
    }


    public void writePodcastListeningProgress(PodcastListeningProgressManager progress) {
        if (mediaPlaybackService == null) {
            startService();
            return;
        }

        mediaPlaybackService.writePodcastListeningProgress(progress);
    }

    /**
     * changeTime passes a boxed Long through unchanged, while seekToTime takes a primitive; both
     * are dropped when unbound.
     */
    public void changeTime(Long millis) {
        if (mediaPlaybackService == null) {
            startService();
            return;
        }
        mediaPlaybackService.changeTime(millis);
    }

    public void seekToTime(long millis) {
        if (mediaPlaybackService == null) {
            startService();
            return;
        }
        mediaPlaybackService.seekToTime(millis);
    }

    /**
     * Dropped when unbound like the other commands, though the bind request still goes out.
     */
    public void destroyNotificationFull() {
        if (mediaPlaybackService == null) {
            startService();
            return;
        }
        mediaPlaybackService.destroyNotificationFull();
    }
}
