/*
 * Requests and gives up Android audio focus for media playback, using the request-object API on
 * Android O and later and the listener-based API before it. On O and later the constructor builds
 * one AudioFocusRequest, and both requestAudioFocus and abandonAudioFocus pass that same object,
 * so the abandon matches the earlier request. Below O, the listener identifies the request
 * instead. On both paths, the listener given to the constructor receives the focus changes.
 */
package com.lanritix.audiostreaming.service.audio.audiofocus;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.lanritix.audiostreaming.utils.LanritixAudioStreamingLogger;

/**
 * Manager class for requesting and abandoning audio focus
 */
public class AudioFocusManager {

    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private AudioFocusRequest audioFocusRequest;
    private LanritixAudioStreamingLogger log = LanritixAudioStreamingLogger.getInstance();

    public AudioFocusManager(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener audioFocusChangeListener) {
        this.audioManager = audioManager;
        this.audioFocusChangeListener = audioFocusChangeListener;
        // The request is built only on O and later and stays null below. The other methods test
        // the same version, so they never pass the null request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.audioFocusRequest = createAudioFocusRequest();
        }
    }

    private AudioFocusRequest createAudioFocusRequest() {
        return new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setFocusGain(AudioManager.AUDIOFOCUS_GAIN)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build();
    }

    public boolean requestAudioFocus() {
        log.d("requestAudioFocus");
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // Any result other than granted, such as failed, returns false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            log.d("abandonAudioFocusRequest");
            // The same request object built in the constructor must be passed here for the system
            // to match it.
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            log.d("abandonAudioFocus");
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }
}
