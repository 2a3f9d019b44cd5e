/*
 * Stand-in for Google AdMob (com.google.android.gms.ads): an ad request carries nothing here,
 * because no ad server is asked.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
