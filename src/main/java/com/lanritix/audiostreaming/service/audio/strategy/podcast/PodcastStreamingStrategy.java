/*
 * Plays a podcast's episodes in turn through AudioPlayer, with PodcastManager keeping the episode
 * order and EpisodeStreamFetcher resolving each stream. play either starts the podcast over from
 * its first episode or resumes or replays the current one. Each new episode becomes currentEpisode
 * before its fetch starts, and a fetch result is accepted only for that same object and is then
 * posted to the handler to set the data source and play. PodcastEventListener reports player
 * changes back, skips when an episode ends and sets the error flag that play checks. A failed
 * fetch moves on to the next episode, and running out of episodes stops playback.
 */
package com.lanritix.audiostreaming.service.audio.strategy.podcast;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.Player;
import com.lanritix.audiostreaming.dto.EpisodeDTO;
import com.lanritix.audiostreaming.dto.PodcastDTO;
import com.lanritix.audiostreaming.service.MediaLoaderService;
import com.lanritix.audiostreaming.service.audio.player.AudioPlayer;
import com.lanritix.audiostreaming.service.audio.state.PlaybackEventEmitter;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.audio.strategy.StreamingStrategy;
import com.lanritix.audiostreaming.service.download.ProgressAwareMediaLoaderService;
import com.lanritix.audiostreaming.service.http.GetAudioStreamResult;
import com.lanritix.audiostreaming.utils.PodcastManager;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

public class PodcastStreamingStrategy implements StreamingStrategy<PodcastDTO> {

    /**
     * Set before each fetch starts, compared by reference in onEpisodeFetched, and cleared by
     * stop.
     */
    private EpisodeDTO currentEpisode;
    private PodcastDTO podcastDTO;
    private PodcastManager podcastManager;
    private final PlaybackStateController playbackStateController;
    private EpisodeStreamFetcher episodeStreamFetcher;
    private final Context context;
    private final AudioPlayer audioPlayer;
    private Player.EventListener eventListener;
    /**
     * Bound to the looper of the thread that constructs this strategy; fetched episodes are
     * dispatched there.
     */
    private Handler handler;
    private final PlaybackEventEmitter eventEmitter;
    private final MediaLoaderService mediaLoaderService;
    /**
     * Set by PodcastEventListener on a player error and cleared once the player is ready and
     * playing.
     */
    private boolean error;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();





    /**
     * Constructor
     *
     * @param audioPlayer                native audio player.
     * @param playbackStateController    helper class to manage the player state.
     * @param progressAwareMediaLoaderService service used to look up downloaded episodes.
     */
    public PodcastStreamingStrategy(Context context, AudioPlayer audioPlayer, PlaybackStateController playbackStateController,
                                    MediaLoaderService mediaLoaderService, ProgressAwareMediaLoaderService progressAwareMediaLoaderService) {
        this.context = context;
        this.mediaLoaderService = mediaLoaderService;
        this.playbackStateController = playbackStateController;
        this.episodeStreamFetcher = new EpisodeStreamFetcher(context, progressAwareMediaLoaderService);
        this.audioPlayer = audioPlayer;
        // The listener gets this strategy so it can skip episodes and set the error flag.
        this.eventListener = new PodcastEventListener(this, playbackStateController);
        this.handler = new Handler();
        this.eventEmitter = playbackStateController.getEventEmitter();
        this.currentEpisode = null;
        this.podcastManager = new PodcastManager(context);
    }

    // In case the player has an issue with playing an audio
    public void setPlayerError(boolean status) {
        this.error = status;
    }

    @Override
    public void play(PodcastDTO podcastDTO) {
        // Starts over from the first episode when there is no podcast, the UUID differs, or the
        // same podcast has no current episode or its first episode differs from the stored one
        // or from the current episode. Otherwise playback resumes or replays.
        if (this.podcastDTO == null || !podcastDTO.getUUID().equals(this.podcastDTO.getUUID()) || (podcastDTO.getUUID().equals(this.podcastDTO.getUUID()) && (currentEpisode == null || !podcastDTO.firstEpisode().getShortUidForRequest().equals(this.podcastDTO.firstEpisode().getShortUidForRequest()) || !podcastDTO.firstEpisode().getShortUidForRequest().equals(currentEpisode.getShortUidForRequest())))) {
            audioPlayer.setPlayerListener(eventListener);
            // stop clears the previous podcast, episode and player output, but only when a podcast
            // was set.
            stop();
            podcastManager.reset();
            this.setPodcastDTO(podcastDTO);
            // With no episodes, the podcast is still stored but nothing is fetched or played.
            if (!podcastDTO.getEpisodes().isEmpty()) {
                EpisodeDTO episodeDTO = podcastManager.firstPlay();
                // The episode carries its parent podcast's id, title and section, as it does in
                // next.
                episodeDTO.setParentPodcastId(podcastDTO.getId().toString());
                episodeDTO.setParentPodcastTitle(podcastDTO.getName());
                episodeDTO.setAudioStreamSection(podcastDTO.getAudioStreamSection());
                playbackStateController.setCurrentPlaying(episodeDTO);
                playbackStateController.setBufferingState();
                // Assigned before the fetch so that the result passes the identity check in
                // onEpisodeFetched.
                this.currentEpisode = episodeDTO;
                episodeStreamFetcher.getStreamForEpisode(episodeDTO, (result, episode) -> {
                    onEpisodeFetched(result, episode);
                });
            }
        }else{
            if(error) {
                // After a player error, the data source is rebuilt from the episode's stored URL
                // instead of resuming the failed playback.
                dispatchPlay(currentEpisode);
            }else{
                audioPlayer.setPlayerListener(eventListener);
                resume();
            }
        }
    }

