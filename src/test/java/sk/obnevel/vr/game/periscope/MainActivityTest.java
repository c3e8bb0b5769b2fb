/*
 * Checks the start of the app: preferences are seeded first, then the launcher activity is run and
 * must turn on immersive mode, start MainMenu within two seconds of looper time and finish.
 * MainMenu is then built from that same intent and must copy the seeded settings into the GameVars
 * static fields and set displayAd.
 */
package sk.obnevel.vr.game.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainMenuWhichLoadsSettingsAndStartsAds() {
        // commit() writes at once, so the values are stored before MainMenu reads them; the
        // asserts below expect these four keys to be the ones MainMenu loads.
        RuntimeEnvironment.getApplication().getSharedPreferences(GameVars.MyPREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("rumble_ON", false).putInt("screen_resolution", 512)
                .putInt("max_scenario_unlocked", 4).putString("achievements", "{\"TOTAL_SCORE\":7}").commit();

        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(GameVars.immersive_mode_enabled);
        // The main looper is paused in tests, so moving its clock on by two seconds is what runs
        // work posted up to that delay; without it no next activity would be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from next hands MainMenu the exact intent the launcher sent.
        Robolectric.buildActivity(MainMenu.class, next).setup();
        assertFalse(GameVars.vibrate);
        assertEquals(512, GameVars.VIEW_PORT_RESOLUTION);
        assertEquals(4, GameVars.max_scenario_unlocked);
        assertEquals(7, GameVars.achievements.optInt("TOTAL_SCORE"));
        // Holds because the consent update in this document succeeds at once, canRequestAds
        // returns true and MobileAds.initialize calls its listener synchronously.
        assertTrue("consent granted and ads initialised", GameVars.displayAd);
    }
}
