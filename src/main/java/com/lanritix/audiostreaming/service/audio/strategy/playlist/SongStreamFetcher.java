/*
 * Resolves stream URLs for playlist songs on a new thread per request and reports each result
 * through a TaskCallback. An empty list gives NO_AUDIO. An existing URL is used directly, except
 * that a URL not starting with "http" is treated as a cached file and checked for expiry. A song
 * with a UUID is looked up through LanritixAudioService, and any other song gives ERROR. setSongs
 * must run before getStreamForSong, because it sets both the song list and the SongStreamTask that
 * each request notifies.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.SongStreamTask;
import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.TaskCallback;
import com.lanritix.audiostreaming.service.http.GetAudioStreamResult;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;
import com.lanritix.audiostreaming.utils.PlaylistManager;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.util.List;

public class SongStreamFetcher {

    private static final int MAX_WORKING_SONGS = 5;
    private final String provider = "NAPSTER";
    private final Context context;
    private final LanritixAudioService lanritixAudioServie;
    private final MediaLoaderService mediaLoaderService;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
    List<SongDTO> songs;
    private SongStreamTask songStremTask;

    SongStreamFetcher(Context context, MediaLoaderService mediaLoaderService) {
        this.context = context;
        this.lanritixAudioServie = LanritixAudioService.getInstance();
        this.mediaLoaderService = mediaLoaderService;
    }

    /**
     * Any earlier SongStreamTask is unregistered and interrupted before the task for the new
     * playlist replaces it.
     */
    public void setSongs(PlaylistManager playlistmanager) {
        this.songs = playlistmanager.getSongList();
        cleanSongStremTask();
        this.songStremTask = new SongStreamTask(context, this, playlistmanager, mediaLoaderService);
    }

    public void getStreamForSong(SongDTO songDTO, TaskCallback<GetAudioStreamResult, SongDTO> callback) {
        getStreamForSongInternal(songDTO, callback);
        // songPlayed is called as soon as the fetch thread starts, before the stream is resolved.
        this.songStremTask.songPlayed(songDTO);
    }

    public void getStreamForSongInternal(final SongDTO songDTO, final TaskCallback<GetAudioStreamResult, SongDTO> callback) {
        // Only the service-lookup result is posted to the main looper. Every other outcome calls
        // the callback on the worker thread, so callers must not assume which thread they run on.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(() -> {
            if (this.songs.isEmpty()) {
                callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.NO_AUDIO, null), null);
            } else {
                if (songDTO.getStreamUrl() != null) {
                    log.i("getStreamForSongInternal", "Using existing streamUrl for song: " + songDTO.getStreamUrl());
                    // A URL without an "http" prefix counts as a locally cached file, and its
                    // expiry is checked by the song's UUID.
                    if (!songDTO.getStreamUrl().startsWith("http")) {
                        log.d("getStreamForSongInternal", "Song is cached proceeding");
                        if (!mediaLoaderService.fileExpired(songDTO.getUUID())) {
                            callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.SUCCEEDED, songDTO.getStreamUrl()), songDTO);
                        } else {
                            log.d("getStreamForSongInternal", "Song is expired restarting fetching");
                            // Clearing the URL and calling again starts a new thread that takes
                            // the UUID branch, and the song object itself loses its cached path.
                            songDTO.setStreamUrl(null);
                            getStreamForSongInternal(songDTO, callback);
                        }
                    } else {
                        callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.SUCCEEDED, songDTO.getStreamUrl()), songDTO);
                    }
                } else if (songDTO.getUUID() != null) {
                    log.i("getStreamForSongInternal", "No streamUrl found for song, seeking stream");
                    try {
                        // A blocking network call, which is why this runs off the main thread.
                        final GetAudioStreamResult streamResult = lanritixAudioServie.getStreamForAudioId(songDTO.getUUID(), songDTO.getType(), provider);
                        if (streamResult.getStatus().equals(GetAudioStreamResult.GetStreamResultStatus.SUCCEEDED)) {
                            log.d("Stream found, proceeding");
                        }
                        handler.post(() -> {
                            // The URL is copied onto the song whatever the status, so a failed
                            // lookup stores whatever URL the result carries.
                            songDTO.setStreamUrl(streamResult.getStreamUrl());
                            callback.onTaskComplete(streamResult, songDTO);
                        });
                    } catch (Exception e) {
                        // Any exception during the lookup is reported as ERROR on the worker
                        // thread, and the strategy then moves to the next song.
                        callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.ERROR, null), songDTO);
                    }
                } else {
                    Log.d("LanritixMP", "Cannot fetch stream");
                    callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.ERROR, null), songDTO);
                }
            }
        }).start();
    }

    public void releaseResources() {
        cleanSongStremTask();
    }

    private void cleanSongStremTask() {
        // The task is null until setSongs first runs, so a release before any playlist does
        // nothing.
        if(this.songStremTask!=null) {
            this.songStremTask.unregisterReceiver();
            this.songStremTask.interrupt();
        }
    }
}
