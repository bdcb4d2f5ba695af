package com.lanritix.audiostreaming.service.audio.strategy;

/**
 * Empty marker interface; it declares no methods for implementers to provide.
 */
public interface StateControlStrategy {
}
