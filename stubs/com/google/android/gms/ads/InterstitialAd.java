/*
 * Stand-in for Google AdMob's interstitial (com.google.android.gms.ads.InterstitialAd). No ad
 * network is reached, so a load finishes at once without an ad: it is never loaded and show()
 * does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
    }
}
