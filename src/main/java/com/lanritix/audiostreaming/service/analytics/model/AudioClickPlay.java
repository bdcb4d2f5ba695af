/*
 * Mutable holder for one click on play: which content was chosen, whether the connection was up,
 * and when the click happened. Every field is boxed and has no initial value, so each stays null
 * until its setter is called.
 */
package com.lanritix.audiostreaming.service.analytics.model;

public class AudioClickPlay {
    private String audioStreamContentId;
    private Boolean connectionOk;
    private Long timeClickedPlay;

    public Boolean getConnectionOk() {
        return connectionOk;
    }

    public void setAudioStreamContentId(String contentId){
        audioStreamContentId = contentId;
    }

    public void setTimeClickedPlay(Long timeClickedPlay) {
        this.timeClickedPlay = timeClickedPlay;
    }

    public void setConnectionOk(Boolean connected){
        connectionOk = connected;
    }

    public String getAudioStreamContentId() {
        return audioStreamContentId;
    }

    public Long getTimeClickedPlay() {
        return timeClickedPlay;
    }
}
