/*
 * Drives a DownloadManagerPro and keeps per-download attributes (status, progress, task index) in
 * two maps. One map is keyed by download id and the other by task id, and both hold the same
 * attribute map object. An update made through either map is therefore seen in both. downloadTrack
 * reuses or creates manager tasks, while pause, resume and remove set a status around their
 * manager call. As the manager's listener, the service writes progress, finish and connection-loss
 * events into the same maps by task id. File checks look for an .mp3 named after the id under the
 * app's external Downloads directory.
 */
package com.lanritix.audiostreaming.service.download;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.lanritix.audiostreaming.downloadManager.core.DownloadManagerPro;
import com.lanritix.audiostreaming.downloadManager.database.elements.Task;
import com.lanritix.audiostreaming.downloadManager.report.ReportStructure;
import com.lanritix.audiostreaming.downloadManager.report.exceptions.QueueDownloadInProgressException;
import com.lanritix.audiostreaming.downloadManager.report.listener.DownloadManagerListener;
import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressAwareMediaLoaderService implements DownloadManagerListener {

  private final String PREFIX = "[MediaLoaderService]";
  private final String STATUS = "status";
  private final String INDEX = "index";
  private final String PROGRESS = "progress";

  private static LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
  private DownloadManagerPro downloadManagerPro;
  private String baseDir;
  private Context context;
  /**
   * Keyed by download id, and handed out directly through getDownloadTrackingDictionary.
   */
  private HashMap<String, Map<String, String>> downloadedPlayables;
  /**
   * Keyed by the task id as a string, so the manager callbacks and the index-based controls can
   * find an entry without knowing its download id.
   */
  private HashMap<String, Map<String, String>> downloadedPlayablesIndex;

  public ProgressAwareMediaLoaderService(Context context) {
    this.context = context;
    downloadManagerPro = new DownloadManagerPro(context);
    // Passes this object as the listener, so the callbacks below receive the manager's events.
    downloadManagerPro.init("Downloads/", 12, this, context);
    baseDir = context.getExternalFilesDir("Downloads").getAbsolutePath();
    downloadedPlayables = new HashMap<>();
    downloadedPlayablesIndex = new HashMap<>();
  }

  public Map<String, Map<String, String>> getDownloadTrackingDictionary() {
    return downloadedPlayables;
  }

  /**
   * The controller calls this once, when it is constructed.
   */
  public void startQueueDownload() throws QueueDownloadInProgressException {
    downloadManagerPro.startQueueDownload(12, 4);
  }

  /**
   * Creates and starts a task, then records it as DOWNLOADING at progress 0 in both maps. If
   * starting throws, the error is logged and nothing is recorded, but the task id is still
   * returned. A later downloadTrack for the same id will then create another task.
   */
  public int addNewTask(DownloadDTO downloadDTO) {
    Map<String, String> attributes = new HashMap<>();
    Task task = downloadManagerPro.addTask(downloadDTO.getDownloadId(), downloadDTO.getStreamUrl(), true, false);
    try {
      downloadManagerPro.startDownload(task.id);
      attributes.put(STATUS, DownloadStatusEnum.DOWNLOADING.toString());
      attributes.put(PROGRESS, "0");
      attributes.put(INDEX, String.valueOf(task.id));
      // The same attributes instance goes into both maps, which is what keeps the two views in
      // step.
      downloadedPlayables.put(downloadDTO.getDownloadId(), attributes);
      downloadedPlayablesIndex.put(String.valueOf(task.id), attributes);
    } catch (Exception e) {
      log.e(PREFIX, "Error in DownloadTrack", e);
    }
    return task.id;
  }

  /**
   * Download the file identified by the download id
   *
   * @param downloadDTO the data transfer object containing the download information
   * @return the id of the download task
   */
  public int downloadTrack(DownloadDTO downloadDTO) {
    // A tracked download gets a new task only when the manager has no status for its task or
    // reports state 5; otherwise its existing task id is returned. A download never tracked always
    // gets a new task.
    Map<String, String> attributes = downloadedPlayables.get(downloadDTO.getDownloadId());
    Integer taskId = null;
    if (attributes != null) {
      String index = attributes.get(INDEX);
      taskId = Integer.valueOf(index);
      ReportStructure status = downloadManagerPro.singleDownloadStatus(Integer.valueOf(index));
      if (status == null || status.state == Task.END)
        taskId = addNewTask(downloadDTO);
    } else {
      taskId = addNewTask(downloadDTO);
    }
    return taskId;
  }

  /**
   * Returns the absolute path of the id's .mp3 under baseDir, or throws FileNotFoundException if
   * that file is absent.
   */
  public String getStreamFile(String downloadId) throws FileNotFoundException {
    File file = new File(baseDir, downloadId + ".mp3");
    if (!file.exists()) {
      throw new FileNotFoundException("nonexistent file");
    }
    return file.getAbsolutePath();
  }

  public Boolean checkIfEpisodeExist(String episodeId) {
    File file = new File(baseDir, episodeId + ".mp3");
    return file.exists();
  }

  /**
   * Maps each episode id to whether its .mp3 exists. A duplicate id simply writes the same key
   * again.
   */
  public WritableMap checkIfEpisodesExist(List<String> episodeIds){
    WritableMap writableMap = Arguments.createMap();
    for (String episodeId : episodeIds){
      writableMap.putBoolean(episodeId, checkIfEpisodeExist(episodeId));
    }
    return writableMap;
  }

  public ReportStructure getEpisodeStatus(int entityIndex) {
    return downloadManagerPro.singleDownloadStatus(entityIndex);
  }

  /**
   * The status becomes DOWNLOADING before the manager call, so if startDownload throws IOException
   * the entry still reads DOWNLOADING.
   */
  public void resumeEpisodeDownload(int entityIndex) throws IOException {
    Map<String, String> attributes = downloadedPlayablesIndex.get(String.valueOf(entityIndex));
    if (attributes != null) attributes.put(STATUS, DownloadStatusEnum.DOWNLOADING.toString());
    downloadManagerPro.startDownload(entityIndex);
  }

  /**
   * A successful delete returns the entry to WAITING and a failed one marks it FAILED. A thrown
   * IOException leaves the status unchanged. In every case the entry stays in both maps, so a
   * later downloadTrack checks the old task first.
   */
  public Boolean removeEpisodeDownload(String entityIndex, DownloadDTO downloadDTO) throws IOException {
    Map<String, String> attributes = downloadedPlayablesIndex.get(String.valueOf(entityIndex));
    Boolean result = downloadManagerPro.delete(entityIndex, true, downloadDTO);
    if (result) {
      if (attributes != null) attributes.put(STATUS, DownloadStatusEnum.WAITING.toString());
    } else
      if (attributes != null) attributes.put(STATUS, DownloadStatusEnum.FAILED.toString());
    return result;
  }

  /**
   * The only place the status becomes PAUSED, because OnDownloadPaused below only logs.
   */
  public void pauseEpisodeDownload(int entityIndex){
    Map<String, String> attributes = downloadedPlayablesIndex.get(String.valueOf(entityIndex));
    if (attributes != null) attributes.put(STATUS, DownloadStatusEnum.PAUSED.toString());
    downloadManagerPro.pauseDownload(entityIndex);
  }

  @Override
  public void OnDownloadStarted(long taskId) {
    Log.d(PREFIX, "Started download for task:" + taskId);
  }

  @Override
  public void OnDownloadPaused(long taskId) {
    Log.d(PREFIX, "Paused download for task:" + taskId);
  }

  /**
   * Stores the rounded percent as text, so 42.6 becomes "43". Task ids with no entry are only
   * logged.
   */
  @Override
  public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
    Map<String, String> attributes = downloadedPlayablesIndex.get(String.valueOf(taskId));
    if (attributes != null) attributes.put(PROGRESS, String.valueOf(Math.round(percent)));
    Log.d(PREFIX, "Process download for task:" + taskId + ", downloading " + percent + "% , of" + downloadedLength);
  }

  /**
   * FINISHED is set here, while OnDownloadCompleted below does nothing.
   */
  @Override
  public void OnDownloadFinished(long taskId) {
    Map<String, String> attributes = downloadedPlayablesIndex.get(String.valueOf(taskId));
    if (attributes != null) attributes.put(STATUS, DownloadStatusEnum.FINISHED.toString());
    Log.d(PREFIX, "Finished download for task:" + taskId);
  }

  @Override
  public void OnDownloadRebuildStart(long taskId) {

  }

  @Override
  public void OnDownloadRebuildFinished(long taskId) {

  }

  @Override
  public void OnDownloadCompleted(long taskId) {

  }

  /**
   * Marks the entry FAILED. A later resumeEpisodeDownload sets it back to DOWNLOADING.
   */
  @Override
  public void connectionLost(long taskId) {
    Log.d(PREFIX, "Connection lost for task:" + taskId);
    Map<String, String> attributes = downloadedPlayablesIndex.get(String.valueOf(taskId));
    if (attributes != null) attributes.put(STATUS, DownloadStatusEnum.FAILED.toString());
  }
}
