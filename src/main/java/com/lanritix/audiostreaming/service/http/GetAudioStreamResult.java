/*
 * Holds the outcome of an attempt to get an audio stream, as one of four statuses together with
 * the stream URL.
 */
package com.lanritix.audiostreaming.service.http;

public class GetAudioStreamResult {




    public enum GetStreamResultStatus {
        SUCCEEDED,
        TIMEOUT,
        ERROR,
        NO_AUDIO
    }

    private GetStreamResultStatus status;
    private String streamUrl;

    public GetAudioStreamResult(GetStreamResultStatus status, String streamUrl) {
        this.status = status;
        this.streamUrl = streamUrl;
    }

    public GetStreamResultStatus getStatus() {
        return status;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
