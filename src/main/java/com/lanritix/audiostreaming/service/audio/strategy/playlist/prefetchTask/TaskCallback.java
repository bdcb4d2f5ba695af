/*
 * Receives a finished task's result together with the track it concerns.
 */
package com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask;

public interface TaskCallback <T, V> {
    void onTaskComplete(T result, V track);
}
