package com.lanritix.audiostreaming.service.audio.strategy;

/**
 * Publishes the player's state to the media session.
 */
public interface StateControlStrategy {
    void setStopState();

    void setPlayState();

    void setPauseState();

    void setBufferingState();

    void setErrorState();

    boolean isSessionActive();
}
