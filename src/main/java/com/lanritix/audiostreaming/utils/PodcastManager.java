/*
 * Holds a podcast and its queue of episodes, which next and firstPlay consume from the head
 * without re-adding them; firstPlay also clears the played-ads record first. Unlike the playlist
 * queue, episodes are not rotated to the tail, so the queue empties as it plays and hasNext then
 * reports false.
 */
package com.lanritix.audiostreaming.utils;

import android.content.Context;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PodcastManager {
    private static LinkedBlockingQueue<java.lang.Runnable> taskQueue = new LinkedBlockingQueue<>();
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 5000, TimeUnit.MILLISECONDS, taskQueue);
    private final Integer MAX_CONSECUTIVE_ADS = 2;
    private PodcastDTO podcastDTO;
    private List<EpisodeDTO> playedAds = new ArrayList<>();
    private Boolean asyncPlaying = true;
    /**
     * A CopyOnWriteArrayList, so additions and removals from different threads do not throw
     * ConcurrentModificationException.
     */
    private List<EpisodeDTO> episodeList = new CopyOnWriteArrayList<>();

    public PodcastManager(Context context) {
    }

    public void reset() {
        this.episodeList.clear();
    }

    public boolean hasNext() {
        return !(this.episodeList.size() == 0);
    }

    public void addAdSongAtBeginning(EpisodeDTO ad) {
        this.episodeList.add(0, ad);
    }

    /**
     * Throws IndexOutOfBoundsException when the queue is empty, so check hasNext first; firstPlay
     * behaves the same way.
     */
    public EpisodeDTO next() {

        return this.episodeList.remove(0);
    }

    public EpisodeDTO firstPlay() {
        this.playedAds.clear();

        return this.episodeList.remove(0);
    }

    public PodcastDTO getPodcastDTO() {
        return this.podcastDTO;
    }

    public void setPodcastDTO(PodcastDTO podcastDTO) {
        this.podcastDTO = podcastDTO;
    }

    public List<EpisodeDTO> getEpisodeList() {
        return this.episodeList;
    }

    /**
     * Appends to any episodes already queued; call emptyEpisodeList or reset first to clear them.
     */
    public void setEpisodeList(List<EpisodeDTO> episodeDTOs) {
        this.episodeList.addAll(episodeDTOs);
    }

    public void emptyEpisodeList() {
        this.episodeList.clear();
    }


    public Boolean getAsyncPlaying() {
        return asyncPlaying;
    }

    public void setAsyncPlaying(Boolean asyncPlaying) {
        this.asyncPlaying = asyncPlaying;
    }
}
