/*
 * Tracks podcast listening progress as a single persisted record that maps each podcast to its
 * last episode and per-episode progress. The constructor loads or creates that record on a shared
 * background pool. updateEpisodeProgress reads the playing podcast, episode and position from the
 * playback and audio controllers, stores a percentage with a timestamp, and writes the whole
 * record back through the DAO. updateFullProgress replaces the cached record wholesale.
 */
package com.lanritix.audiostreaming.service.podcastListeningProgressService;

import com.google.android.exoplayer2.util.Log;
import com.lanritix.audiostreaming.service.audio.AudioController;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.persistance.dao.PodcastProgressDao;
import com.lanritix.audiostreaming.service.persistance.model.EpisodeInfo;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.persistance.model.PodcastProgress;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PodcastListeningProgressService {
  private static final String TAG = "PodcastListeningProgressService";
  private static LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
  /**
   * Static, so every instance shares these threads. With an unbounded queue the pool stays at its
   * 5 core threads, and extra tasks wait in the queue rather than adding threads.
   */
  private static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 5000, TimeUnit.MILLISECONDS, taskQueue);
  private final PodcastProgressDao podcastProgressDao;
  private final PlaybackStateController playbackStateController;
  private final AudioController audioController;
  private PodcastListeningProgressManager podcastListeningProgressManager;

  public PodcastListeningProgressService(PodcastProgressDao podcastProgressDao, PlaybackStateController playbackStateController, AudioController audioController) {
    this.podcastProgressDao = podcastProgressDao;
    this.playbackStateController = playbackStateController;
    this.audioController = audioController;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        loadPodcastProgress();
      }
    });
  }

  /**
   * Returns null until the background load or an update has set the record.
   */
  public PodcastListeningProgressManager getPodcastListeningProgressManager() {
    return podcastListeningProgressManager;
  }

  /**
   * Synchronized and guarded by the null check, so the background task and updateEpisodeProgress
   * load at most once. An empty table gets a fresh record with an empty podcast map, which is
   * inserted; otherwise the first stored row is used.
   */
  private synchronized void loadPodcastProgress() {
    if (podcastListeningProgressManager == null) {
      List<PodcastListeningProgressManager> managers = podcastProgressDao.getAll();
      if (managers.isEmpty()) {
        podcastListeningProgressManager = new PodcastListeningProgressManager();
        podcastListeningProgressManager.setPodcasts(new HashMap<>());
        podcastProgressDao.insert(podcastListeningProgressManager);
      } else {
        podcastListeningProgressManager = managers.get(0);
      }
    }
  }

  public void updateEpisodeProgress() {

    // Ensures the record exists even if the background load has not run yet.
    loadPodcastProgress();

    String currentShortUid = playbackStateController.getCurrentPodcast().getShortUid();
    String currentEpisodeShortUid = playbackStateController.getCurrentPlaying().getShortUid();

    // Position over duration, scaled to a percentage on the next line.
    double progress = audioController.getProgress() / audioController.getDuration();
    progress = progress * 100;

    Log.d(TAG, "Playing is podcast: " + currentShortUid + ", episode: " + currentEpisodeShortUid + " with progress: " + progress);

    Map<String, PodcastProgress> podcasts = podcastListeningProgressManager.getPodcasts();

    Long currentTime = new Date().getTime();
    // A podcast seen for the first time gets a new entry naming this episode. Otherwise the
    // entry's last episode moves to this one, and this episode's info replaces any earlier entry
    // for it.
    if (podcasts.containsKey(currentShortUid) == false) {
      podcasts.put(currentShortUid, new PodcastProgress(currentEpisodeShortUid, progress, currentTime));
    } else {
      PodcastProgress currentProgressDto = podcasts.get(currentShortUid);
      currentProgressDto.setLast(currentEpisodeShortUid);
      currentProgressDto.getStatus().put(currentEpisodeShortUid, new EpisodeInfo(progress, currentTime));
    }

    podcastProgressDao.update(podcastListeningProgressManager);

  }

  public void updateFullProgress(PodcastListeningProgressManager podcastListeningProgressManager) {
    this.podcastListeningProgressManager = podcastListeningProgressManager;
    podcastProgressDao.update(podcastListeningProgressManager);
  }
}
