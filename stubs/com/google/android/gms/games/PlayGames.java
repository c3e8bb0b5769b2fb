// Plain stand-in for the Play Games (sign-in, leaderboards) service, not the real SDK: that SDK cannot be had here.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }
}
