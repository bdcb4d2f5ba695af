// Stand-in for the Google Mobile Ads SDK's RewardItem: the reward a finished rewarded video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
