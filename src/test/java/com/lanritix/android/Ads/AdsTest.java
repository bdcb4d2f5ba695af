/*
 * Robolectric tests of the showAd promise of the Interstitial and Rewarded ads. Each test builds
 * an ad on a real activity, runs the main looper so the ad loads, shows it with a RecordingPromise
 * and checks what the promise got. They cover a close that resolves true and the ad showing again,
 * a second show while one is pending, a rewarded video that completes or closes early, and a show
 * before the ad has loaded.
 */
package com.lanritix.android.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** Records how the promise was settled: the resolved value or the rejection's message. */
    static class RecordingPromise implements Promise {
        /**
         * Null until settled; a rejection stores only its message, so tests compare strings.
         */
        Object settled;

        public void resolve(Object value) {
            settled = value;
        }

        public void reject(Throwable throwable) {
            settled = throwable.getMessage();
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs what is queued on the main looper; the tests rely on this both for the ad to load and
     * for a shown ad to finish.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialResolvesTrueOnCloseAndReloadsForTheNextShowing() {
        Interstitial interstitial = new Interstitial(activity);
        idle();
        for (int showing = 0; showing < 2; showing++) {
            RecordingPromise promise = new RecordingPromise();
            interstitial.showAd(promise);
            // showAd does not settle the promise by itself; the promise is settled only once the
            // looper is idled.
            assertNull(promise.settled);
            idle();
            assertEquals(true, promise.settled);
        }
    }

    @Test
    public void secondShowWhileOneIsPendingRejectsAndTheFirstStillSettles() {
        Interstitial interstitial = new Interstitial(activity);
        Rewarded rewarded = new Rewarded(activity);
        idle();
        RecordingPromise firstInterstitial = new RecordingPromise();
        RecordingPromise firstRewarded = new RecordingPromise();
        RecordingPromise second = new RecordingPromise();
        interstitial.showAd(firstInterstitial);
        interstitial.showAd(second);
        assertEquals("Another ad is running", second.settled);
        // A rewarded show started while the interstitial is still pending is still expected to
        // resolve true; the outcome of reusing second here is not checked.
        rewarded.showAd(firstRewarded);
        rewarded.showAd(second);
        idle();
        assertEquals(true, firstInterstitial.settled);
        assertEquals(true, firstRewarded.settled);
    }

    @Test
    public void rewardedResolvesTrueWhenTheVideoCompletes() {
        Rewarded rewarded = new Rewarded(activity);
        idle();
        RecordingPromise promise = new RecordingPromise();
        rewarded.showAd(promise);
        idle();
        assertEquals(true, promise.settled);
    }

    @Test
    public void rewardedResolvesFalseWhenClosedBeforeCompleting() {
        Rewarded rewarded = new Rewarded(activity);
        idle();
        RecordingPromise promise = new RecordingPromise();
        rewarded.showAd(promise);
        // Closing before completion settles false at once, with no idling needed.
        rewarded.onRewardedVideoAdClosed();
        assertEquals(false, promise.settled);
    }

    @Test
    public void showRejectsWhenTheAdHasNotLoaded() {
        Rewarded rewarded = new Rewarded(activity);
        // There is no idle after construction, so the ad has not loaded yet.
        RecordingPromise promise = new RecordingPromise();
        rewarded.showAd(promise);
        assertEquals("The ad failed to load or it hasn't load yet", promise.settled);
    }
}
