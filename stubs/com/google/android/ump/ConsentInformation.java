// Plain stand-in for the User Messaging Platform (consent) service, not the real SDK: that SDK cannot be had here.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener successListener,
                                  OnConsentInfoUpdateFailureListener failureListener);

    boolean canRequestAds();

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
