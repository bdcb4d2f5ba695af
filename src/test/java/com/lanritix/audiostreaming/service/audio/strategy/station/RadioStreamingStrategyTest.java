/*
 * Drives the radio strategy, its ExoPlayer event listener and its ICY/PRIV metadata listener by
 * hand. It checks what reaches the PlaybackStateController, the media session and playback
 * listeners. Listener calls are recorded through a dynamic proxy that logs each PlaybackListener
 * method name with the UUID of its first argument. Metadata handed to the session is captured in a
 * blocking queue by a MediaSessionCompat subclass built in setUp, so tests can wait for
 * publications made on other threads. The station from setUp points both its icon and its stream
 * at a local port where nothing listens.
 */
package com.lanritix.audiostreaming.service.audio.strategy.station;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.lanritix.audiostreaming.dto.ImageDTO;
import com.lanritix.audiostreaming.dto.ImagePackageDTO;
import com.lanritix.audiostreaming.dto.ImagePackageItemDTO;
import com.lanritix.audiostreaming.dto.PlayableDTO;
import com.lanritix.audiostreaming.dto.RadioStationDTO;
import com.lanritix.audiostreaming.service.audio.player.AudioPlayer;
import com.lanritix.audiostreaming.service.audio.state.PlaybackListener;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;
import com.lanritix.audiostreaming.service.status.dto.PlayerMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RadioStreamingStrategyTest {
    private Context context;
    /**
     * Filled from whichever thread calls setMetadata; tests poll it with a timeout instead of
     * reading the session.
     */
    private final BlockingQueue<MediaMetadataCompat> published = new LinkedBlockingQueue<>();
    private PlaybackStateController state;
    private RadioStationDTO station;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric's controllers do not see a session's metadata, so the session keeps what it is given.
        state = new PlaybackStateController(new MediaSessionCompat(context, "test") {
            @Override
            public void setMetadata(MediaMetadataCompat metadata) {
                published.add(metadata);
                super.setMetadata(metadata);
            }
        });
        // The icon is nested as image, then package, then medium item; only the medium item's URL
        // is set.
        ImagePackageItemDTO medium = new ImagePackageItemDTO();
        // Nothing listens there, so the art download fails fast and the art stays empty.
        medium.setUrl("http://127.0.0.1:9/icon.png");
        ImagePackageDTO imagePackage = new ImagePackageDTO();
        imagePackage.setMediumImage(medium);
        ImageDTO icon = new ImageDTO();
        icon.setImagePackage(imagePackage);
        station = new RadioStationDTO();
        station.setUUID("station-1");
        station.setId(1L);
        station.setName("Radio One");
        station.setIconImage(icon);
        // The stream uses the same closed port, so no audio ever arrives and every player state
        // below is injected by the test.
        station.setStreamUrl("http://127.0.0.1:9/stream");
    }

    @Test
    public void stationPlayerStatesReachSessionAndListeners() {
        // Before any play, a new controller reports STOPPED in PRISTINE mode.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state.getState());
        assertEquals(PlayerMode.PRISTINE, state.getMode());
        AudioPlayer player = new AudioPlayer(context);
        RadioStreamingStrategy radio = new RadioStreamingStrategy(context, player, state);
        radio.play(station);
        // Play switches the controller into STATION mode before it returns.
        assertEquals(PlayerMode.STATION, state.getMode());

        List<String> heard = new ArrayList<>();
        // The proxy handler casts args[0] to PlayableDTO, so it assumes every listener method
        // called here takes the playable first.
        state.getEventEmitter().addPlaybackListener((PlaybackListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PlaybackListener.class},
                (proxy, method, args) -> heard.add(method.getName() + " " + ((PlayableDTO) args[0]).getUUID())));
        // The main looper is never idled, so only these calls reach the listener.
        RadioStationEventListener events = new RadioStationEventListener(radio);
        // Two BUFFERING reports in a row yield a single onRadioBuffering, as the expected list
        // shows.
        events.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        events.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state.getState());
        // READY while playing ends buffering and starts the radio: onRadioBufferingEnded, then
        // onRadioStarted.
        events.onPlayerStateChanged(true, Player.STATE_READY);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // With pausedByUser set, READY without play and then IDLE give PAUSED and a single
        // onRadioStopped.
        state.setPausedByUser(true);
        events.onPlayerStateChanged(false, Player.STATE_READY);
        events.onPlayerStateChanged(false, Player.STATE_IDLE);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
        // A stream that drops without a user pause shows as buffering.
        state.setPausedByUser(false);
        events.onPlayerStateChanged(false, Player.STATE_IDLE);
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state.getState());
        // The order is checked exactly: five events, the last one caused by the IDLE without a
        // user pause.
        assertEquals(Arrays.asList("onRadioBuffering station-1", "onRadioBufferingEnded station-1",
                "onRadioStarted station-1", "onRadioStopped station-1", "onRadioBuffering station-1"), heard);
        player.release();
    }

    @Test
    public void anotherStationWithinASecondPlaysAndResumeReportsStatesAgain() {
        AudioPlayer player = new AudioPlayer(context);
        RadioStreamingStrategy radio = new RadioStreamingStrategy(context, player, state);
        radio.play(station);
        RadioStationDTO other = new RadioStationDTO();
        other.setUUID("station-2");
        other.setId(2L);
        other.setIconImage(station.getIconImage());
        other.setStreamUrl("http://127.0.0.1:9/other");
        // The second play follows the first at once; the switch must still take effect and make
        // station-2 current.
        radio.play(other);
        assertEquals("station-2", radio.getCurrentlyPlaying().getUUID());

        List<String> heard = new ArrayList<>();
        state.getEventEmitter().addPlaybackListener((PlaybackListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PlaybackListener.class},
                (proxy, method, args) -> heard.add(method.getName() + " " + ((PlayableDTO) args[0]).getUUID())));
        // Events caused by pause are cleared, so only what resume reports is compared: one
        // buffering event for station-2.
        radio.pause();
        heard.clear();
        radio.resume();
        assertEquals(Arrays.asList("onRadioBuffering station-2"), heard);
        player.release();
    }

    @Test
    public void icyTitlesBecomeStationMetadataAndAdTitlesTheAdUrl() throws Exception {
        RadioIcyListener icy = new RadioIcyListener(state);
        state.setCurrentPlaying(station);
        // A station switch publishes twice from the station's own threads; the title publishes once more.
        assertNotNull(published.poll(5, TimeUnit.SECONDS));
        assertNotNull(published.poll(5, TimeUnit.SECONDS));
        // With both switch publications drained from the queue, the next publication can only come
        // from this title.
        icy.onMetadata(icy("Artist - Song"));
        // The title is written onto the station object before onMetadata returns, while the
        // session update arrives asynchronously and is polled.
        assertEquals("Artist - Song", station.getStationMetadata());
        MediaMetadataCompat metadata = published.poll(5, TimeUnit.SECONDS);
        assertNotNull(metadata);
        // The whole ICY title goes into the artist field without being split at " - ".
        assertEquals("Artist - Song", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // A title starting with ad| is not station metadata. The URL after "Commercial Break - "
        // becomes the ad URL, and the previous station title stays.
        icy.onMetadata(icy("ad|main - Commercial Break - http://ads.example/spot-1"));
        assertEquals("http://ads.example/spot-1", state.getAdUrl());
        assertEquals("Artist - Song", station.getStationMetadata());
        // An ad title without a URL after the marker clears the ad URL.
        icy.onMetadata(icy("ad|main - Commercial Break - "));
        assertNull(state.getAdUrl());
        // An ordinary title after an ad clears the ad URL that was just set and becomes the new
        // station metadata.
        icy.onMetadata(icy("ad|main - Commercial Break - http://ads.example/spot-2"));
        icy.onMetadata(icy("Next Artist - Next Song"));
        assertNull(state.getAdUrl());
        assertEquals("Next Artist - Next Song", station.getStationMetadata());
    }

    @Test
    public void privFramesCarryTheAdUrlExceptTimestampFrames() {
        RadioIcyListener icy = new RadioIcyListener(state);
        // The PRIV frame payload is JSON; in_break "1" with a companion_url sets the ad URL.
        icy.onMetadata(new Metadata(priv("ads.example", "{\"in_break\":\"1\",\"companion_url\":\"http://ads.example/c-1\"}")));
        assertEquals("http://ads.example/c-1", state.getAdUrl());
        // Frames owned by the transport-stream timestamp owner are ignored even when their JSON
        // carries a companion_url.
        icy.onMetadata(new Metadata(priv("com.apple.streaming.transportStreamTimestamp", "{\"companion_url\":\"http://ads.example/c-2\"}")));
        assertEquals("http://ads.example/c-1", state.getAdUrl());
        // in_break "0" with no URL clears the ad URL.
        icy.onMetadata(new Metadata(priv("ads.example", "{\"in_break\":\"0\"}")));
        assertNull(state.getAdUrl());
    }

    /**
     * Wraps a title in an IcyInfo with empty raw bytes and no URL, as the only entry of the
     * Metadata.
     */
    private static Metadata icy(String title) {
        return new Metadata(new IcyInfo(new byte[0], title, null));
    }

    /**
     * The PRIV payload is the JSON text encoded as UTF-8 bytes.
     */
    private static PrivFrame priv(String owner, String json) {
        return new PrivFrame(owner, json.getBytes(UTF_8));
    }

}
