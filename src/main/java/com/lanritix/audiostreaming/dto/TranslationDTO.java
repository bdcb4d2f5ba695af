/*
 * Holds a single name string and does not extend ModelDTO, so it carries no id or UUID.
 */
package com.lanritix.audiostreaming.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A model's name in one language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranslationDTO {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
