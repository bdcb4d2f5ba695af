/*
 * Prefetches upcoming playlist songs on a dedicated looper thread and hands their streams to
 * MediaLoaderService for download. Each songPlayed call posts prefetchSongs, which asks
 * PlaylistManager for up to five songs, records them by UUID and fetches a stream for each through
 * SongStreamFetcher. A successful fetch sets the song's stream URL and queues a download, which is
 * retried every second while the loader is busy. A receiver registered in the constructor learns
 * of finished downloads and stores the broadcast URL on the song, and an "exit" broadcast or
 * unregisterReceiver stops both the receiver and the thread.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.strategy.playlist.SongStreamFetcher;
import com.lanritix.audiostreaming.service.http.GetAudioStreamResult;
import com.lanritix.audiostreaming.utils.PlaylistManager;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SongStreamTask extends Thread {

    /**
     * Count passed to playsToPrefetch on every played song.
     */
    public final static int MAX_WORKING_SONGS = 5;

    private final static String PREFIX = "SongDownloader";

    private Handler handler;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
    private final PlaylistManager playlistManager;
    /**
     * Songs waiting for a finished download, keyed by UUID; an entry leaves when its completion
     * broadcast arrives, and a later song with the same UUID replaces the earlier entry.
     */
    private final ConcurrentHashMap<String, SongDTO> currentSongs;
    private final Context context;
    private final SongStreamFetcher songStreamFetcher;
    private final MediaLoaderService mediaLoaderService;
    /**
     * UUIDs whose download has started; downloadSong uses it to avoid starting the same song
     * twice, and entries are added and removed inside runnables posted to the handler.
     */
    private final ArrayList<String> currentlyDownloadingUuid;
    private BroadcastReceiver broadcastReceiver;

    public SongStreamTask(Context context, SongStreamFetcher songStreamFetcher, PlaylistManager playlistManager, MediaLoaderService mediaLoaderService) {
        // The thread starts before the fields below are set, and handler stays null until run has
        // prepared the looper.
        start();
        this.songStreamFetcher = songStreamFetcher;
        this.currentSongs = new ConcurrentHashMap<>();
        this.context = context;
        this.playlistManager = playlistManager;
        this.mediaLoaderService = mediaLoaderService;
        registerReciever();
        currentlyDownloadingUuid = new ArrayList<>();
    }

    private void registerReciever() {
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction("com.selraTia.MediaLoaderService.CRYPTER_COMPLETE");
        messageFilter.addAction("exit");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SongStreamTask.this.onReceive(context, intent);
            }
        };
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(context, broadcastReceiver, messageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(broadcastReceiver);
        // quitSafely lets messages that are already due run but discards later ones, such as a
        // download retry still waiting out its one-second delay.
        handler.getLooper().quitSafely();
    }

    private void prefetchSongs() {
        // An empty list means nothing is fetched.
        List<SongDTO> songs = playlistManager.playsToPrefetch(MAX_WORKING_SONGS);

        for (int i = 0; i < songs.size(); i++) {
            SongDTO songDTO = songs.get(i);
            // Recorded before the fetch starts so that the completion broadcast for this UUID can
            // find the song.
            this.currentSongs.put(songDTO.getUUID(), songDTO);
            songStreamFetcher.getStreamForSongInternal(songDTO, (result, song) -> {
                onSongPrefetched(result, song);
            });
            log.d(PREFIX, "Prefetching song: " + i + ", of: " + songs.size());
        }
    }

    private void onSongPrefetched(GetAudioStreamResult result, SongDTO song) {
        switch (result.getStatus()) {
            // Only SUCCEEDED leads to a download; every other status leaves the song in
            // currentSongs with nothing further done.
            case SUCCEEDED:
                song.setStreamUrl(result.getStreamUrl());
                downloadSong(song);
                break;
            default:
                break;
        }
    }

    public void songPlayed(SongDTO song) {
        if (handler == null) {
            // If run has not yet created the handler, the prefetch is posted to the calling
            // thread's looper, so prefetchSongs then runs on that thread.
            new Handler().post(this::prefetchSongs);
        } else {
            handler.post(this::prefetchSongs);
        }
    }

    private void downloadSong(SongDTO song) {
        try {
            if (!(song.getStreamUrl().startsWith("http://") || song.getStreamUrl().startsWith("https"))) {
            } else {
                // Checked before posting, so a song whose download has already started is not
                // queued again.
                if (currentlyDownloadingUuid.contains(song.getUUID()))
                    return;

                handler.post(() -> {
                    // While the loader is busy, the whole of downloadSong runs again 1000 ms later
                    // and repeats the URL and duplicate checks; e.g. a loader that is busy for 2.5
                    // s means the download starts on the check at about 3 s.
                    if (mediaLoaderService.isBusy()) {
                        log.d(PREFIX, "mediaLoaderBusy delaying 1000ms,  " + song.getUUID());
                        handler.postDelayed(() -> downloadSong(song), 1000);
                    } else {
                        // Marked only when the download actually starts, not while it waits for
                        // the loader.
                        currentlyDownloadingUuid.add(song.getUUID());
                        log.d(PREFIX, "medialoader available dowloading " + song.getUUID());
                        mediaLoaderService.downloadTrack(song.getStreamUrl(), song.getUUID());
                    }
                });
            }
        } catch (Exception ex) {
            log.e(PREFIX, "Error attempting to download a song track: ", ex);
        }
    }

    public void run() {
        // Looper.prepare() must run before new Handler() on this thread. loop() then blocks until
        // unregisterReceiver or "exit" quits the looper.
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
    }

    private void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.selraTia.MediaLoaderService.CRYPTER_COMPLETE":
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String uuid = bundle.getString("UUID");
                    String streamUrl = bundle.getString("streamUrl");
                    // Posted so that both collections are changed on the task's own thread rather
                    // than the main thread, where broadcasts arrive.
                    handler.post(() -> {
                        SongDTO songDTO = currentSongs.get(uuid);
                        if (songDTO != null) {
                            log.d(PREFIX, "Song dowloaded with uuid,  " + songDTO.getUUID() + " name, " + songDTO.getName());
                            songDTO.setStreamUrl(streamUrl);
                            currentSongs.remove(uuid);
                        }
                        // Removed whether or not the song was still recorded, so a later download
                        // of the same UUID is allowed.
                        currentlyDownloadingUuid.remove(uuid);
                    });
                }
                break;
            case "exit":
                // After "exit", no further broadcasts reach this task, and its thread ends once
                // the work already posted has run.
                context.unregisterReceiver(broadcastReceiver);
                handler.getLooper().quitSafely();
                break;
        }

        if (intent.getAction().equals("com.selraTia.MediaLoaderService.CRYPTER_COMPLETE")) {


        } else if (intent.getAction().equals("exit")) {

        }

    }
}
