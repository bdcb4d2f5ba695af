/*
 * Fans playback events out to registered PlaybackListener objects: each public event method loops
 * over the listener list and calls the matching callback with the DTO it was given. Calls run
 * synchronously on the caller's thread, so a slow listener delays the listeners after it and the
 * code that raised the event.
 */
package com.lanritix.audiostreaming.service.audio.state;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each playback event to every listener added, in the order they were added.
 */
public class PlaybackEventEmitter {

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener that adds or removes listeners
     * during a callback causes no ConcurrentModificationException, and the change applies from the
     * next event.
     */
    private final List<PlaybackListener> listeners = new CopyOnWriteArrayList<>();

    public void addPlaybackListener(PlaybackListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per event.
        listeners.add(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        // Removes only the first match, so a listener added twice needs two removals.
        listeners.remove(listener);
    }

    public void radioStart(RadioStationDTO station) {
        // A listener that throws ends the loop, and the listeners after it miss this event.
        for (PlaybackListener listener : listeners) listener.onRadioStarted(station);
    }

    public void radioStop(RadioStationDTO station) {
        for (PlaybackListener listener : listeners) listener.onRadioStopped(station);
    }

    public void radioBuffering(RadioStationDTO station) {
        for (PlaybackListener listener : listeners) listener.onRadioBuffering(station);
    }

    public void radioBufferingEnded(RadioStationDTO station) {
        for (PlaybackListener listener : listeners) listener.onRadioBufferingEnded(station);
    }

    public void songStart(SongDTO song) {
        for (PlaybackListener listener : listeners) listener.onSongStarted(song);
    }

    public void songPause(SongDTO song) {
        for (PlaybackListener listener : listeners) listener.onSongPaused(song);
    }

    public void songComplete(SongDTO song) {
        for (PlaybackListener listener : listeners) listener.onSongCompleted(song);
    }

    public void songBuffering(SongDTO song) {
        for (PlaybackListener listener : listeners) listener.onSongBuffering(song);
    }

    public void songBufferingEnded(SongDTO song) {
        for (PlaybackListener listener : listeners) listener.onSongBufferingEnded(song);
    }

    public void episodeStart(EpisodeDTO episode) {
        for (PlaybackListener listener : listeners) listener.onEpisodeStarted(episode);
    }

    public void episodePause(EpisodeDTO episode) {
        for (PlaybackListener listener : listeners) listener.onEpisodePaused(episode);
    }

    public void episodeComplete(EpisodeDTO episode) {
        for (PlaybackListener listener : listeners) listener.onEpisodeCompleted(episode);
    }

    public void playlistSelect(PlaylistDTO playlist) {
        for (PlaybackListener listener : listeners) listener.onPlaylistSelected(playlist);
    }

    public void podcastSelect(PodcastDTO podcast) {
        for (PlaybackListener listener : listeners) listener.onPodcastSelected(podcast);
    }
}
