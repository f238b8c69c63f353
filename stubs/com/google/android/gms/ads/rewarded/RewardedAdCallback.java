// Stand-in for Google Mobile Ads SDK's RewardedAdCallback, written for this project.
package com.google.android.gms.ads.rewarded;

public class RewardedAdCallback {
    public void onUserEarnedReward(RewardItem reward) {
    }

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
