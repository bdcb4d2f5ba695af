/*
 * Builds a snapshot of player state for reporting. getStatus combines the playback controller's
 * state and current item, the audio controller's position, duration and remaining episode count,
 * and serialized podcast-progress and download-tracking dictionaries into a MediaStatusDTO. The
 * private helpers each derive one field, converting milliseconds to seconds and mapping playback
 * states and item types to the DTO's enums.
 */
package com.lanritix.audiostreaming.service.status;

import android.support.v4.media.session.PlaybackStateCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.PlayableType;
import com.lanritix.audiostreaming.dto.SongDTO;
import com.lanritix.audiostreaming.service.audio.AudioController;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.download.ProgressAwareDownloadControllerPro;
import com.lanritix.audiostreaming.service.persistance.utils.Converters;
import com.lanritix.audiostreaming.service.podcastListeningProgressService.PodcastListeningProgressService;
import com.lanritix.audiostreaming.service.status.dto.MediaStatusDTO;
import com.lanritix.audiostreaming.service.status.dto.PlayerMode;
import com.lanritix.audiostreaming.service.status.dto.PlayingStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaStatus {
  PlaybackStateController playbackStateController;
  private final ObjectMapper objectMapper;
  private final AudioController audioController;
  private ProgressAwareDownloadControllerPro progressAwareDownloadControllerPro;
  private PodcastListeningProgressService podcastListeningProgressService;

  public MediaStatus(PlaybackStateController playbackStateController, AudioController audioController,
                     PodcastListeningProgressService podcastListeningProgressService,
                     ProgressAwareDownloadControllerPro progressAwareDownloadControllerPro) {
    this.playbackStateController = playbackStateController;
    objectMapper = new ObjectMapper();
    this.audioController = audioController;
    this.progressAwareDownloadControllerPro = progressAwareDownloadControllerPro;
    this.podcastListeningProgressService = podcastListeningProgressService;
  }

  public MediaStatusDTO getStatus() {
    MediaStatusDTO mediaStatus = new MediaStatusDTO();
    int playerState = playbackStateController.getState();
    PlayableDTO current = playbackStateController.getCurrentPlaying();

    // Both dictionaries are filled before the null check, so they are reported even when nothing
    // is playing. The podcast manager can still be null if its background load has not finished.
    mediaStatus.setPodcastTrackingDictionary(
        Converters.podcastManagerProgressToString(podcastListeningProgressService.getPodcastListeningProgressManager()));
    mediaStatus.setDownloadTrackingDictionary(
        Converters.downloadTrackingDictionaryMapToString(progressAwareDownloadControllerPro.getDownloadTrackingDictionary()));

    // With no current item, only status STOPPED, mode PRISTINE and the two dictionaries are set;
    // every other field is left unset.
    if (current == null) {
      mediaStatus.setPlayingStatus(PlayingStatus.STOPPED);
      mediaStatus.setMode(PlayerMode.PRISTINE);
      return mediaStatus;
    }

    mediaStatus.setMode(getPlayerMode(current));
    mediaStatus.setPlayingStatus(getPlayerStatus(playerState, current, playbackStateController.isPausedByUser()));
    if (current.getType().equals(PlayableType.song)) {
      // The cast depends on items of type song being SongDTO instances, and the controller is
      // asked again rather than reusing current.
      SongDTO songPlaying = (SongDTO) playbackStateController.getCurrentPlaying();
      mediaStatus.setAdUrl(songPlaying.getAdUrl());
      mediaStatus.setAdClickUrl(songPlaying.getAdClickUrl());
    }

    // Stations take their ad URL from the controller, not from the item, and set no click URL.
    if (current.getType().equals(PlayableType.station)) {
      mediaStatus.setAdUrl(playbackStateController.getAdUrl());
    }

    if (current.getId() != null) {
      mediaStatus.setCurrentItemId(getCurrentlyItemId(current));
    }

    mediaStatus.setError(getError(playerState));
    mediaStatus.setDuration(getDuration(current));
    mediaStatus.setProgress(getProgress());
    mediaStatus.setTitle(getTitle(current));
    mediaStatus.setRemainingEpisodeCount(audioController.getCountEpisodeList());

    return mediaStatus;
  }

  private String getTitle(PlayableDTO current) {
    return current.getName();
  }

  /**
   * Serializes the status with Jackson, then parses the text into an org.json object.
   */
  private JSONObject getStatusAsJson() throws JsonProcessingException, JSONException {
    return new JSONObject(objectMapper.writeValueAsString(getStatus()));
  }

  /**
   * The position is cast to int and then divided by 1000 in integer arithmetic, so 125,900 ms
   * reports 125 seconds.
   */
  private Integer getProgress() {
    int progress = (int) audioController.getProgress();
    return progress / 1000;
  }

  /**
   * Songs report the DTO's own duration with any fraction dropped. Episodes use the player's
   * duration in milliseconds, so 90,500 becomes 90.5. Every other type reports 0.
   */
  private double getDuration(PlayableDTO currentlyPlaying) {

    if (currentlyPlaying.getType() == PlayableType.song) {
      SongDTO songDTO = (SongDTO) currentlyPlaying;
      return songDTO.getDuration().intValue();
    } else if (currentlyPlaying.getType() == PlayableType.episode) {
      double duration = audioController.getDuration();
      return duration / 1000.0;
    }
    return 0;
  }

  /**
   * The id is taken as a long and widened to double for the DTO.
   */
  private double getCurrentlyItemId(PlayableDTO currentlyPlaying) {
    return currentlyPlaying.getId().longValue();
  }

  private String getAdUrl() {
    return playbackStateController.getAdUrl();
  }

  // Maps the controller's numeric playback state to the reported playing status
  private PlayingStatus getPlayerStatus(int playerState, PlayableDTO currentPlaying, Boolean pausedByUser) {

    // pausedByUser is unboxed in the paused and error cases, so it must not be null there. Any
    // state not listed counts as STOPPED.
    switch (playerState) {
      case PlaybackStateCompat.STATE_STOPPED: {
        return PlayingStatus.STOPPED;
      }
      case PlaybackStateCompat.STATE_PAUSED:
      case PlaybackStateCompat.STATE_ERROR: {
        // A pause or error the user asked for reads as STOPPED; any other pause or error reads as
        // BUFFERING.
        if (pausedByUser) {
          return PlayingStatus.STOPPED;
        } else {
          return PlayingStatus.BUFFERING;
        }
      }
      case PlaybackStateCompat.STATE_PLAYING: {
        return PlayingStatus.PLAYING;
      }
      case PlaybackStateCompat.STATE_BUFFERING: {
        return PlayingStatus.BUFFERING;
      }
    }

    return PlayingStatus.STOPPED;
  }

  private PlayerMode getPlayerMode(PlayableDTO currentPlaying) {
    // Types not handled below give a null mode.
    switch (currentPlaying.getType()) {
      case station: {
        return PlayerMode.STATION;
      }
      case song: {
        return PlayerMode.PLAYLIST;
      }
      case podcast: {
        return PlayerMode.PODCAST;
      }
      case episode: {
        return PlayerMode.EPISODE;
      }
    }
    return null;
  }

  /**
   * Always null, so the reported error field is never filled.
   */
  private String getError(int state) {
    return null;
  }
}
