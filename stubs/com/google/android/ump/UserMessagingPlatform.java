// Plain stand-in for the User Messaging Platform (consent) service, not the real SDK: that SDK cannot be had here.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/** Consent is "not required": updates succeed at once, no form is shown, ads may be requested. */
public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener successListener,
                                                 OnConsentInfoUpdateFailureListener failureListener) {
                successListener.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean canRequestAds() {
                // Always true here; the SDK answers from stored consent.
                return true;
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
