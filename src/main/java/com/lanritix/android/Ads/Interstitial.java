/*
 * Wraps one Ad Manager interstitial for a React Native caller. The constructor starts a load, and
 * showAd displays the ad only if it has finished loading. The close callback settles the caller's
 * Promise and loads the next ad. The promise field holds at most one pending show request, so a
 * second showAd while one is pending is rejected at once.
 */
package com.lanritix.android.Ads;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.lanritix.audiostreaming.service.http.LanritixProperties;

public class Interstitial extends AdListener {
    private final PublisherInterstitialAd mPublisherInterstitialAd;
    private Promise promise;

    public Interstitial(final Activity activity) {
        this.mPublisherInterstitialAd = new PublisherInterstitialAd(activity);
        this.mPublisherInterstitialAd.setAdUnitId(LanritixProperties.adsInterstitial);
        this.mPublisherInterstitialAd.setAdListener(this);
        loadInterstitial();
    }

    public void loadInterstitial() {

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        this.mPublisherInterstitialAd.loadAd(adRequest);
    }

    public void showAd(final Promise promise) {
        if (this.promise != null) {
            promise.reject(new Exception("Another ad is running"));
            return;
        }
        // Set before show() so onAdClosed can find and resolve it. On the not-loaded path it is
        // cleared so the next call is not blocked.
        this.promise = promise;

        if (mPublisherInterstitialAd.isLoaded()) {
            mPublisherInterstitialAd.show();
        } else {
            promise.reject(new Exception("The ad failed to load or it hasn't load yet"));
            this.promise = null;
        }
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdImpression() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdClosed() {
        if (this.promise != null) {
            this.promise.resolve(true);
            this.promise = null;
        }
        // Reloads after every close so a later showAd has a fresh ad. A show that reaches close
        // always resolves true.
        loadInterstitial();
    }
}
