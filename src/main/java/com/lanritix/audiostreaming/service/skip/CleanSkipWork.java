/*
 * Background worker that removes stored skip records using a cutoff 24 hours before now;
 * SkipService schedules it hourly.
 */
package com.lanritix.audiostreaming.service.skip;

import android.content.Context;

import androidx.room.Room;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.exoplayer2.util.Log;
import com.lanritix.audiostreaming.service.persistance.database.AppDatabase;

public class CleanSkipWork extends Worker {
  private static final String TAG = "CleanSkipWork";
  private final AppDatabase database;

  public CleanSkipWork(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    // Builds its own handle to the "lanritix" Room database from the context the worker receives.
    database = Room.databaseBuilder(context, AppDatabase.class, "lanritix").build();
  }

  @Override
  public ListenableWorker.Result doWork() {
    Log.d(TAG, "Cleaning skip cache");
    // Passes the same cutoff that SkipService counts from, then closes the handle this worker
    // built for itself.
    database.skipDao().cleanSkipBefore(SkipService.oneDayAgo());
    database.close();
    return ListenableWorker.Result.success();
  }
}
