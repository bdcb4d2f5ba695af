package com.lanritix.audiostreaming.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base of the API's models: the numeric id and the UUID that stream requests use.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ModelDTO {
    protected Long id;
    protected String UUID;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }
}
