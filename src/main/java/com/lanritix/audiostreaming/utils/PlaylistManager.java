/*
 * Keeps a playlist's songs as a looping queue and splices ads into it. next takes the head song
 * and looks up ads for it through the ad service, either inline or on a shared thread pool, then
 * pushes at most two ads not yet played onto the head. An ordinary song goes back to the tail and
 * bumps the service's songs-without-ads count, while an ad leaves the queue. playedAds remembers
 * every ad offered until firstPlay clears it.
 */
package com.lanritix.audiostreaming.utils;

import android.content.Context;
import android.util.Log;

import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.http.PlaylistAdService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlaylistManager {
    private static LinkedBlockingQueue<java.lang.Runnable> taskQueue = new LinkedBlockingQueue<>();
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 5000, TimeUnit.MILLISECONDS, taskQueue);
    private final Integer MAX_CONSECUTIVE_ADS = 2;
    private PlaylistDTO playlistDTO;
    private List<SongDTO> playedAds = new ArrayList<>();
    private Boolean asyncPlaying = true;
    /**
     * A CopyOnWriteArrayList lets a pool thread insert ads while the calling thread reads or
     * removes songs, without a ConcurrentModificationException.
     */
    private List<SongDTO> songList = new CopyOnWriteArrayList<>();
    private PlaylistAdService adService;

    public PlaylistManager(Context context) {
        this.adService = new PlaylistAdService(context);
    }

    public void reset() {
        this.songList.clear();
        this.adService.resetSongWithoutAds();
    }

    public void setAdService(PlaylistAdService adService) {
        this.adService = adService;
    }

    public boolean hasNext() {
        return !(this.songList.size() == 0);
    }

    public void addAdSongAtBeginning(SongDTO ad) {
        this.songList.add(0, ad);
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list. Example: [A, B, C] with no ads returns A
     * and leaves [B, C, A]; with ads X and Y found for A it returns A and leaves [Y, X, B, C, A].
     */
    public SongDTO next() {
        final SongDTO song = this.songList.get(0);

        // In synchronous mode any ads found are already at the head before the removal below, so
        // the item taken is the head item read above, wherever the ads have put it.
        if (!this.asyncPlaying) {
            this.fetchAndInsertAds(song);
        } else {
            // In async mode the ads land at the head whenever the lookup finishes, possibly after
            // this call has returned, in which case a later next call returns them.
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetchAndInsertAds(song);
                }
            });
        }

        if (!song.isAd()) {
            this.adService.increaseSongWithoutAds();
            this.songList.add(song);
        }

        // indexOf finds the first copy, the one just read from the head, not the copy appended at
        // the tail.
        return this.songList.remove(this.songList.indexOf(song));
    }

    /**
     * Unlike next, this fetches no ads and appends the head to the tail even when it is an ad.
     * Clearing playedAds lets ads inserted earlier be offered again. It throws
     * IndexOutOfBoundsException on an empty queue.
     */
    public synchronized SongDTO firstPlay() {
        this.playedAds.clear();

        SongDTO song = this.songList.get(0);

        this.adService.increaseSongWithoutAds();
        this.songList.add(song);

        return this.songList.remove(0);
    }

    /**
     * With five songs, 7 returns a copy of all five, but 3 returns a subList view backed by
     * songList, which should be read before the queue changes.
     */
    public List<SongDTO> playsToPrefetch(int prefetchAmount) {
        List<SongDTO> songs;

        if (prefetchAmount > this.songList.size()) {
            songs = new ArrayList<>(this.songList);
        } else {
            songs = this.songList.subList(0, prefetchAmount);
        }

        return songs;
    }

    public int amountOfAdsInCurrentPlaylist() {
        Integer count = 0;

        for (int i = 0; i < this.songList.size(); i++) {
            if (this.songList.get(i).isAd()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Needs playlistDTO to be set, because its id is read. A LanritixAdException is logged and
     * counts as no ads. Ads go in only while the queue holds fewer than two, each at index 0, so
     * filtered ads [X, Y] leave the queue as [Y, X, ...].
     */
    private void fetchAndInsertAds(SongDTO currentSong) {
        List<SongDTO> ads = new ArrayList<>();
        try {
            ads = this.adService.getAds(currentSong.getId().intValue(), playlistDTO.getId());
        } catch (LanritixAdException e) {
            Log.e("LanritixMP", "fetchAndInsertAds failed. Cause: " + e.getMessage());
        }

        if (!ads.isEmpty()) {
            List<SongDTO> filteredAds = this.filterAlreadyPlayedAds(ads);

            if (!filteredAds.isEmpty() && this.amountOfAdsInCurrentPlaylist() < this.MAX_CONSECUTIVE_ADS) {
                this.adService.resetSongWithoutAds();

                int amountOfAdsToAdd = filteredAds.size() < this.MAX_CONSECUTIVE_ADS ? filteredAds.size() : this.MAX_CONSECUTIVE_ADS;
                for (int i = 0; i < amountOfAdsToAdd; i++) {
                    this.addAdSongAtBeginning(filteredAds.get(i));
                }
            }
        }
    }

    /**
     * Also records each returned ad as played, so a duplicate within the same input is dropped
     * too: [X, Y, X] yields [X, Y].
     */
    public synchronized List<SongDTO> filterAlreadyPlayedAds(List<SongDTO> ads) {
        List<SongDTO> filteredAds = new ArrayList<>();

        for (int i = 0; i < ads.size(); i++) {
            boolean isAdAlreadyPlayed = false;

            for (int j = 0; j < this.playedAds.size(); j++) {
                if (adsAreEqual(this.playedAds.get(j), ads.get(i))) {
                    isAdAlreadyPlayed = true;
                }
            }

            if (!isAdAlreadyPlayed) {
                filteredAds.add(ads.get(i));
                this.playedAds.add(ads.get(i));
            }
        }

        return filteredAds;
    }

    /**
     * Two ads match if either their tracking URLs or their stream URLs are equal. The first
     * argument's URLs must be non-null, since equals is called on them.
     */
    public boolean adsAreEqual(SongDTO songDTO1, SongDTO songDTO2) {
        return songDTO1.getAdTrackingUrl().equals(songDTO2.getAdTrackingUrl()) || songDTO1.getStreamUrl().equals(songDTO2.getStreamUrl());
    }

    public PlaylistDTO getPlaylistDTO() {
        return this.playlistDTO;
    }

    public void setPlaylistDTO(PlaylistDTO playlistDTO) {
        this.playlistDTO = playlistDTO;
    }

    public List<SongDTO> getSongList() {
        return this.songList;
    }

    /**
     * Appends to the current queue rather than replacing it; call emptySongList or reset first for
     * a fresh list.
     */
    public void setSongList(List<SongDTO> songDTOs) {
        this.songList.addAll(songDTOs);
    }

    public void emptySongList() {
        this.songList.clear();
    }

    public PlaylistAdService getAdService() {
        return this.adService;
    }

    public Boolean getAsyncPlaying() {
        return asyncPlaying;
    }

    public void setAsyncPlaying(Boolean asyncPlaying) {
        this.asyncPlaying = asyncPlaying;
    }
}
