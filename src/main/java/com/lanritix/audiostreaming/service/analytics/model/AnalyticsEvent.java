/*
 * Immutable record of one analytics event: the client id, the event type, the id of the object
 * involved, and an optional extra string. The constructor stamps the creation time itself, so the
 * timestamp cannot be supplied by a caller.
 */
package com.lanritix.audiostreaming.service.analytics.model;

public class AnalyticsEvent {

    private final String clientId;
    private final AnalyticsEventType eventType;
    private final String objectId;
    private final String extraInfo;

    public Long getTimestamp() {
        return timestamp;
    }

    private final Long timestamp;

    public AnalyticsEvent(String clientId, AnalyticsEventType type, String objectId, String extra)  {

        this.clientId = clientId;
        this.eventType = type;

        this.objectId = objectId;

        this.extraInfo = extra;

        // The time is taken at construction in milliseconds since the Unix epoch, so it marks when
        // the object was built, not when it was sent.
        this.timestamp = System.currentTimeMillis();
    }

    public String getClientId() {
        return clientId;
    }

    public AnalyticsEventType getEventType() {
        return eventType;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getExtraInfo() { return extraInfo; }
}
