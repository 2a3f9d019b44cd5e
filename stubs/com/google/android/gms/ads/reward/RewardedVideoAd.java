/*
 * Stand-in for Google AdMob (com.google.android.gms.ads.reward.RewardedVideoAd). No ad network is
 * reached: a load fails at once with ERROR_CODE_NO_FILL, the video is never loaded, so show()
 * plays nothing and no reward is ever granted.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public static final int ERROR_CODE_NO_FILL = 3;

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (listener != null) {
            listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
