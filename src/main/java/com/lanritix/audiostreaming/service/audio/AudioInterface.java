/*
 * Declares the playback commands and queries the app uses. In AudioController the play, pause,
 * stop, resume, skip, speed, restore and time commands all go through the media session, while
 * isPlaying, canSkip and getStatus read state directly.
 */
package com.lanritix.audiostreaming.service.audio;

import com.lanritix.audiostreaming.dto.PlaylistDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.status.dto.MediaStatusDTO;

public interface AudioInterface {

    void skip();

    boolean isPlaying();
    boolean canSkip();

    void infiniteSkips();

    void changeSpeed(float speed);
    void playStation(RadioStationDTO dto, String url);

    void playPlaylist(PlaylistDTO dto);

    void playPodcast(PodcastDTO dto);
    void pause();

    void stop();

    void resume();

    MediaStatusDTO getStatus();

    void releasePlayer();

    PlaybackStateController getPlaybackStateController();

    void restore();

    /**
     * sec is passed unchanged, as seconds, to the player's changeTime.
     */
    void changeTime(Long sec);
}
