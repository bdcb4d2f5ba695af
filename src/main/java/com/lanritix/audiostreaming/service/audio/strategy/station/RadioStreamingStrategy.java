package com.lanritix.audiostreaming.service.audio.strategy.station;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.service.audio.player.AudioPlayer;
import com.lanritix.audiostreaming.service.audio.player.datasource.DataSourceFactoryFactory;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.audio.strategy.StreamingStrategy;
import com.lanritix.audiostreaming.utils.DeviceSettingsService;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

public class RadioStreamingStrategy implements StreamingStrategy<RadioStationDTO> {
    private static final String PREFIX = "RadioStreaming";
    private long lastStationPlayMs = 0;
    private long lastStationPlayedId = -1;

    private final PlaybackStateController playbackStateController;
    private final Player.EventListener stationPlayerListener;
    private final RadioIcyListener metadataUpdater;

    private RadioStationDTO currentlyPlaying;
    private AudioPlayer audioPlayer;
    private Context context;

    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    public RadioStreamingStrategy(final Context context, final AudioPlayer audioPlayer, final PlaybackStateController playbackStateController) {
        this.context = context;
        this.playbackStateController = playbackStateController;
        this.audioPlayer = audioPlayer;

        this.stationPlayerListener = new RadioStationEventListener(this);
        this.metadataUpdater = new RadioIcyListener(playbackStateController);

        this.audioPlayer.addMetadataOutputListener(metadataUpdater);
    }

    /**
     * The stream URL is ignored: every station gets a default factory with the device user agent.
     */
    private DataSourceFactoryFactory createRadioStationDataSourceFactoryFactory() {
        return streamUrl ->  new DefaultDataSourceFactory(context, DeviceSettingsService.getUserAgent());
    }

    @Override
    public AudioPlayer getPlayer() {
        return audioPlayer;
    }

    @Override
    public void play(RadioStationDTO station) {
        // Switching to a station with a different UUID stops the old one and clears its metadata.
        // Replaying the same UUID skips this.
        if (currentlyPlaying != null && !station.getUUID().equals(currentlyPlaying.getUUID())) {
            log.d(PREFIX, "Radio station switch stopping previous");

            audioPlayer.stop();
            currentlyPlaying.setStationMetadata("");
        }

        // Calls for the same station within 1000 ms of the last accepted play are dropped. For
        // example, with the last play at 10000 ms, a call at 11000 is ignored and one at 11001 is
        // accepted. The first call always passes because lastStationPlayMs starts at 0, and a
        // call for another station always passes, since the switch above has stopped the old one.
        if (station.getId() != lastStationPlayedId || System.currentTimeMillis() - 1000 > lastStationPlayMs) {
            // The listener is attached before prepare so the first state changes reach it.
            audioPlayer.setPlayerListener(stationPlayerListener);
            lastStationPlayMs = System.currentTimeMillis();
            lastStationPlayedId = station.getId();
            playbackStateController.setCurrentPlaying(station);
            this.currentlyPlaying = station;
            audioPlayer.setDataSource(station.getStreamUrl(), createRadioStationDataSourceFactoryFactory());
            audioPlayer.prepare();
            audioPlayer.play();
        }
    }

    @Override
    public void pause() {
        // Detaching the listener means no state events are emitted while paused. resume reattaches
        // it.
        audioPlayer.stop();
        audioPlayer.removePlayerListener(stationPlayerListener);
    }

    @Override
    public void stop() {
        // Does nothing when no station is playing.
        if (currentlyPlaying != null) {
            audioPlayer.stop();
            audioPlayer.removePlayerListener(stationPlayerListener);
            this.currentlyPlaying = null;
        }
    }

    @Override
    public void resume() {
        audioPlayer.setPlayerListener(stationPlayerListener);
        audioPlayer.prepare();
        audioPlayer.play();
    }

    @Override
    public void skip() {
        log.d(PREFIX, "Skip action is not supported for radio stations");
    }

    @Override
    public void changeSpeed(float newSpeed) {

    }

    public PlaybackStateController getPlaybackStateController() {
        return playbackStateController;
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void restore() {
        // Replays the same UUID, so metadata is kept. The 1000 ms guard in play is lifted, since
        // the player has just been stopped.
        if (currentlyPlaying != null) {
            audioPlayer.stop();
            lastStationPlayMs = 0;
            play(currentlyPlaying);
        }
    }

    public RadioStationDTO getCurrentlyPlaying() {
        return currentlyPlaying;
    }
}
