/*
 * Manages the Mobile Ads rewarded video for a React Native caller with the same flow as the
 * interstitial: it loads on construction, shows only when loaded, and keeps one pending Promise at
 * a time. The Promise resolves true when the video reports completion and false when the ad is
 * closed first. Either path clears the field, so only the first outcome reaches the caller. Every
 * close and every failed load requests a new ad.
 */
package com.lanritix.android.Ads;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.lanritix.audiostreaming.service.http.LanritixProperties;

public class Rewarded implements RewardedVideoAdListener {

    private final int MAX_RETRIES = 5;
    private RewardedVideoAd mRewardedVideoAd;
    private Activity currentActivity;
    private Promise promise = null;
    private int retry_count = 0;

    public Rewarded(Activity activity) {
        this.currentActivity = activity;
        // The ad object comes from MobileAds rather than a constructor, and this instance
        // registers itself as its listener before the first load.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(currentActivity);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();
    }

    public void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(LanritixProperties.adsRewarded,
                new PublisherAdRequest.Builder().build());
    }

    public void showAd(Promise promise) {
        if (this.promise != null) {
            promise.reject(new Exception("Another ad is running"));
            return;
        }
        this.promise = promise;

        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else {
            promise.reject(new Exception("The ad failed to load or it hasn't load yet"));
            this.promise = null;
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (this.promise != null) {
            // Reached only if onRewardedVideoCompleted has not already resolved and cleared the
            // promise, for example when the user closes the video early. In that case the caller
            // gets false.
            this.promise.resolve(false);
            this.promise = null;
        }
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Requests again on every failure without inspecting errorCode.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {
        if (this.promise != null) {
            this.promise.resolve(true);
            this.promise = null;
        }
    }
}
