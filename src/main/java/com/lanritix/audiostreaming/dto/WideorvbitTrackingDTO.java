/*
 * Groups the ad tracking URLs for five playback points: start, first quartile, medium, third
 * quartile and complete. The constructor gives every list an empty ArrayList, so a fresh instance
 * returns empty lists rather than null. Getters hand out the stored list itself, so adding to a
 * returned list changes this object. Setters store whatever reference is passed, null included.
 */
package com.lanritix.audiostreaming.dto;

import java.util.ArrayList;
import java.util.List;

public class WideorvbitTrackingDTO {
    List<String> startEventUrls;
    List<String> firstQuartileEventUrls;
    List<String> mediumEventUrls;
    List<String> thirdQuartileEventUrls;
    List<String> completeEventUrls;

    public WideorvbitTrackingDTO(){
        startEventUrls=new ArrayList<> ();
        firstQuartileEventUrls=new ArrayList<> ();
        mediumEventUrls=new ArrayList<> ();
        thirdQuartileEventUrls=new ArrayList<> ();
        completeEventUrls=new ArrayList<> ();
    }


    public List<String> getStartEventUrls() {
        return startEventUrls;
    }

    public List<String> getFirstQuartileEventUrls() {
        return firstQuartileEventUrls;
    }

    public List<String> getMediumEventUrls() {
        return mediumEventUrls;
    }

    public List<String> getThirdQuartileEventUrls() {
        return thirdQuartileEventUrls;
    }

    public List<String> getCompleteEventUrls() {
        return completeEventUrls;
    }

    /**
     * Replaces the list wholesale, so a list obtained earlier from the getter is no longer the one
     * held here.
     */
    public void setStartEventUrls(List<String> startEventUrls) {
        this.startEventUrls = startEventUrls;
    }

    public void setFirstQuartileEventUrls(List<String> firstQuartileEventUrls) {
        this.firstQuartileEventUrls = firstQuartileEventUrls;
    }

    public void setMediumEventUrls(List<String> mediumEventUrls) {
        this.mediumEventUrls = mediumEventUrls;
    }

    public void setThirdQuartileEventUrls(List<String> thirdQuartileEventUrls) {
        this.thirdQuartileEventUrls = thirdQuartileEventUrls;
    }

    public void setCompleteEventUrls(List<String> completeEventUrls) {
        this.completeEventUrls = completeEventUrls;
    }
}
