// Plain stand-in for the Google Mobile Ads (ad) service, not the real SDK: that SDK cannot be had here.
package com.google.android.gms.ads;

/** Events of a full screen ad; every method does nothing unless overridden. */
public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
