/*
 * Checks that WideOrbitService reports empty parameters right after construction and, once the
 * main looper has run, the client id as clientId=..., with nothing before clientId=.
 */
package com.lanritix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanritix.audiostreaming.service.http.LanritixProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WideOrbitServiceTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void wideOrbitParametersDropTheFirstCharacterOfTheTargeting() {
        WideOrbitService service = new WideOrbitService(activity);
        assertEquals("", service.getWideOrbitParameters());
        // The parameters change only after this idle, so they are filled by work posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clientId=" + LanritixProperties.clientId, service.getWideOrbitParameters());
    }
}
