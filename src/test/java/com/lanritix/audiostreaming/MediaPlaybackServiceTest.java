/*
 * Checks MediaPlaybackService's teardown under Robolectric, using ExampleHost's shadows for audio
 * output and media sessions. The noisy-audio receiver registered on create must be gone after
 * destroy. Destroy must also complete without throwing when the exit broadcast has already been
 * handled.
 */
package com.lanritix.audiostreaming;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.lanritix.audiostreaming.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleHost.HostAudioTrack.class, ExampleHost.HostMediaSession.class, ExampleHost.HostMediaController.class, ExampleHost.HostTransportControls.class})
public class MediaPlaybackServiceTest {

    @Test
    public void destroyReleasesWhatTheExitBroadcastHasNot() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Initializes a fresh WorkManager, dropping any instance left by an earlier test, before
        // the service is created.
        ExampleHost.startWorkManager();
        // Destroyed by the system, with no exit broadcast.
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
        assertTrue(application.hasReceiverForIntent(noisy));
        service.destroy();
        assertFalse(application.hasReceiverForIntent(noisy));
        // Destroyed after the exit broadcast has released it.
        service = Robolectric.buildService(MediaPlaybackService.class).create();
        // The broadcast is sent and then run on the main looper so the service handles the exit
        // before destroy; this half has no assertion and passes as long as destroy does not throw.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaPlaybackService.BROADCAST_EXIT));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }
}
