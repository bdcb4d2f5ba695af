/*
 * Kinds of stream event an AnalyticsEvent can record: start, end, buffering.
 */
package com.lanritix.audiostreaming.service.analytics.model;

public enum AnalyticsEventType {
    STREAM_STARTED,
    STREAM_ENDED,
    STREAM_BUFFERING
}
