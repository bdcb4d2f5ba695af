/*
 * Carries a station's ad-break marker and companion URL, mapped by Jackson from snake_case JSON
 * keys.
 */
package com.lanritix.audiostreaming.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RadioStationAdsDTO {

    @JsonProperty("in_break")
    String inBreak;

    @JsonProperty("companion_url")
    String companionUrl;

    public RadioStationAdsDTO(){}

    /**
     * The argument order is companionUrl then inBreak, the reverse of the field declaration order.
     */
    public RadioStationAdsDTO(String companionUrl, String inBreak) {
        this.companionUrl = companionUrl;
        this.inBreak = inBreak;
    }

    public String getCompanionUrl() {
        return companionUrl;
    }

    public void setCompanionUrl(String companionUrl) {
        this.companionUrl = companionUrl;
    }

    public String getInBreak() {
        return inBreak;
    }

    public void setInBreak(String inBreak) {
        this.inBreak = inBreak;
    }
}
