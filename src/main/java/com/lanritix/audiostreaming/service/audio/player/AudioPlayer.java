/*
 * Wraps one ExoPlayer instance, built in the constructor with custom buffering, which lives until
 * release. A caller sets a URL with setDataSource, then calls prepare and play. The URL's path
 * extension picks an HLS source for "m3u8" and a progressive source for everything else. play,
 * pause and resume only toggle play-when-ready on the prepared source. Event listeners are also
 * kept in a list so that the same listener is never registered twice.
 */
package com.lanritix.audiostreaming.service.audio.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.lanritix.audiostreaming.service.audio.player.datasource.DataSourceFactoryFactory;
import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class AudioPlayer {

    private SimpleExoPlayer exoPlayer;
    private MediaSource mediaSource;
    private final Context context;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();
    private List<Player.EventListener> eventListenerList = new ArrayList<>();

    public AudioPlayer(Context context) {
        this.context = context;
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        this.exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControlBuilder().createDefaultLoadControl()).build();
        // Status reads come from the React Native thread; as with the factory's player, they are allowed.
        this.exoPlayer.setThrowsWhenUsingWrongThread(false);
    }

    private DefaultLoadControl.Builder loadControlBuilder() {
        // The first argument lets the allocator trim its memory on reset. Buffer segments use
        // ExoPlayer's default size.
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);

        // Buffers at least 20 s and at most 50 s. Playback starts with 5 s buffered and resumes
        // after a rebuffer with 10 s. Unset target bytes let the size limit come from the tracks,
        // and time thresholds take priority over it.
        return new DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(20000, 50000, 5000, 10000)
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true);
    }

    public void setDataSource(String mediaSourceUrl, DataSourceFactoryFactory dataSourceFactoryFactory) {
        log.d("Set data source: " + mediaSourceUrl);
        mediaSource = createMediaSource(mediaSourceUrl, dataSourceFactoryFactory);
    }

    private MediaSource createMediaSource(String mediaSourceUrl, DataSourceFactoryFactory dataSourceFactoryFactory) {
        // The caller's factory decides how the bytes for this URL are fetched.
        DataSource.Factory factory = dataSourceFactoryFactory.getFactory(mediaSourceUrl);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        MediaSourceTypeEnum mediaSourceType;
        try {
            String extension = FilenameUtils.getExtension(Uri.parse(mediaSourceUrl).getPath());
            mediaSourceType = MediaSourceTypeEnum.valueOf(extension.toUpperCase());
        } catch (Exception ex) {
            log.e("Error in convert to enum", ex);
            return new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(Uri.parse(mediaSourceUrl));
        }

        switch (mediaSourceType) {
            case M3U8:
                return new HlsMediaSource.Factory(factory).createMediaSource(Uri.parse(mediaSourceUrl));
            default:
                return new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(Uri.parse(mediaSourceUrl));
        }
    }

    public void release() {
        exoPlayer.release();
    }

    public void prepare() {
        log.d("prepare");
        // Only prepare when a data source is set.
        if (mediaSource != null) {
            // Without this check, prepare before setDataSource would hand ExoPlayer a null source.
            exoPlayer.prepare(mediaSource);
        }
    }

    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }
    public long getDuration() {
        // ExoPlayer returns C.TIME_UNSET when the duration is unknown, as for live streams.
        return exoPlayer.getDuration();
    }

    /**
     * Returns one of ExoPlayer's Player.STATE_* values, not a session state.
     */
    public int getState() {
        return exoPlayer.getPlaybackState();
    }

    public void setPlayerListener(Player.EventListener listener) {
        // The list check keeps a listener from being added to the player twice.
        if (!eventListenerList.contains(listener)) {
            exoPlayer.addListener(listener);
            eventListenerList.add(listener);
        }
    }

    public void removePlayerListener(Player.EventListener listener) {
        if (eventListenerList.contains(listener)) {
            eventListenerList.remove(listener);
        }
        // Removal from the player runs even for a listener not in the list.
        exoPlayer.removeListener(listener);
    }

    public void play() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public void resume() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void stop() {
        // Clearing play-when-ready first means a later prepare does not start playing until play
        // is called.
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.stop();
    }

    public void addMetadataOutputListener(MetadataOutput listener) {
        exoPlayer.addMetadataOutput(listener);
    }

    public void setSpeed(float speed) {
        // The pitch stays at 1. ExoPlayer requires a speed greater than 0.
        exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    public void retry() {
        // Re-prepares the player after a playback error, using the source already set.
        exoPlayer.retry();
    }

    public void changeTime(Long time) {
        // Relative seek: at position 30000 ms, a time of -10000 seeks to 20000 ms. A null time
        // throws NullPointerException on unboxing.
        Long newTime = exoPlayer.getCurrentPosition() + time;
        exoPlayer.seekTo(0, newTime);
    }

    public void seekToTime(long position) {
        // Always seeks within window 0, with the position in milliseconds.
        exoPlayer.seekTo(0, position);
    }
}
