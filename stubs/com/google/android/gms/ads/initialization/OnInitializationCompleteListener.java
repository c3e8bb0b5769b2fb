// Plain stand-in for the Google Mobile Ads (ad) service, not the real SDK: that SDK cannot be had here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
