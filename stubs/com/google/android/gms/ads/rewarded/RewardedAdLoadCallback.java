// Stand-in for Google Mobile Ads SDK's RewardedAdLoadCallback, written for this project.
package com.google.android.gms.ads.rewarded;

public class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
