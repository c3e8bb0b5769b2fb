// Plain stand-in for the Google Mobile Ads (ad) service, not the real SDK: that SDK cannot be had here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Initialization completes at once. */
public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // Called at once, unlike the SDK's later callback.
            listener.onInitializationComplete(new InitializationStatus() {});
        }
    }
}
