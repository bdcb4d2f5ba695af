/*
 * Starts downloads of playables through MediaLoaderService and, once that service broadcasts that
 * a track was encrypted, renames the encrypted file to its per-user name. downloadPlayable
 * resolves a missing stream URL, enqueues the download and records the DTO by download id. The
 * receiver registered in the constructor then matches the completion broadcast's UUID against
 * those records. An "exit" broadcast unregisters the receiver, after which completions are
 * ignored.
 */
package com.lanritix.audiostreaming.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.util.HashMap;
import java.util.Map;

public class DownloadController {

    private final Context context;
    private final LanritixAudioService lanritixAudioService;
    private final MediaLoaderService mediaLoaderService;
    /**
     * Keyed by download id; only ids found here get their encrypted file renamed on completion.
     */
    private Map<String, DownloadDTO> currentDownloads;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
    private BroadcastReceiver broadcastReceiver;

    public DownloadController(Context context, MediaLoaderService mediaLoaderService) {
        this.context = context;
        this.lanritixAudioService = LanritixAudioService.getInstance();
        this.mediaLoaderService = mediaLoaderService;
        this.currentDownloads = new HashMap<>();
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaLoaderService.ACTION_CRYPTER_COMPLETE);
        filter.addAction("exit");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadController.this.onReceive(context, intent);
            }
        };

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(context, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void downloadPlayable(DownloadDTO downloadable) {
        try {
            // When no URL is set, it is fetched from the HTTP service by id, playable type and
            // provider type and stored back on the DTO, so the download and the log lines below
            // use it.
            if (downloadable.getStreamUrl() == null) {
                downloadable.setStreamUrl(lanritixAudioService.getStreamForAudioId(downloadable.getDownloadId(),
                        downloadable.getPlayableType(),
                        downloadable.getProviderType().toString()).getStreamUrl());

            }

            // A null title selects a hidden download; a title gives a visible download
            // notification with that title.
            if (downloadable.getTitle() == null) {
                mediaLoaderService.downloadTrack(downloadable.getStreamUrl(), downloadable.getDownloadId());
            } else {
                mediaLoaderService.downloadPublicTrack(downloadable.getStreamUrl(), downloadable.getDownloadId(), downloadable.getTitle());
            }
            // The DTO is recorded only after the enqueue call returns; an exception above skips
            // this, so the completion broadcast for that id is ignored.
            currentDownloads.put(downloadable.getDownloadId(), downloadable);

            log.i("downloadManager:", "started downloading playable whit identifier: " +
                    downloadable.getDownloadId() + " for url: " + downloadable.getStreamUrl());
        } catch (Exception e) {
            log.e("downloadManager:", "Error downloading playable whit identifier: " +
                    downloadable.getDownloadId() + " for url: " + downloadable.getStreamUrl(), e);
        }
    }

    private void onReceive(Context context, Intent intent) {

        switch (intent.getAction()) {
            case MediaLoaderService.ACTION_CRYPTER_COMPLETE:

                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    String uuid = bundle.getString("UUID");
                    String streamUrl = bundle.getString("streamUrl");
                    // Broadcasts for ids not started here are ignored. The file
                    // track-<id>-<instance>.crypt.mp4 is renamed to the user-track name without an
                    // instance id, which getUserLocationCrypted later looks up.
                    if (this.currentDownloads.containsKey(uuid)) {
                        mediaLoaderService.renameEncryptedFile(uuid, mediaLoaderService.getUserTrackFilenameCrypted(uuid));
                        log.i("downloadManager:", "finished downloading playable whit identifier: " +
                                uuid + " to file: " + mediaLoaderService.getUserTrackFilenameCrypted(uuid));
                    }
                }
                break;
            case "exit":
                context.unregisterReceiver(broadcastReceiver);
                break;
        }
    }
}
