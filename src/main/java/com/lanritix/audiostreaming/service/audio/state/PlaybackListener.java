/*
 * Callbacks for the progress of radio stations, songs and podcast episodes, and for the selection
 * of a playlist or podcast. Radio has started, stopped and buffering events. Songs and episodes
 * have started, paused and completed events. Only radio and songs have buffering events.
 */
package com.lanritix.audiostreaming.service.audio.state;

import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.dto.SongDTO;

public interface PlaybackListener {
    void onRadioStarted(RadioStationDTO radioStation);
    void onRadioStopped(RadioStationDTO radioStation);
    void onRadioBuffering(RadioStationDTO radioStation);
    void onRadioBufferingEnded(RadioStationDTO radioStation);

    void onSongStarted(SongDTO song);
    void onSongPaused(SongDTO song);
    void onSongCompleted(SongDTO song);
    void onEpisodeStarted(EpisodeDTO episode);
    void onEpisodePaused(EpisodeDTO episode);
    void onEpisodeCompleted(EpisodeDTO episode);
    void onSongBuffering(SongDTO song);
    void onSongBufferingEnded(SongDTO song);
    void onPlaylistSelected(PlaylistDTO playlist);
    void onPodcastSelected(PodcastDTO podcast);
}
