package com.lanritix.audiostreaming.utils;

/**
 * Ads for a playlist could not be fetched or read.
 */
public class LanritixAdException extends Exception {
    public LanritixAdException(String message) {
        super(message);
    }
}
