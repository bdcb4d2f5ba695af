package com.lanritix.audiostreaming.service.audio.strategy.podcast.prefetchTask;

/**
 * Implemented to receive a task's progress value together with its result.
 */
public interface TaskCallback<T, V> {
    void onTaskComplete(T progress, V result);
}
