/*
 * Drives the options menu, mission select and main menu through button clicks, on a fixed
 * landscape xhdpi screen with native drawing so bitmaps can be compared pixel for pixel. Tests set
 * GameVars static fields before building an activity and read them back afterwards, so that shared
 * state is both input and result. Button labels are checked against bitmaps drawn with
 * MissionSelectMenu's bitmap font. Sensors registered on the shadow SensorManager decide, when
 * MainMenu starts, whether motion control is offered.
 */
package sk.obnevel.vr.game.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import sk.obnevel.vr.game.periscope.overlays.GameScreenOverlay;

/** Options, mission select and the main menu's store link, driven through their buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class MenusTest {
    /**
     * Robolectric's application for the running test; sensors and preferences are set on it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sensors added here stay registered for the rest of the test, so later starts of MainMenu see
     * all of them together.
     */
    private void addSensor(int type) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
    }

    /** The button shows exactly the given string drawn with the bitmap font. */
    private void assertLabel(int string, View button) {
        // The font must be loaded before createTextBitmap and unloaded after it; the 0.8 scale has
        // to match the one the buttons are drawn with, or sameAs fails even for the right text.
        MissionSelectMenu.loadFontBmp(app);
        Bitmap expected = MissionSelectMenu.createTextBitmap(new String[]{app.getString(string)}, 0.8f);
        MissionSelectMenu.unloadFontBmp();
        // sameAs compares size, config and every pixel; the failure message is the expected
        // string.
        assertTrue(app.getString(string), image(button).sameAs(expected));
    }

    @Test
    public void optionsFlipSettingsWhichMainMenuLoadsOnNextStart() {
        // Starting values are chosen so each click below flips exactly one of them: 1024 to 512,
        // vibrate on to off, AR off to on; motion_sen_available keeps the motion button shown.
        GameVars.VIEW_PORT_RESOLUTION = 1024;
        GameVars.vibrate = true;
        GameVars.AR_MODE = false;
        GameVars.motion_sen_available = true;
        ActivityController<OptionsMenu> options = Robolectric.buildActivity(OptionsMenu.class).setup();
        Activity a = options.get();
        assertLabel(R.string.options02, a.findViewById(R.id.graphicsButton));
        assertLabel(R.string.options04, a.findViewById(R.id.rumbleButton));
        assertLabel(R.string.options07, a.findViewById(R.id.motionButton));
        // Each click toggles its setting and redraws its own label, which the second round of
        // label checks confirms.
        a.findViewById(R.id.graphicsButton).performClick();
        a.findViewById(R.id.rumbleButton).performClick();
        a.findViewById(R.id.motionButton).performClick();
        assertEquals(512, GameVars.VIEW_PORT_RESOLUTION);
        assertFalse(GameVars.vibrate);
        assertTrue(GameVars.AR_MODE);
        assertLabel(R.string.options03, a.findViewById(R.id.graphicsButton));
        assertLabel(R.string.options05, a.findViewById(R.id.rumbleButton));
        assertLabel(R.string.options06, a.findViewById(R.id.motionButton));
        a.findViewById(R.id.backButton).performClick();
        assertTrue(a.isFinishing());
        options.pause().stop().destroy();

        // The statics are set back to the opposite values, so the asserts after MainMenu starts
        // can only pass if the choices made in the options menu were stored where MainMenu loads
        // them.
        GameVars.VIEW_PORT_RESOLUTION = 1024;
        GameVars.vibrate = true;
        GameVars.AR_MODE = false;
        // motion_sen_available is cleared so MainMenu has to work it out again from the registered
        // sensors, here a gyroscope only.
        GameVars.motion_sen_available = false;
        addSensor(Sensor.TYPE_GYROSCOPE);
        Robolectric.buildActivity(MainMenu.class).setup();
        assertEquals(512, GameVars.VIEW_PORT_RESOLUTION);
        assertFalse(GameVars.vibrate);
        assertTrue("a gyroscope alone allows motion control", GameVars.AR_MODE);
    }

    @Test
    public void motionButtonNeedsAccelerometerWithMagnetometer() {
        // With only an accelerometer registered, motion control is not available and the options
        // menu hides its button.
        GameVars.motion_sen_available = false;
        addSensor(Sensor.TYPE_ACCELEROMETER);
        Robolectric.buildActivity(MainMenu.class).setup();
        Activity a = Robolectric.buildActivity(OptionsMenu.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.motionButton).getVisibility());
        // The magnetometer is added to the accelerometer already registered; MainMenu is started
        // again to recheck the sensors and a new OptionsMenu is built to read the result.
        addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Robolectric.buildActivity(MainMenu.class).setup();
        a = Robolectric.buildActivity(OptionsMenu.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.motionButton).getVisibility());
    }

    /**
     * Assumes an ImageView holding a BitmapDrawable; any other view throws ClassCastException.
     */
    private static Bitmap image(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    /**
     * Depth first, the root itself included; returns the first match or null. The loop condition
     * ends at once for a view that is not a ViewGroup.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean hasMedal(View button) {
        Bitmap b = image(button);
        // Samples the medal spot at 7/80 of the width and half the height; on a 160 by 80 image
        // that is pixel (14, 40).
        int c = b.getPixel(b.getWidth() * 7 / 80, b.getHeight() / 2);
        // The packed ARGB value must have strong red and green with lower blue, a yellowish
        // colour; any other colour there means no medal.
        return (c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) > 150 && (c & 0xff) < 160;
    }

    @Test
    public void missionSelectLocksMedalsScoreAndStartsUnlockedLevels() throws Exception {
        // Three levels unlocked and medal values 1, 2 and 3 for the first three levels; displayAd
        // makes the menu add a banner.
        GameVars.displayAd = true;
        GameVars.max_scenario_unlocked = 3;
        GameVars.achievements = new JSONObject("{\"TOTAL_SCORE\":12345,\"medals\":[1,2,3]}");
        ActivityController<MissionSelectMenu> c = Robolectric.buildActivity(MissionSelectMenu.class).setup();
        MissionSelectMenu a = c.get();
        // Runs work the menu posted, such as scrolling to the level, before positions are read.
        ShadowLooper.idleMainLooper();
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.table)).getChildAt(0);
        assertEquals(10, row.getChildCount());
        // The expected scroll is the third child's left edge within the scrolled content, because
        // levels are counted from 1 and level 3 sits at index 2.
        assertEquals("scrolled to level 3", row.getLeft() + row.getChildAt(2).getLeft(), a.findViewById(R.id.scrollView).getScrollX());
        assertTrue(hasMedal(row.getChildAt(0)));
        // Level 2 has medal value 2, whose bit 0 is clear, so it shows no medal while values 1 and
        // 3 do.
        assertFalse("bit 0 only", hasMedal(row.getChildAt(1)));
        assertTrue(hasMedal(row.getChildAt(2)));
        assertNotNull("banner", find(a.getWindow().getDecorView(), AdView.class));
        GameScreenOverlay.TotalScoreView score = (GameScreenOverlay.TotalScoreView) find(a.findViewById(R.id.r_layout), GameScreenOverlay.TotalScoreView.class);
        // A copy keeps the pixels shown before redrawing, since redrawCanvas may draw into the
        // same bitmap; equality then proves the view was already showing 12345.
        Bitmap shown = image(score).copy(image(score).getConfig(), false);
        score.redrawCanvas(12345);
        ShadowLooper.idleMainLooper();
        assertTrue("total score", image(score).sameAs(shown));

        // Level 4 is beyond max_scenario_unlocked, so its click must start nothing.
        row.getChildAt(3).performClick();
        assertNull("level 4 is locked", shadowOf(a).getNextStartedActivity());
        row.getChildAt(2).performClick();
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // Level 3 maps to scenario name scenario_03 and number 3, counted from 1.
        assertEquals("scenario_03", game.getStringExtra("scenario"));
        assertEquals(3, game.getIntExtra("scenario_number", 0));

        c.pause();
        // Set while paused so onResume reads it; level 2 means child index 1 below.
        MissionSelectMenu.lastScenarioVisited = 2;
        c.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("scrolled to the level played", row.getLeft() + row.getChildAt(1).getLeft(), a.findViewById(R.id.scrollView).getScrollX());

        a.findViewById(R.id.backButton2).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // ShadowLog keeps every Log call; by the time the menu is destroyed the first
        // LeaderboardsClient entry must be the total score sent to the leaderboard.
        assertEquals("submitScore " + a.getString(R.string.leaderboard_id) + " 12345", ShadowLog.getLogsForTag("LeaderboardsClient").get(0).msg);
    }

    @Test
    public void missionSelectOpensWithUnreadableStoredAchievementsAndLevelsWithoutHints() throws Exception {
        // A lone brace cannot be parsed as JSON; with achievements null the menu has to read this
        // stored value and still build all ten levels.
        app.getSharedPreferences(GameVars.MyPREFERENCES, 0).edit().putString("achievements", "{").commit();
        GameVars.achievements = null;
        MissionSelectMenu a = Robolectric.buildActivity(MissionSelectMenu.class).setup().get();
        assertEquals(10, ((ViewGroup) ((ViewGroup) a.findViewById(R.id.table)).getChildAt(0)).getChildCount());

        // the two empty lines a level class without hintText gets
        MissionSelectMenu.loadFontBmp(app);
        // Two empty lines must still give a bitmap rather than failing on zero-width text.
        assertNotNull(MissionSelectMenu.createTextBitmap(new String[] {"", ""}, 0.6f));
        MissionSelectMenu.unloadFontBmp();
    }

    @Test
    public void moreGamesOpensDeveloperPageInStoreElseAnyHandler() {
        Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.obnevelButton).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // By default Robolectric records a started intent without resolving it, so this first
        // click succeeds with the package set to the store app.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
        assertEquals("com.android.vending", store.getPackage());

        // From here startActivity throws when nothing resolves the intent, so the store-only
        // intent now fails and the menu has to fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Registers a handler for the same intent without a package, which is the only form that
        // now resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(store).setPackage(null), browser);
        menu.findViewById(R.id.obnevelButton).performClick();
        Intent any = shadowOf(menu).getNextStartedActivity();
        assertEquals(store.getData(), any.getData());
        // The fallback keeps the same page but lets any handler open it.
        assertNull(any.getPackage());
    }
}
