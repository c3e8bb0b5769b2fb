// Plain stand-in for the User Messaging Platform (consent) service, not the real SDK: that SDK cannot be had here.
package com.google.android.ump;

/** Parameters of a consent request; carries nothing. */
public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
