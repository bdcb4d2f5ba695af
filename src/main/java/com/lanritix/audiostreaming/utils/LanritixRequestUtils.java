/*
 * Debug-logs an OkHttp request's method, URL and headers under its own LanritixRequest tag.
 */
package com.lanritix.audiostreaming.utils;

import okhttp3.Request;

public class LanritixRequestUtils {

    private static final String PREFIX = "LanritixRequest";

    /**
     * Logs the request's method, url and headers.
     */
    public static void printRequest(Request request) {
        // The headers follow on the lines after the method and URL.
        LanritixAudioStreamingLogger.getInstance().d(PREFIX, request.method() + " " + request.url() + "\n" + request.headers());
    }
}
