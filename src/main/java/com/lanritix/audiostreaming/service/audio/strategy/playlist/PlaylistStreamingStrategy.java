/*
 * Plays a playlist song by song through the shared AudioPlayer. play() with a new playlist UUID
 * stops the old one, loads the songs into PlaylistManager and asks SongStreamFetcher for the first
 * song's stream. onSongFetched then posts dispatchPlay to the handler, which loads and starts the
 * player. PlaylistEventListener drives later steps: a finished song calls skip, then next, then a
 * new fetch. currentSong, playlistDTO and the error flag are shared between these paths. The
 * constructor also enqueues a periodic cache-cleaning job and creates the AdEventListener that
 * reports ad progress.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist;

import android.content.Context;
import android.os.Handler;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.exoplayer2.Player;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.player.AudioPlayer;
import com.lanritix.audiostreaming.service.audio.state.PlaybackEventEmitter;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.audio.strategy.StreamingStrategy;
import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.CleanCacheWork;
import com.lanritix.audiostreaming.service.http.GetAudioStreamResult;
import com.lanritix.audiostreaming.service.status.MediaStatus;
import com.lanritix.audiostreaming.utils.PlaylistManager;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.util.concurrent.TimeUnit;

public class PlaylistStreamingStrategy implements StreamingStrategy<PlaylistDTO> {

    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
    private final Context context;
    private final PlaybackStateController playbackStateController;
    private final PlaybackEventEmitter eventEmitter;
    private final MediaLoaderService mediaLoaderService;
    private PlaylistDTO playlistDTO;
    private SongDTO currentSong;
    private boolean error;
    private Handler handler;
    private Player.EventListener eventListener;
    private final AudioPlayer audioPlayer;
    private PlaylistManager playlistManager;
    private AdEventListener adEventListener;

    private SongStreamFetcher songStreamFetcher;

    /**
     * new Handler() binds to the constructing thread's Looper, so the strategy must be built on a
     * thread that has one. Building it also registers the ad listener with the event emitter.
     */
    public PlaylistStreamingStrategy(Context context, AudioPlayer audioPlayer, PlaybackStateController playbackStateController, MediaLoaderService mediaLoaderService, MediaStatus mediaStatus) {
        this.context = context;
        this.mediaLoaderService = mediaLoaderService;
        this.playbackStateController = playbackStateController;
        this.songStreamFetcher = new SongStreamFetcher(context, mediaLoaderService);
        this.audioPlayer = audioPlayer;
        this.eventListener = new PlaylistEventListener(this, playbackStateController);
        this.handler = new Handler();
        this.eventEmitter = playbackStateController.getEventEmitter();
        this.currentSong = null;
        playlistManager = new PlaylistManager(context);
        startCleanCacheJob();
        adEventListener = new AdEventListener(this.playbackStateController, playlistManager.getAdService(), mediaStatus);
    }

    public void setPlayerError(boolean error) {
        this.error = error;
    }

    @Override
    public void play(PlaylistDTO playlistDTO) {
        // A null current playlist or a different UUID takes the new-playlist path, and the same
        // UUID resumes or restarts the current one.
        if (this.playlistDTO == null || !playlistDTO.getUUID().equals(this.playlistDTO.getUUID())) {
            audioPlayer.setPlayerListener(eventListener);
            // stop() runs before setPlaylistDTO, because it only acts while a playlist is set.
            stop();
            playlistManager.reset();
            setPlaylistDTO(playlistDTO);
            // An empty playlist is selected and announced, but nothing is fetched and currentSong
            // stays null.
            if (!playlistDTO.getSongs().isEmpty()) {
                SongDTO song = playlistManager.firstPlay();
                playbackStateController.setCurrentPlaying(song);
                playbackStateController.setBufferingState();
                this.currentSong = song;

                this.songStreamFetcher.getStreamForSong(song, (result, songDTO) -> {
                    onSongFetched(result, songDTO);
                });
            }
        } else {
            // After a player error, resuming is not enough, so the current song is loaded into the
            // player again.
            if (error) {
                dispatchPlay(currentSong);
            } else {
                audioPlayer.setPlayerListener(eventListener);
                resume();
            }
        }
    }

    public SongDTO getCurrentSong() {
        return this.currentSong;
    }

    private void onSongFetched(GetAudioStreamResult result, SongDTO songDTO) {
        // ERROR moves on to the next song. NO_AUDIO clears playlistDTO, so the next play() of any
        // playlist takes the new-playlist path. TIMEOUT keeps currentSong so that restore() can
        // fetch it again.
        switch (result.getStatus()) {
            case SUCCEEDED:
                log.d("onSongFetched", "SUCCEEDED");
                // Both posts run in order on the handler's thread, so the player starts before the
                // ad tracking URL is notified.
                handler.post(() -> dispatchPlay(songDTO));
                handler.post(() -> notifyAdPlaying(songDTO));
                break;
            case ERROR:
                log.d("onSongFetched", "ERROR");
                next();
                break;
            case NO_AUDIO:
                log.d("onSongFetched", "NO_AUDIO");
                playlistDTO = null;
                break;
            case TIMEOUT:
                log.d("onSongFetched", "TIMEOUT (Retry on restore)");
                playbackStateController.setPausedByUser(false);
                break;
        }
    }

    private void notifyAdPlaying(SongDTO songDTO) {
        if (songDTO.getAdTrackingUrl() != null) {
            playlistManager.getAdService().notifyAdPlaying(songDTO.getAdTrackingUrl());
        }
    }

    private void dispatchPlay(final SongDTO song) {
        // A song with no stream URL is ignored, which leaves the player as it was.
        if (song.getStreamUrl() != null) {
            currentSong = song;
            playbackStateController.setCurrentPlaying(song);
            audioPlayer.setPlayerListener(eventListener);
            // The previous source is stopped before the new data source is set and prepared.
            audioPlayer.stop();
            audioPlayer.setDataSource(song.getStreamUrl(), song.buildMediaSource(context, mediaLoaderService));
            audioPlayer.prepare();
            audioPlayer.play();
        }
    }

    private void next() {
        // When no next song is left, the manager's list is emptied and next() is tried again. The
        // retry relies on PlaylistManager reporting a next song after emptySongList.
        if (playlistManager.hasNext()) {
            SongDTO song = playlistManager.next();
            audioPlayer.stop();
            playbackStateController.setCurrentPlaying(song);
            currentSong = song;
            this.songStreamFetcher.getStreamForSong(song, (result, songDTO) -> {
                onSongFetched(result, songDTO);
            });
        } else {
            playlistManager.emptySongList();
            next();
        }
    }

    private void setPlaylistDTO(PlaylistDTO playlistDTO) {
        this.playlistDTO = playlistDTO;
        playlistManager.setSongList(playlistDTO.getSongs());
        playlistManager.setPlaylistDTO(playlistDTO);
        eventEmitter.playlistSelect(playlistDTO);
        this.playbackStateController.setCurrentPlaylist(playlistDTO);
        this.songStreamFetcher.setSongs(playlistManager);
    }

    private void startCleanCacheJob() {
        // Repeats every 20 minutes within a 5-minute flex window. The unique name with KEEP means
        // a later strategy instance leaves an already-enqueued job in place.
        PeriodicWorkRequest cleanCacheRequest = new PeriodicWorkRequest.Builder(CleanCacheWork.class, 20, TimeUnit.MINUTES, 5, TimeUnit.MINUTES).build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork("CLEAN_CACHE", ExistingPeriodicWorkPolicy.KEEP, cleanCacheRequest);
    }

    @Override
    public void pause() {
        audioPlayer.pause();
        // Removing the listener stops state callbacks while paused, and resume() adds it back.
        audioPlayer.removePlayerListener(eventListener);
    }

    @Override
    public void stop() {
        // Does nothing when no playlist is set. Clearing playlistDTO makes the next play() treat
        // any playlist as new.
        if (playlistDTO != null) {
            audioPlayer.stop();
            currentSong = null;
            audioPlayer.removePlayerListener(eventListener);
            playlistDTO = null;
        }
    }

    @Override
    public void resume() {
        audioPlayer.setPlayerListener(eventListener);
        audioPlayer.resume();
    }

    @Override
    public void skip() {
        next();
    }

    @Override
    public void releaseResources() {
        this.songStreamFetcher.releaseResources();
        this.adEventListener.releaseResources();
    }

    @Override
    public void restore() {
        // A song that already has a URL is retried in the player. Otherwise, as after a TIMEOUT,
        // its stream is fetched again.
        if (currentSong != null) {
            if (currentSong.getStreamUrl() != null) {
                audioPlayer.retry();
            } else {
                this.songStreamFetcher.getStreamForSong(currentSong, (result, songDTO) -> {
                    onSongFetched(result, songDTO);
                });
            }
        }
    }

    @Override
    public void changeSpeed(float speed) {
    }

    @Override
    public AudioPlayer getPlayer() {
        return null;
    }

    public long getProgress() {
        // Position comes straight from the player and applies to whatever it has loaded.
        return audioPlayer.getCurrentPosition();
    }
}
