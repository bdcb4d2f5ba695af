/*
 * Stream event for a podcast, keyed by the podcast and its first episode. It builds its own base
 * bundle with a timer and an offline marker, and it trims the content id back to the podcast part.
 */
package com.lanritix.audiostreaming.service.analytics.model;

import android.os.Bundle;

import com.lanritix.audiostreaming.dto.PodcastDTO;

import java.util.regex.PatternSyntaxException;

public class PodcastEvent extends StreamEvent {

    public static  String idForEvent(PodcastDTO dto){
        // Podcast 5 whose first episode is 9 gives "pd-5-9". The event title passed to super is
        // only the podcast name.
        return "pd-"+dto.getId()+"-"+dto.firstEpisode().getId();
    }
    public static  String nameForEvent(PodcastDTO dto){
        return dto.getName()+"-"+dto.firstEpisode().getName();
    }

    public PodcastEvent(String eventName, PodcastDTO podcast) {
        super(idForEvent(podcast),
                EventCategoryEnum.PODCAST,
                podcast.getName(),
                podcast.getWasAutoPlayed(),
                eventName,
                EventCategoryEnum.PODCAST,
                podcast.getAudioStreamSection());
        // This replaces the default of true with the podcast's own flag, which getBaseBundle reads
        // for the offline marker.
        connectionOk = podcast.getConnectionOk();
    }

    @Override
    public String getSanitizedContentId() {
        try {
            // Keeps the first two hyphen-separated parts, so "pd-5-9" becomes "pd-5".
            String []splitId = contentId.split("-");
                return splitId[0]+"-"+splitId[1];}
        catch (PatternSyntaxException | NullPointerException e){
            return contentId;}
    }

    @Override
    public Bundle buildBundle() {
        return sanitizeBundle(getBaseBundle());
    }

    @Override
    Bundle getBaseBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("audiostream_id", contentId);

        bundle.putString("audiostream_title", title);

        bundle.putString("timer",
                playTriggerTimestamp.toString());

        if (audioStreamSection !=null)
            bundle.putString("audiostream_section", audioStreamSection);

        bundle.putString("audiostream_station_type", contentType.getMessage());

        if(eventName.equals("stream_start") && wasAutoPlayed)
            bundle.putString("play_type", "autoplay");

        if(eventName.equals("stream_start") && ! connectionOk){

            bundle.putString("app_state", "offline");
        }

        return bundle;
    }
}
