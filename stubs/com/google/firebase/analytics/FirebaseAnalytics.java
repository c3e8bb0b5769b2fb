// Plain stand-in for the Firebase Analytics (analytics) service, not the real SDK: that SDK cannot be had here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Logs the events it is given. */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Only logs; nothing is sent to Firebase.
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
