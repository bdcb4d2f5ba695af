/*
 * Checks AudioFocusChangeListener against a real PlaybackStateController on a MediaSessionCompat,
 * with AudioInterface played by a dynamic proxy whose isPlaying, pause and resume read and set
 * that same controller. A transient loss, with or without ducking, pauses playback, and the next
 * gain resumes it once. A permanent loss, or a pause the user made before the loss, stays paused
 * through a gain.
 */
package com.lanritix.audiostreaming.service;

import static android.media.AudioManager.AUDIOFOCUS_GAIN;
import static android.media.AudioManager.AUDIOFOCUS_LOSS;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;

import android.support.v4.media.session.MediaSessionCompat;

import com.lanritix.audiostreaming.service.audio.AudioInterface;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusChangeListenerTest {
    private PlaybackStateController state;
    private AudioFocusChangeListener focus;

    @Before
    public void setUp() {
        state = new PlaybackStateController(new MediaSessionCompat(RuntimeEnvironment.getApplication(), "test"));
        // AudioController's part: playing means the session is PLAYING, and pause and resume move the session.
        AudioInterface audio = (AudioInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AudioInterface.class}, (proxy, method, args) -> {
                    // Only these three methods are answered; any other call from the listener
                    // throws and fails the test.
                    switch (method.getName()) {
                        case "isPlaying": return state.getState() == STATE_PLAYING;
                        case "pause": state.setPauseState(); return null;
                        case "resume": state.setPlayState(); return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        // Listener and proxy share one state, so what the listener does through the proxy shows up
        // in the state the test reads.
        focus = new AudioFocusChangeListener(audio, state);
    }

    @Test
    public void transientLossOrDuckPausesAndGainResumesOnce() {
        // Playback starts playing, so the loss that follows has something to interrupt.
        state.setPlayState();
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(STATE_PAUSED, state.getState());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(STATE_PLAYING, state.getState());

        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(STATE_PAUSED, state.getState());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(STATE_PLAYING, state.getState());
        // The resume used up the interruption: a later user pause stays through a gain.
        state.setPauseState();
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(STATE_PAUSED, state.getState());
    }

    @Test
    public void gainKeepsPermanentLossAndUserPausesPaused() {
        state.setPlayState();
        // A permanent loss pauses like a transient one, but the test shows it leaves no resume
        // pending.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        assertEquals(STATE_PAUSED, state.getState());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(STATE_PAUSED, state.getState());
        // A transient loss while the user has paused does not mark an interruption.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(STATE_PAUSED, state.getState());
    }
}
