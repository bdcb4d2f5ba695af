package com.lanritix.audiostreaming.service.audio.strategy.podcast.prefetchTask;

/**
 * Implemented to receive a task's result together with the item it belongs to.
 */
public interface TaskCallback<T, V> {
    void onTaskComplete(T result, V item);
}
