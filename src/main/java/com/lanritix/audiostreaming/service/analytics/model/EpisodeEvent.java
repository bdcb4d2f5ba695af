/*
 * Stream event for one podcast episode, keyed by both the podcast id and the episode id.
 */
package com.lanritix.audiostreaming.service.analytics.model;

import android.os.Bundle;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;

public class EpisodeEvent extends StreamEvent {

    private String episodeId = "0";
    private String episodeTitle = "";
    private String podcastId="";
    private String podcastTitle = "";

    public EpisodeEvent(EpisodeDTO episode, PodcastDTO podcast) {
        // The id takes the form "pd-<podcast>-<episode>", so podcast 3 with episode 8 gives
        // "pd-3-8". The event name is empty, which means the base bundle never adds play_type
        // here.
        super("pd-" + podcast.getId().toString() + "-" + episode.getId().toString(),
                EventCategoryEnum.EPISODE,
                podcast.getName() + " - " + episode.getName(),
                false,
                "",
                EventCategoryEnum.PODCAST,
                null);
        podcastId=podcast.getId().toString();
        podcastTitle=podcast.getName();
        episodeId = episode.getId().toString();
        episodeTitle = episode.getName();
    }

    @Override
    public Bundle buildBundle() {
        Bundle bundle =getBaseBundle();
        // This key overwrites the base value "podcast" with the enum name "PODCAST", and sanitize
        // later lowercases it back to "podcast".
        bundle.putString("audiostream_station_type",
                EventCategoryEnum.PODCAST.toString());
        // The id and title are rebuilt from the stored fields. The title can therefore differ from
        // the inherited title only if setTitle was called after construction.
        bundle.putString("audiostream_id",
                "pd-"+podcastId+"-"+episodeId);
        bundle.putString("audiostream_title",
                podcastTitle+" - "+episodeTitle);
        return sanitizeBundle(bundle);
    }
}
