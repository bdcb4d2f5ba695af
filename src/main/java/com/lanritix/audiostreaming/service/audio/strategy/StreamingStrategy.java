package com.lanritix.audiostreaming.service.audio.strategy;

import com.lanritix.audiostreaming.service.audio.player.AudioPlayer;

/**
 * Strategy used to manage the audio player changing in parameter.
 *
 * @param <T> this type represent the kind of media that the
 *            strategy is going to handle.
 */
public interface StreamingStrategy<T> {
    void pause();

    void stop();

    void resume();

    /**
     * Calling play again with the same media can resume or retry instead of restarting, depending
     * on the implementation.
     */
    void play(T dto);

    void skip();

    void releaseResources();

    void restore();

    void changeSpeed(float speed);

    AudioPlayer getPlayer();
}
