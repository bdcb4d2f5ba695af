/*
 * A broadcast receiver that asks the transport controls it was built with to pause, but only when
 * it receives the audio-becoming-noisy action.
 */
package com.lanritix.audiostreaming.service.audio.audiofocus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;

/**
 * Pauses playback when the audio output is about to become noisy, e.g. headphones unplugged.
 */
public class AudioBecomingNoisy extends BroadcastReceiver {

    private final MediaControllerCompat.TransportControls transportControls;

    public AudioBecomingNoisy(MediaControllerCompat.TransportControls transportControls) {
        this.transportControls = transportControls;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here does nothing.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            transportControls.pause();
        }
    }
}
