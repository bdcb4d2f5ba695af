/*
 * An artist holding a name next to ModelDTO's id and UUID.
 */
package com.lanritix.audiostreaming.dto;

public class ArtistDTO extends ModelDTO {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
