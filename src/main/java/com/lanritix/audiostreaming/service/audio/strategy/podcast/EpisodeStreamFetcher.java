/*
 * Resolves a playable stream URL for a podcast episode on a new thread and reports it through a
 * TaskCallback. The lookup tries, in order, a URL already on the episode, then a downloaded file
 * found by short UID through ProgressAwareMediaLoaderService, then a remote lookup through
 * LanritixAudioService, whose URL gets a CCPA status parameter before it is stored on the episode.
 * Each path ends in a callback with SUCCEEDED, the remote status or ERROR, and every callback runs
 * on the worker thread except a remote success, which is delivered on the main looper.
 */
package com.lanritix.audiostreaming.service.audio.strategy.podcast;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.service.audio.strategy.podcast.prefetchTask.TaskCallback;
import com.lanritix.audiostreaming.service.download.ProgressAwareMediaLoaderService;
import com.lanritix.audiostreaming.service.http.GetAudioStreamResult;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;
import com.lanritix.audiostreaming.utils.PodcastManager;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.io.FileNotFoundException;
import java.util.List;

public class EpisodeStreamFetcher {

    private final static String PREFIX = "[getStreamForEpisode]" ;

    List<EpisodeDTO> episodes;

    private final String provider = "SIMPLECAST";

    /**
     * Template whose {value} is replaced by 0 or 1 and appended to remote stream URLs.
     */
    private final String ccpaParameter = "&aw_0_req.lmt={value}";

    private final Context context;
    private final LanritixAudioService lanritixAudioServie;
    private final ProgressAwareMediaLoaderService progressAwareMediaLoaderService;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    EpisodeStreamFetcher(Context context, ProgressAwareMediaLoaderService progressAwareMediaLoaderService) {
        this.context = context;
        this.lanritixAudioServie = LanritixAudioService.getInstance();
        this.progressAwareMediaLoaderService = progressAwareMediaLoaderService;
    }

    public void setEpisodes(PodcastManager podcastManager) {
        this.episodes = podcastManager.getEpisodeList();
    }

    /**
     * Returns at once, and the callback is invoked from another thread.
     */
    public void getStreamForEpisode(EpisodeDTO episodeDTO, TaskCallback<GetAudioStreamResult, EpisodeDTO> callback) {
        getStreamForEpisodeInternal(episodeDTO, callback);
    }

    /**
     * usPrivacy true gives 0 and false gives 1; e.g. with usPrivacy false, stream URL U becomes U
     * followed by "&aw_0_req.lmt=1". The parameter always begins with & and is appended whatever U
     * already holds.
     */
    private String addCcpaStatusToEpisodeStreamUrl(String url) {
        boolean usPrivacy = lanritixAudioServie.getUsPrivacy();
        String ccpaStatusParameter = this.ccpaParameter.replace("{value}", usPrivacy ? "0" : "1");
        return url + ccpaStatusParameter;
    }

    public void getStreamForEpisodeInternal(EpisodeDTO episodeDTO, TaskCallback<GetAudioStreamResult, EpisodeDTO> callback) {
        // Created on the calling thread but bound to the main looper, so posted work runs on the
        // main thread whichever thread calls this method.
        Handler handler = new Handler(context.getMainLooper());
        new Thread(() -> {
            // NO_AUDIO is reported when no episode is given.
            if (episodeDTO == null) {
                callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.NO_AUDIO, null), null);
                return;
            }
            // A URL already on the episode is reported with no lookup and without the CCPA
            // parameter being added again.
            if (episodeDTO.getStreamUrl() != null) {
                log.i("getStreamForEpisodeInternal", "Using existing streamUrl for episode: " + episodeDTO.getStreamUrl());
                callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.SUCCEEDED, episodeDTO.getStreamUrl()), episodeDTO);
            }
            else if (episodeDTO.getShortUid() != null) {
                log.i(PREFIX, "No streamUrl found for episode, seeking stream");
                try {
                    String offlineUrl = null;
                    try {
                        log.i(PREFIX, "Checking for stream white shortUuid: " + episodeDTO.getShortUid());
                        // A missing file is only logged, which leaves offlineUrl null so that the
                        // remote lookup runs.
                        offlineUrl = progressAwareMediaLoaderService.getStreamFile(episodeDTO.getShortUid());
                    } catch (FileNotFoundException ex) {
                        log.e(PREFIX, "No stream find in storage", ex);
                    }
                    if (offlineUrl != null) {
                        log.d(PREFIX, "Episode is downloaded proceeding file: " + offlineUrl);
                        // Storing the file URL on the episode means a later request for it takes
                        // the existing-URL branch above.
                        episodeDTO.setStreamUrl(offlineUrl);
                        callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.SUCCEEDED, episodeDTO.getStreamUrl()), episodeDTO);
                    } else {
                        log.d(PREFIX, "Streaming episode: " + episodeDTO.getShortUidForRequest());
                        GetAudioStreamResult result = lanritixAudioServie.getStreamForAudioId(episodeDTO.getShortUidForRequest(), episodeDTO.getType(), episodeDTO.getProviderType().toString());
                        // A remote result other than SUCCEEDED is handed on as it is.
                        if (result.getStatus().equals(GetAudioStreamResult.GetStreamResultStatus.SUCCEEDED)) {
                            log.d(PREFIX, "Stream found, proceeding");
                            // The callback receives the unmodified result, whose stream URL lacks
                            // the CCPA parameter; the URL with the parameter is read from the
                            // episode.
                            handler.post(() -> {
                                String url = addCcpaStatusToEpisodeStreamUrl(result.getStreamUrl());
                                episodeDTO.setStreamUrl(url);
                                log.d(PREFIX, "Attempting episode fetch with url: " + url);
                                callback.onTaskComplete(result, episodeDTO);
                            });
                        } else {
                            callback.onTaskComplete(result, episodeDTO);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception raised while looking up the stream is reported as ERROR, with
                    // the episode attached.
                    callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.ERROR, null), episodeDTO);
                }
            } else {
                // Without a URL or a short UID there is nothing to look up, so ERROR is reported.
                Log.d(PREFIX, "Cannot fetch stream");
                callback.onTaskComplete(new GetAudioStreamResult(GetAudioStreamResult.GetStreamResultStatus.ERROR, null), episodeDTO);
            }
        }).start();
    }

}
