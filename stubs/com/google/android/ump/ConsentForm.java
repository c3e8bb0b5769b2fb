// Plain stand-in for the User Messaging Platform (consent) service, not the real SDK: that SDK cannot be had here.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** formError is null when no error occurred. */
        void onConsentFormDismissed(FormError formError);
    }
}
