/*
 * Plays level 1 under Robolectric in a landscape 780x360 dp screen through GameActivity, using
 * Play to open the activity, step frames, tap and wait on conditions. Tests feed in key events,
 * touches and taps and then check state. They read scenario state from activeScene.getScenario()
 * and read private overlay views and static fields by reflection through field, shown and music.
 * Progress kept in static GameVars fields would carry over from one test to the next, so it is
 * reset before each test.
 */
package sk.obnevel.vr.game.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scenarios.Scenario1;
import sk.obnevel.vr.game.periscope.scenarios.Scenario2;
import sk.obnevel.vr.game.periscope.scene.GameObject;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

/** Level 1 played through GameActivity as a player would (GUIDE section 2 for the GL thread's part). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class GameActivityTest {
    /** Centre of the HUD's launch button (UserInterface: x 0.65..0.9, y 0.75..1 screen heights). */
    private static final float FIRE_X = 0.775f, FIRE_Y = 0.875f;

    /**
     * Level 1 starts as the only unlocked one. Null achievements make each test start with no
     * stored score or medals, which the last step of the finishing test also relies on.
     */
    @Before
    public void freshProgress() {
        GameVars.max_scenario_unlocked = 1;
        GameVars.achievements = null;
    }

    @Test
    public void missionSelectStartsLevel1WhichLoadsAfterTheCountdown() throws Exception {
        // The first cell of the first table row is the level 1 entry. The intent it starts is
        // handed to Play.open.
        MissionSelectMenu menu = Robolectric.buildActivity(MissionSelectMenu.class).setup().get();
        ((TableRow) ((TableLayout) menu.findViewById(R.id.table)).getChildAt(0)).getChildAt(0).performClick();
        GameActivity ga = Play.open(shadowOf(menu).getNextStartedActivity());

        // Three frames in, the countdown is still showing: the load text is visible, there is no
        // pause button yet and no music. Two more frames load Scenario1 and swap the two views.
        Play.frames(ga, 3);
        assertEquals(View.VISIBLE, shown(ga, "loadTextView"));
        assertEquals(View.INVISIBLE, shown(ga, "pauseButton"));
        assertNull("nothing loaded yet", music());

        Play.frames(ga, 2);
        assertEquals(Scenario1.class, ga.activeScene.getScenario().getClass());
        assertEquals(View.GONE, shown(ga, "loadTextView"));
        assertEquals(View.VISIBLE, shown(ga, "pauseButton"));
        // The first torpedoBtn entry holding a nonzero texture name shows that the HUD uploaded
        // its textures.
        Object fireButton = ((Object[]) field(UserInterface.getInstance(), "torpedoBtn"))[0];
        assertNotEquals("HUD set up with its textures", 0, ((int[]) field(fireButton, "texture"))[0]);
        assertTrue(music().isPlaying());
    }

    @Test
    public void dragAndDpadTurnThePeriscopeWithinItsClamps() throws Exception {
        GameActivity ga = Play.start(1);
        Scene scene = ga.activeScene;
        // Holding right for 30 frames turns azimut positive, and holding up for 10 frames turns
        // polara negative. The check with a delta of 0 after 10 idle frames shows that nothing
        // turns once the keys are released.
        hold(ga, KeyEvent.KEYCODE_DPAD_RIGHT, 30);
        hold(ga, KeyEvent.KEYCODE_DPAD_UP, 10);
        float azimut = scene.azimut, polara = scene.polara;
        assertTrue(azimut > 0.03f && polara < -0.01f);
        Play.frames(ga, 10);
        assertEquals("keys released", azimut, scene.azimut, 0f);

        // Each swipe moves 13 steps of -90, +40 px, ending 1170 px left of and 520 px below where
        // it began. Four swipes saturate both angles, so they must equal the clamps 1.5 and -0.09
        // exactly. The opposite drag then has to pull them back inside the limits checked below.
        for (int swipe = 0; swipe < 4; swipe++) drag(ga, 1300, 100, -90, 40, 13);
        assertEquals(1.5f, scene.azimut, 0f);
        assertEquals(-0.09f, scene.polara, 0f);
        drag(ga, 100, 650, 90, -40, 13);
        assertTrue(scene.azimut < 1.4f && scene.polara > -0.05f && scene.polara <= 0.045f);
    }

    @Test
    public void fireButtonAndKeysLaunchOncePerPressButNotWhileReloading() throws Exception {
        GameActivity ga = Play.start(1);
        Scenario s = ga.activeScene.getScenario();
        // A key pressed in touch mode makes the window leave it and focus its default view: the
        // back button must not take ENTER and SPACE from the game.
        ga.getWindow().getDecorView().restoreDefaultFocus();

        // The first tap fires. The second tap and ENTER come before the reload delay has passed,
        // so the count stays at 1.
        Play.tap(ga, FIRE_X, FIRE_Y);
        Play.frames(ga, 1);
        assertEquals(1, s.launched_torp);
        Play.tap(ga, FIRE_X, FIRE_Y);
        key(ga, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0);
        key(ga, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
        Play.frames(ga, 1);
        assertEquals("reloading", 1, s.launched_torp);

        reload(ga);
        key(ga, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0);
        Play.frames(ga, 1);
        assertEquals(2, s.launched_torp);
        reload(ga);
        // A repeat count of 1 marks an auto-repeat press, which must not fire. Only the following
        // fresh SPACE press fires.
        key(ga, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1);
        Play.frames(ga, 1);
        assertEquals("a held key fires once", 2, s.launched_torp);
        key(ga, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
        key(ga, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0);
        key(ga, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE, 0);
        Play.frames(ga, 1);
        assertEquals(3, s.launched_torp);
        reload(ga);
        key(ga, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0);
        Play.frames(ga, 1);
        assertEquals(4, s.launched_torp);
        // None of the fire keys may open the quit dialog, which would set gamePaused.
        assertFalse("no quit dialog", GameVars.gamePaused);
    }

    @Test
    public void torpedoSinksTheShipAndTheFinishedScreenLeadsToLevel2() throws Exception {
        // The stored total of 7 plus this level's 10 points gives the 17 checked after saving.
        GameVars.achievements = new JSONObject("{\"TOTAL_SCORE\":7}");
        GameActivity ga = Play.start(1);
        Scenario s = ga.activeScene.getScenario();
        Play.tap(ga, FIRE_X, FIRE_Y); // the ship lies straight ahead (Route01: x 0, z -19)
        assertTrue("hit", Play.until(ga, 20000, () -> s.hit_no == 1));
        assertEquals(10, s.level_score);
        assertTrue("sunk", Play.until(ga, 40000, () -> s.scenarioState == Scenario.SCENARIO_SUCCEEDED));
        Play.idle();
        assertEquals(View.VISIBLE, shown(ga, "imageTextViewSuc"));
        assertEquals(View.VISIBLE, shown(ga, "totalScoreView"));
        // The tap prompt appears only once the score count-up is done, so the test waits for it.
        assertTrue("tap prompt after the count-up", Play.until(ga, 5000, () -> shown(ga, "tapText") == View.VISIBLE));
        assertTrue(ga.isGameFinishedScr);
        assertEquals("every torpedo hit", View.VISIBLE, shown(ga, "medailaTorpedo"));
        // Progress is raised in memory before the tap. The tap then writes it to the preferences
        // checked below.
        assertEquals(2, GameVars.max_scenario_unlocked);

        Play.tap(ga, 0.5f, 0.5f);
        SharedPreferences prefs = ga.getSharedPreferences(GameVars.MyPREFERENCES, 0);
        assertEquals(2, prefs.getInt("max_scenario_unlocked", 0));
        JSONObject saved = new JSONObject(prefs.getString("achievements", "{}"));
        assertEquals(17, saved.getInt("TOTAL_SCORE"));
        assertEquals(1, saved.getJSONArray("medals").getInt(0));
        // Five frames after the tap load level 2 in the same activity.
        Play.frames(ga, 5);
        assertEquals(2, ga.scenario_number);
        assertEquals(Scenario2.class, ga.activeScene.getScenario().getClass());
        assertEquals(View.INVISIBLE, shown(ga, "imageTextViewSuc"));
        assertEquals(View.VISIBLE, shown(ga, "pauseButton"));
    }

    @Test
    public void damageOf100FailsTheMissionAndATapLeavesToTheMenu() throws Exception {
        GameActivity ga = Play.start(1);
        Scenario s = ga.activeScene.getScenario();
        s.makeDamage(50); // two enemy torpedo hits, as Torpedo.runCollisionTest makes them
        // The frames between the two 50-point hits make them separate events. Together they reach
        // 100 damage, which fails the mission.
        Play.frames(ga, 5);
        s.makeDamage(50);
        assertTrue(Play.until(ga, 5000, () -> s.scenarioState == Scenario.SCENARIO_FAILURE));
        Play.idle();
        assertEquals(View.VISIBLE, shown(ga, "imageTextViewFal"));
        ImageView failed = (ImageView) field(ga.gameScreenTextOverlay, "imageTextViewFal");
        assertEquals("laid out at its text's width", failed.getDrawable().getIntrinsicWidth(), failed.getWidth());
        // A tap before isGameFinishedScr is set is ignored. Only a tap after it leaves the level.
        Play.tap(ga, 0.5f, 0.5f);
        assertFalse("not dismissed at once", ga.isFinishing());

        assertTrue(Play.until(ga, 5000, () -> ga.isGameFinishedScr));
        Play.tap(ga, 0.5f, 0.5f);
        assertTrue(ga.isFinishing());
        // Taking the activity down to destroy makes Robolectric record the MainMenu start that
        // checkNextStartedActivity reads.
        Play.controller.pause().stop().destroy();
        assertEquals(MainMenu.class.getName(), shadowOf(ga).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseButtonAndOnPauseFreezeTheGameUntilTheButtonIsTappedAgain() throws Exception {
        GameActivity ga = Play.start(1);
        View pause = (View) field(ga.gameScreenTextOverlay, "pauseButton");
        Play.tap(ga, FIRE_X, FIRE_Y);
        Play.frames(ga, 2);
        Torpedo torpedo = ga.activeScene.getScenario().torpedos.get(0);

        // The button toggles the pause on and off. Pausing the activity also freezes the game, but
        // resuming it does not unfreeze it; only a later tap on the button does.
        Play.tap(ga, pause);
        assertFrozen(ga, torpedo);
        Play.tap(ga, pause);
        assertRunning(ga, torpedo);

        Play.controller.pause();
        assertFrozen(ga, torpedo);
        Play.controller.resume();
        assertFrozen(ga, torpedo);
        Play.tap(ga, pause);
        assertRunning(ga, torpedo);
    }

    @Test
    public void backAsksToQuitNoResumesAndYesLeaves() throws Exception {
        GameActivity ga = Play.start(1);
        key(ga, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        key(ga, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        // Back pauses the game and stops the music. In this dialog the positive button keeps
        // playing and the negative one leaves.
        assertTrue(quit.isShowing() && GameVars.gamePaused && !music().isPlaying());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No"
        Play.idle();
        assertTrue(!GameVars.gamePaused && music().isPlaying() && !ga.isFinishing());

        // The second quit goes through onBackPressed directly rather than through key events.
        ga.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        Play.idle();
        assertTrue(ga.isFinishing());
    }

    /** Scenario.finishScenario: medal only when every torpedo hit, unlock only at the frontier, saved on leaving. */
    @Test
    public void finishingAwardsTheMedalForAllHitsAndUnlocksOnlyAtTheFrontier() throws Exception {
        GameVars.achievements = new JSONObject("{\"TOTAL_SCORE\":7}");
        // Two torpedoes launched with one hit earns no medal (0). The total becomes 7 + 10 = 17,
        // and level 1 was the frontier, so the unlock moves from 1 to 2.
        GameActivity ga = finish(1, 2, 1, 10);
        assertEquals(View.INVISIBLE, shown(ga, "medailaTorpedo"));
        assertEquals(0, GameVars.achievements.getJSONArray("medals").getInt(0));
        assertEquals(17, GameVars.achievements.getInt("TOTAL_SCORE"));
        assertEquals(2, GameVars.max_scenario_unlocked);

        GameVars.max_scenario_unlocked = 5; // level 1 played again with levels up to 5 open
        // One torpedo launched with one hit earns the medal. Replaying a level below the frontier
        // leaves the unlock at 5.
        ga = finish(1, 1, 1, 0);
        assertEquals(View.VISIBLE, shown(ga, "medailaTorpedo"));
        assertEquals(1, GameVars.achievements.getJSONArray("medals").getInt(0));
        assertEquals(5, GameVars.max_scenario_unlocked);
        // Destroying the activity is what writes progress. Afterwards the preferences must hold
        // exactly the in-memory JSON.
        Play.controller.pause().stop().destroy();
        SharedPreferences prefs = ga.getSharedPreferences(GameVars.MyPREFERENCES, 0);
        assertEquals(5, prefs.getInt("max_scenario_unlocked", 0));
        assertEquals(GameVars.achievements.toString(), prefs.getString("achievements", null));

        prefs.edit().putString("achievements", "{").commit(); // stored, but unreadable
        GameVars.achievements = null;
        // With the stored text unreadable and nothing in memory, finishing must still record the
        // medal.
        finish(1, 1, 1, 0);
        assertEquals(1, GameVars.achievements.getJSONArray("medals").getInt(0));
    }

    /** GameActivity.playSound3D: the near ear at once, the far ear a little later, whatever the heading. */
    @Test
    public void aSoundBehindTheListenerReachesBothEarsNearFirst() throws Exception {
        SoundPool pool = new SoundPool.Builder().build();
        int id = pool.load("/sound.ogg", 1);
        // behind on the left (atan2 -3.04) with the periscope turned 1 rad right: 2.24 rad to the right
        GameActivity.playSound3D(new Vector3D(-0.1f, 0f, 1f), 1f, id, pool);
        // The far-ear playback follows later, so the sleep gives the pool time to receive both
        // plays before they are counted.
        Thread.sleep(300);
        List<ShadowSoundPool.Playback> plays = shadowOf(pool).getPathPlaybacks("/sound.ogg");
        assertEquals(2, plays.size());
        assertTrue("right ear first", plays.get(0).leftVolume == 0 && plays.get(0).rightVolume > 0);
        assertTrue("then the left", plays.get(1).leftVolume > 0 && plays.get(1).rightVolume == 0);
    }

    /** BoundingBox.otoceneOkoloZ, Vessel's test of a sinking hull: a small tilt either way counts alike. */
    @Test
    public void aHullJustUnderWaterIsUnderWhicheverWayItTiltsALittle() {
        // The hull is loaded from its model asset and wrapped in an anonymous GameObject. Setting
        // position.y to -max_Y - 0.005 puts the hull's top 0.005 below the water line.
        ModelData hull = new ModelData("models/cargoship1geom.data", RuntimeEnvironment.getApplication());
        GameObject ship = new GameObject(hull) {};
        ship.position.y = -hull.max_Y - 0.005f;
        for (float tilt : new float[] {0.005f, -0.005f}) {
            // The box is updated before each check, so every tilt is tested against the box for
            // the current position.
            ship._box.update(0);
            assertTrue("tilt " + tilt, ship._box.otoceneOkoloZ(tilt));
        }
    }

    /**
     * Skips the play-through: it writes the launch and hit counts straight into the short fields,
     * adds the score, and ends the level as succeeded. It returns once the tap prompt shows the
     * finished screen. Example: finish(1, 2, 1, 10) means level 1, two launched, one hit, 10
     * points.
     */
    private static GameActivity finish(int level, int launched, int hits, int score) throws Exception {
        GameActivity ga = Play.start(level);
        Scenario s = ga.activeScene.getScenario();
        s.launched_torp = (short) launched;
        s.hit_no = (short) hits;
        s.addScore(score);
        s.finishScenario(Scenario.SCENARIO_SUCCEEDED);
        assertTrue(Play.until(ga, 5000, () -> shown(ga, "tapText") == View.VISIBLE));
        return ga;
    }

    private static void reload(GameActivity ga) throws Exception {
        // The launcher is ready again once timeSinceLaunch reaches launchDelay. The test waits for
        // that instead of counting frames.
        assertTrue(Play.until(ga, 10000, () -> Torpedo.timeSinceLaunch >= Torpedo.launchDelay));
    }

    private static void assertFrozen(GameActivity ga, Torpedo torpedo) throws Exception {
        // Idling first lets the pause posted to the UI take effect before the torpedo's z is
        // sampled.
        Play.idle();
        float z = torpedo.position.z;
        Play.frames(ga, 10);
        assertEquals(z, torpedo.position.z, 0f);
        assertEquals(View.VISIBLE, shown(ga, "pauseText"));
    }

    private static void assertRunning(GameActivity ga, Torpedo torpedo) throws Exception {
        float z = torpedo.position.z;
        Play.frames(ga, 10);
        // A running torpedo moves towards negative z, so its z must drop within 10 frames.
        assertTrue(torpedo.position.z < z);
        assertEquals(View.GONE, shown(ga, "pauseText"));
    }

    /**
     * Each MOVE is followed by one frame so that the game reads every intermediate position.
     * Example: drag(ga, 1300, 100, -90, 40, 13) goes up at (130, 620).
     */
    private static void drag(GameActivity ga, float x, float y, float dx, float dy, int steps) throws Exception {
        Play.touch(ga, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            Play.touch(ga, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
            Play.frames(ga, 1);
        }
        Play.touch(ga, MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy);
    }

    private static void hold(GameActivity ga, int keyCode, int frames) throws Exception {
        key(ga, KeyEvent.ACTION_DOWN, keyCode, 0);
        Play.frames(ga, frames);
        key(ga, KeyEvent.ACTION_UP, keyCode, 0);
    }

    private static void key(GameActivity ga, int action, int keyCode, int repeat) {
        // Both times are 0, and repeat sets the event's repeat count. The idle runs whatever the
        // key handling posted.
        ga.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
        Play.idle();
    }

    private static MediaPlayer music() throws Exception {
        // Reads the private static mediaPlayer of Scenario, which is null until a scenario has
        // loaded its music.
        Field f = Scenario.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }

    private static int shown(GameActivity ga, String overlayView) {
        return ((View) field(ga.gameScreenTextOverlay, overlayView)).getVisibility();
    }

    /**
     * Walks up the class chain, so private fields declared in a superclass are found too. It
     * throws IllegalArgumentException when no class declares the name.
     */
    private static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
