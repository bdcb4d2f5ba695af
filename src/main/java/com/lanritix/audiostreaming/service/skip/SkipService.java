/*
 * Limits how often the user may skip while a playlist plays. Each skip is stored with the
 * playlist's UUID, and canSkip counts stored skips from the last 24 hours, both overall and for
 * the current playlist. Construction also registers an hourly cleanup job, and setInfiniteSkips
 * lifts the limits for the life of the instance.
 */
package com.lanritix.audiostreaming.service.skip;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.exoplayer2.util.Log;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.persistance.dao.SkipDao;
import com.lanritix.audiostreaming.service.persistance.model.Skip;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SkipService {
  private static final String TAG = "SkipService";
  private static final int MAX_DAILY_SKIPS = 24;
  private static final int MAX_PLAYLIST_DAILY_SKIPS = 6;
  /**
   * 86,400,000 ms, the length of the rolling window.
   */
  private static final long oneDayInMilliseconds = 24 * 60 * 60 * 1000;
  private final SkipDao skipDao;
  private final PlaybackStateController playbackStateController;
  private boolean infiniteSkips;


  public SkipService(SkipDao skipDao, PlaybackStateController playbackStateController, Context context) {
    this.skipDao = skipDao;
    this.playbackStateController = playbackStateController;
    this.infiniteSkips = false;
    PeriodicWorkRequest request =
        new PeriodicWorkRequest.Builder(CleanSkipWork.class, 1, TimeUnit.HOURS)
            .build();

    // KEEP leaves an already scheduled job with this name in place, so building the service again
    // does not add another cleanup job.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork("CLEAN_SKIPS",
        ExistingPeriodicWorkPolicy.KEEP,
        request);
  }

  public void setInfiniteSkips() {
    // Nothing on this instance clears the flag again.
    this.infiniteSkips = true;
  }

  public boolean canSkip() {
    if (this.infiniteSkips) {
      return true;
    }

    PlaylistDTO currentPlaylist = playbackStateController.getCurrentPlaylist();

    if (currentPlaylist == null) {
      /*
      Skips are only limited while a playlist is playing
       */

      return true;
    }

    // The overall limit is checked first. With 24 skips in the window across all playlists,
    // skipping is refused even if this playlist has none.
    int dailyskips = skipDao.countSkipsFromDate(SkipService.oneDayAgo());
    Log.d(TAG, "Daily skips " + dailyskips);
    if (dailyskips >= MAX_DAILY_SKIPS) {
      return false;
    }
    int playlistDailySkips = skipDao.countPlaylistSkipsFromDate(currentPlaylist.getUUID(), SkipService.oneDayAgo());
    Log.d(TAG, "Daily playlist skips " + playlistDailySkips);
    // At 6 skips in this playlist within the window, skipping stops here even though the overall
    // count may be well under 24.
    if (playlistDailySkips >= MAX_PLAYLIST_DAILY_SKIPS) {
      return false;
    }

    return true;
  }

  public void songSkipped() {
    PlaylistDTO currentPlaylist = playbackStateController.getCurrentPlaylist();
    if (currentPlaylist == null) {
      /*
      Skips are only recorded while a playlist is playing
       */

      return;
    }
    Skip skip = new Skip(currentPlaylist.getUUID());
    skipDao.insertAll(skip);
  }

  /**
   * Returns the time 24 hours before now, the start of the skip window.
   */
  public static Date oneDayAgo() {
    long time = System.currentTimeMillis();
    time = time - oneDayInMilliseconds;
    return new Date(time);
  }
}