    public EpisodeDTO getCurrentEpisode() {
        return this.currentEpisode;
    }

    /**
     * NO_AUDIO clears podcastDTO so the next play() starts fresh. ERROR advances to the next
     * episode. TIMEOUT leaves the episode to restore(). A result for an episode that is no longer
     * the current one (after a stop, a skip or another podcast) is dropped.
     */
    private void onEpisodeFetched(GetAudioStreamResult result, EpisodeDTO episodeDTO) {
        if (episodeDTO != this.currentEpisode) {
            return;
        }
        switch (result.getStatus()) {
            case SUCCEEDED:
                log.d("onEpisodeFetched", "SUCCEEDED");
                // Posted because fetch callbacks can arrive on the fetcher's worker thread;
                // dispatchPlay then runs on the handler's looper.
                handler.post(() -> {
                    dispatchPlay(episodeDTO);
                });
                break;
            case NO_AUDIO:
                log.d("onEpisodeFetched", "NO_AUDIO");
                this.podcastDTO = null;
                break;
            case ERROR:
                log.d("onEpisodeFetched", "ERROR");
                // Each ERROR advances one episode, so failures chain through the list until a
                // fetch succeeds or next stops playback; e.g. if the current episode and the only
                // two after it all fail, three fetches run and then playback stops.
                next();
                break;
            case TIMEOUT:
                log.d("onEpisodeFetched", "TIMEOUT (Retry on restore)");
                playbackStateController.setPausedByUser(false);
                break;
        }
    }

    private void dispatchPlay(EpisodeDTO episodeDTO) {
        // Without a stream URL nothing happens, so the current episode and the player stay as they
        // were.
        if (episodeDTO.getStreamUrl() != null) {
            this.currentEpisode = episodeDTO;
            playbackStateController.setCurrentPlaying(episodeDTO);
            audioPlayer.setPlayerListener(eventListener);
            // The player is stopped before the new data source is set, then it is prepared and
            // started, in that order.
            audioPlayer.stop();
            audioPlayer.setDataSource(episodeDTO.getStreamUrl(), episodeDTO.buildMediaSource(context, mediaLoaderService));
            audioPlayer.prepare();
            audioPlayer.play();
        }
    }

    private void next() {
        // Advancing depends on PodcastManager's position, which play resets before starting a
        // podcast.
        if (podcastManager.hasNext()) {
            EpisodeDTO episodeDTO = podcastManager.next();
            episodeDTO.setParentPodcastId(podcastDTO.getId().toString());
            episodeDTO.setParentPodcastTitle(podcastDTO.getName());
            episodeDTO.setAudioStreamSection(podcastDTO.getAudioStreamSection());
            // The old audio stops at once, while the new episode's stream is still being fetched.
            audioPlayer.stop();
            playbackStateController.setCurrentPlaying(episodeDTO);
            this.currentEpisode = episodeDTO;
            episodeStreamFetcher.getStreamForEpisode(episodeDTO, (result, epi) -> {
                onEpisodeFetched(result, epi);
            });
        } else {
            // At the end of the list, the episodes are cleared and both the strategy and the
            // controller stop.
            podcastManager.emptyEpisodeList();
            this.stop();
            playbackStateController.setStopState();
        }
    }

    public int getCountEpisodeList() {
        return podcastManager.getEpisodeList().size();
    }

    private void setPodcastDTO(PodcastDTO podcastDTO) {
        this.podcastDTO = podcastDTO;
        // The episode list goes into PodcastManager before the fetcher reads it back at the end of
        // this method.
        podcastManager.setEpisodeList(podcastDTO.getEpisodes());
        podcastManager.setPodcastDTO(podcastDTO);
        this.eventEmitter.podcastSelect(podcastDTO);
        playbackStateController.setCurrentPodcast(podcastDTO);
        this.episodeStreamFetcher.setEpisodes(podcastManager);
    }

    @Override
    public void pause() {
        audioPlayer.pause();
        // With the listener removed, player events are not reported until resume or play attaches
        // it again.
        audioPlayer.removePlayerListener(eventListener);
    }

    @Override
    public void stop() {
        // Without a podcast, stop does nothing, so a second call has no effect.
        if (this.podcastDTO != null) {
            audioPlayer.stop();
            this.currentEpisode = null;
            audioPlayer.removePlayerListener(eventListener);
            this.podcastDTO = null;
        }
    }

    @Override
    public void resume() {
        audioPlayer.setPlayerListener(eventListener);
        audioPlayer.resume();
    }

    @Override
    public void skip() {
        next();
    }

    @Override
    public void changeSpeed(float speed) {
        audioPlayer.setSpeed(speed);
    }

    @Override
    public void restore() {
        if(this.currentEpisode != null) {
            // A known URL lets the player retry it; otherwise the stream is fetched again, e.g.
            // after a TIMEOUT result left the episode without one.
            if (this.currentEpisode.getStreamUrl() != null) {
                audioPlayer.retry();
            } else {
                episodeStreamFetcher.getStreamForEpisode(this.currentEpisode, (result, episode) -> {
                    onEpisodeFetched(result, episode);
                });
            }
        }
    }

    @Override
    public AudioPlayer getPlayer() {
        return null;
    }

    @Override
    public void releaseResources() {

    }

    public long getProgress() {
        return this.audioPlayer.getCurrentPosition();
    }

    private long getDuration() {
        // Integer division by 1000, e.g. 125400 becomes 125.
        return this.audioPlayer.getDuration() / 1000;
    }


}
