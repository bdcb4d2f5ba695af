/*
 * An album: a name and an image, alongside the id and UUID it inherits from ModelDTO.
 */
package com.lanritix.audiostreaming.dto;

public class AlbumDTO extends ModelDTO {
    private String name;
    private ImageDTO image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImageDTO getImage() {
        return image;
    }

    public void setImage(ImageDTO image) {
        this.image = image;
    }
}
