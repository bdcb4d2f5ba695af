/*
 * Wraps the media loader service for the React Native bridge. The constructor builds the service
 * and starts its download queue. Each public method then forwards to the service, parsing string
 * indexes with Integer.valueOf where the service takes an int. downloadPlayable fills a missing
 * stream URL through LanritixStream before asking for a task, and packs the task index into a
 * WritableMap. Errors from queue start and download are logged instead of thrown, resume and
 * remove catch only IOException, and pause catches nothing.
 */
package com.lanritix.audiostreaming.service.download;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;
import com.lanritix.audiostreaming.utils.LanritixStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressAwareDownloadControllerPro {

  private final String PREFIX = "[downloadManager]";
  private final String INDEX = "index";

  private final ProgressAwareMediaLoaderService progressAwareMediaLoaderService;
  private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
  private final Context context;
  private final LanritixStream lanritixStream;

  public ProgressAwareDownloadControllerPro(Context context) {
    this.context = context;
    this.lanritixStream = new LanritixStream();
    this.progressAwareMediaLoaderService = new ProgressAwareMediaLoaderService(context);
    // Runs once per controller, after the service field is set. A failure here, such as
    // QueueDownloadInProgressException from the manager, is only logged.
    initMediaLoaderServicePro();
  }

  public ProgressAwareMediaLoaderService getProgressAwareMediaLoaderService() {
    return progressAwareMediaLoaderService;
  }

  private void initMediaLoaderServicePro() {
    try {
      progressAwareMediaLoaderService.startQueueDownload();
    } catch (Exception e) {
      log.e(PREFIX, "Error in initialize queue of download", e);
    }
  }

  /**
   * On any exception the error is logged and an empty map is returned, so the caller sees no
   * "index" key rather than an error.
   */
  public WritableMap downloadPlayable(DownloadDTO dto) {
    Map<String, String> params = new HashMap<>();
    try {
      // Only a null URL is resolved, and the DTO is updated in place, so the caller's object keeps
      // the resolved URL.
      if (dto.getStreamUrl() ==  null) {
        dto.setStreamUrl(lanritixStream.getStreamUrl(dto));
      }
      params.put(INDEX, String.valueOf(progressAwareMediaLoaderService.downloadTrack(dto)));
    } catch (Exception e) {
      log.e(PREFIX, "Error downloading playable with identifier: " + dto.getDownloadId(), e);
    }
    return getWritableMap(params);
  }

  private WritableMap getWritableMap(Map<String, String> params) {
    WritableMap writableMap = new WritableNativeMap();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      writableMap.putString(entry.getKey(), entry.getValue());
    }
    return writableMap;
  }

  /**
   * Returns the service's own map keyed by download id, so status and progress updates from the
   * service's callbacks show through it.
   */
  public Map<String, Map<String, String>> getDownloadTrackingDictionary() {
    return progressAwareMediaLoaderService.getDownloadTrackingDictionary();
  }

  public void resumeEpisodeDownload(String entityIndex) {
    try {
      progressAwareMediaLoaderService.resumeEpisodeDownload(Integer.valueOf(entityIndex));
    } catch (IOException ex) {
      Log.e(PREFIX, "Error in resume episode download", ex);
    }
  }

  /**
   * A false result covers both a delete the manager reports as failed and an IOException.
   */
  public Boolean removeEpisodeDownload(String entityIndex, DownloadDTO downloadDTO) {
    try {
      return progressAwareMediaLoaderService.removeEpisodeDownload(entityIndex, downloadDTO);
    } catch (IOException ex){
      Log.e(PREFIX, "Error when remove episode download", ex);
    }
    return false;
  }


  public void pauseEpisodeDownload(String entityIndex) {
    progressAwareMediaLoaderService.pauseEpisodeDownload(Integer.valueOf(entityIndex));
  }

  public Boolean checkIfEpisodeExist(String episodeId) {
    return progressAwareMediaLoaderService.checkIfEpisodeExist(episodeId);
  }

  public WritableMap checkIfEpisodesExist(List<String> episodeIds){
    return progressAwareMediaLoaderService.checkIfEpisodesExist(episodeIds);
  }

}
