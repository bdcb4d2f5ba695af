/*
 * Abstract base for stream analytics events that turn into Android Bundles. The constructor fixes
 * the id, title, content type, section, autoplay flag and event name, starts the trigger timestamp
 * at 0, and assumes the connection is ok until setters change these. Each subclass's buildBundle
 * starts from getBaseBundle, adds its own keys, and passes the result through sanitizeBundle. That
 * step rewrites every key and value with accents replaced and text lowercased.
 */
package com.lanritix.audiostreaming.service.analytics.model;

import android.os.Bundle;

import java.util.Locale;
import java.util.Set;

public abstract class StreamEvent {
    protected  String contentId;
    protected  EventCategoryEnum eventCategory;
    protected  Long playTriggerTimestamp;
    protected  boolean connectionOk;
    protected  String title;
    protected  boolean wasAutoPlayed;
    protected String eventName;

    protected EventCategoryEnum contentType;

    protected String audioStreamSection;


    public StreamEvent(String contentId, EventCategoryEnum category,
                       String title, boolean autoPlayed, String eventName,
                       EventCategoryEnum contentType, String audioStreamSection) {
        this.contentId = contentId;
        this.eventCategory = category;
        this.playTriggerTimestamp = 0L;
        this.connectionOk = true;

        this.title = title;
        this.wasAutoPlayed = autoPlayed;
        this.eventName = eventName;
        this.contentType =contentType;
        this.audioStreamSection =audioStreamSection;
    }

    public void setConnectionOk(boolean connectionOk) {
        this.connectionOk = connectionOk;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * By default the id is returned as is. PodcastEvent overrides this to keep only its first two
     * hyphen parts.
     */
    public String getSanitizedContentId() {
        return getContentId();
    }
    public void setPlayTriggerTimestamp(Long timestamp) {
        this.playTriggerTimestamp = timestamp;
    }

    public EventCategoryEnum getContentType() {
        return contentType;
    }

    /**
     * This constructor leaves every field at the Java default of null, false or 0.
     */
    public StreamEvent() {
    }

    /**
     * Holds the keys most events share. eventName must be non-null because equals is called on it.
     * A subclass putting the same key afterwards replaces the value set here.
     */
    Bundle getBaseBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("audiostream_id", contentId);

        bundle.putString("audiostream_title", title);

        if (audioStreamSection !=null)
        bundle.putString("audiostream_section", audioStreamSection);

        bundle.putString("audiostream_station_type", contentType.getMessage());

        if(eventName.equals("stream_start") && wasAutoPlayed)
            bundle.putString("play_type", "autoplay");

        return bundle;
    }

    public abstract Bundle buildBundle();


    public void setTitle(String title){
        this.title = title;
    }

    // Replaces accented vowels with plain ones and lowercases the result
    public String sanitize(String string) {
        char[] accentedLetters =
                new char[]{'\u00c1','\u00c9','\u00cd','\u00d3','\u00da','\u00e1','\u00e9','\u00ed','\u00f3','\u00fa' };
        char[] replacementLetters =
                new char[]{'A','E','I','O','U','a','e','i','o','u' };

        StringBuffer sb = new StringBuffer(string);

        // Each character is compared with all ten accented entries. On a match at index j it is
        // replaced by the character at index j of replacementLetters, so both arrays must keep the
        // same length and order.
        for (int i=0; i<sb.length(); i++)
            for (int j=0; j<accentedLetters.length; j++)
                if (sb.charAt(i) == accentedLetters[j]) {
                    sb.setCharAt(i, replacementLetters[j]);
                }

        // Lowercasing does not depend on the device's locale.
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    public Bundle sanitizeBundle(Bundle bundle) {
        // Fills a new Bundle and leaves the one passed in untouched. Each value is read with
        // getString and wrapped by sanitize in a StringBuffer, so every entry must be a non-null
        // string. For example, the value "Rock FM" becomes "rock fm".
        Bundle result = new Bundle();
        Set<String> keys = bundle.keySet();
        for (String key:keys
             ) {
          result.putString(this.sanitize(key),this.sanitize(bundle.getString(key)));
        }

        return result;
    }
}
