// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: no ad service; a load succeeds and show()
// opens, starts and completes the video, grants the reward and closes it. Callbacks are posted to the
// main looper.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, PublisherAdRequest request) {
        handler.post(() -> {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(listener::onRewardedVideoAdOpened);
        handler.post(listener::onRewardedVideoStarted);
        handler.post(listener::onRewardedVideoCompleted);
        handler.post(() -> listener.onRewarded(new RewardItem() {
        }));
        handler.post(listener::onRewardedVideoAdClosed);
    }
}
