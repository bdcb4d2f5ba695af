/*
 * Base for every playable item: name, description, artist, icon, image and tag lists, a short uid,
 * a stream section label and an auto-play flag. Subclasses must supply getMetadataBuilder, which
 * delivers a MediaMetadataCompat.Builder through a callback rather than returning it, so they can
 * fetch artwork off the calling thread. The subclasses redeclare type, some also redeclare
 * shortUid, and they override the matching accessors, so reading these fields directly can
 * disagree with the getters.
 */
package com.lanritix.audiostreaming.dto;

import android.support.v4.media.MediaMetadataCompat;

import com.lanritix.audiostreaming.service.audio.strategy.playlist.prefetchTask.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class PlayableDTO extends ModelDTO {
    /**
     * Public, and shadowed by same-named fields in the subclasses shown; use getType, because on
     * those subclasses their setType never writes this field.
     */
    public PlayableType type;
    protected String name;
    protected String description;
    protected ImageDTO iconImage;
    /**
     * Starts as an empty list, but the setter accepts null, so callers that iterate it cannot
     * count on a non-null value.
     */
    protected List<ImageDTO> images = new ArrayList<>();
    protected ArtistDTO artist;
    protected List<TagSmallDTO> tags = new ArrayList<>();
    protected String shortUid;
    protected String audioStreamSection;

    protected Boolean wasAutoPlayed;

    public PlayableType getType() {
        return type;
    }

    public void setType(PlayableType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArtistDTO getArtist() {
        return artist;
    }

    public void setArtist(ArtistDTO artist) {
        this.artist = artist;
    }

    public ImageDTO getIconImage() {
        return iconImage;
    }

    public void setIconImage(ImageDTO iconImage) {
        this.iconImage = iconImage;
    }

    public List<ImageDTO> getImages() {
        return images;
    }

    public void setImages(List<ImageDTO> images) {
        this.images = images;
    }

    public List<TagSmallDTO> getTags() {
        return tags;
    }

    public void setTags(List<TagSmallDTO> tags) {
        this.tags = tags;
    }

    public String getShortUid() {
        return shortUid;
    }

    public void setShortUid(String shortUid) {
        this.shortUid = shortUid;
    }

    public abstract void getMetadataBuilder(TaskCallback<MediaMetadataCompat.Builder, java.lang.Void> callback);

    public void setWasAutoPlayed(Boolean val){
        this.wasAutoPlayed = val;
    }

    public Boolean getWasAutoPlayed(){
        return this.wasAutoPlayed;
    }

    public String getAudioStreamSection() {
        return audioStreamSection;
    }

    public void setAudioStreamSection(String audioStreamSection) {
        this.audioStreamSection = audioStreamSection;
    }
}
