/*
 * Checks that asking for a stream on a new service before any user token is set gives TIMEOUT, the
 * status the test name says restore retries on.
 */
package com.lanritix.audiostreaming.service.http;

import static org.junit.Assert.assertEquals;

import com.lanritix.audiostreaming.dto.PlayableType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanritixAudioServiceTest {

    @Test
    public void streamAskedBeforeAUserTokenIsATimeoutForRestoreToRetry() throws Exception {
        // Without a token no request can be signed.
        assertEquals(GetAudioStreamResult.GetStreamResultStatus.TIMEOUT,
                new LanritixAudioService().getStreamForAudioId("song1", PlayableType.song, "").getStatus());
    }
}
