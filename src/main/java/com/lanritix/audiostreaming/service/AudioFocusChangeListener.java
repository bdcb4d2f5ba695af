/*
 * Pauses and resumes the player through AudioInterface when system audio focus changes. It uses
 * PlaybackStateController's interruption flag to remember that a pause came from a short focus
 * loss, so only those pauses resume when focus returns.
 */
package com.lanritix.audiostreaming.service;

import android.media.AudioManager;
import android.util.Log;

import com.lanritix.audiostreaming.service.audio.AudioInterface;
import com.lanritix.audiostreaming.service.audio.state.PlaybackStateController;

public class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

    private final AudioInterface audioController;
    private final PlaybackStateController playbackStateController;

    public AudioFocusChangeListener(AudioInterface audioController, PlaybackStateController playbackStateController) {
        this.audioController = audioController;
        this.playbackStateController = playbackStateController;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss, ducking included, pauses playback and sets the interruption flag; that
        // flag is what later lets the GAIN branch resume.
        if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                && audioController.isPlaying()) {
            playbackStateController.audioInterruption(true);
            Log.d("LanritixMP", "Audiofocus loss for short time");
            audioController.pause();
            return;
        }

        // A permanent loss pauses without setting the flag, so a later gain leaves playback
        // paused.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && audioController.isPlaying()) {
            audioController.pause();
            Log.d("LanritixMP", "Audiofocus loss completly" + focusChange);
            return;
        }

        // Resumes only when playback is paused and the flag is set, then clears the flag so a
        // second gain does nothing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN && !audioController.isPlaying()
                && playbackStateController.isOnAudioInterruption()) {
            audioController.resume();
            Log.d("LanritixMP", "Audiofocus recover");
            playbackStateController.audioInterruption(false);
        }
    }
}
