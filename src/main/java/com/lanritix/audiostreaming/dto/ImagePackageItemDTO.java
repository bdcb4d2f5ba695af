package com.lanritix.audiostreaming.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One size of an image, by its url.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImagePackageItemDTO {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
