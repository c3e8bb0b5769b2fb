// Plain stand-in for the Play Games (sign-in, leaderboards) service, not the real SDK: that SDK cannot be had here.
package com.google.android.gms.games;

import android.util.Log;

/** Logs the scores it is given. */
public class LeaderboardsClient {

    public void submitScore(String leaderboardId, long score) {
        // Only logs; Play Games would record the score.
        Log.i("LeaderboardsClient", "submitScore " + leaderboardId + " " + score);
    }
}
