// Plain stand-in for the Google Mobile Ads (ad) service, not the real SDK: that SDK cannot be had here.
package com.google.android.gms.ads;

/** An error from loading an ad; this stand-in never reports one. */
public class LoadAdError extends AdError {
}
