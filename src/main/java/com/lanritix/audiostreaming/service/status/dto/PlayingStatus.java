/*
 * Playback states a MediaStatusDTO reports; new instances start as STOPPED.
 */
package com.lanritix.audiostreaming.service.status.dto;

public enum PlayingStatus {
    BUFFERING,
    STOPPED,
    PLAYING,
    WAITING,
    PAUSED
}
