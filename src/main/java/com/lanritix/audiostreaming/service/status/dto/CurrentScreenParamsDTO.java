/*
 * Jackson-mapped bean of the current screen's content type, title and id, filled through its
 * setters.
 */
package com.lanritix.audiostreaming.service.status.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The content the app's current screen shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentScreenParamsDTO {
    /**
     * Because of ignoreUnknown, JSON properties other than these three are skipped on
     * deserialization instead of making it fail.
     */
    private String contentType;
    private String title;
    private String contentId;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
}
