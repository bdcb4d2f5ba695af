/*
 * Thin wrapper over android.util.Log: callers get the single instance from getInstance and call a
 * level method, and the overloads without a tag log under TAG.
 */
package com.lanritix.audiostreaming.utils;

import android.util.Log;

/**
 * The module's logger: one instance, writing to android.util.Log under the module's tag unless a
 * tag is given.
 */
public class LanritixAudioStreamingLogger {

    private static final String TAG = "LanritixAudioStreaming";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this object.
     */
    private static final LanritixAudioStreamingLogger INSTANCE = new LanritixAudioStreamingLogger();

    private LanritixAudioStreamingLogger() {
    }

    public static LanritixAudioStreamingLogger getInstance() {
        return INSTANCE;
    }

    public void d(String message) {
        Log.d(TAG, message);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void i(String message) {
        Log.i(TAG, message);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Warnings have no default-tag overload, so a tag must always be given.
     */
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    public void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
