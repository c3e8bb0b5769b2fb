/*
 * Holds the game's settings and state as static fields read and written by other classes: input
 * mode flags, sensor sensitivities, held-button flags set by key handlers, ad and pause switches,
 * and unlocked-level progress and achievements saved on exit. SCENARIOS maps level numbers 1 to 10
 * to scenario classes in a play order that differs from the class numbering.
 */
package sk.obnevel.vr.game.periscope;

import java.util.Map;

import org.json.JSONObject;

import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scenarios.Scenario1;
import sk.obnevel.vr.game.periscope.scenarios.Scenario10;
import sk.obnevel.vr.game.periscope.scenarios.Scenario2;
import sk.obnevel.vr.game.periscope.scenarios.Scenario3;
import sk.obnevel.vr.game.periscope.scenarios.Scenario4;
import sk.obnevel.vr.game.periscope.scenarios.Scenario5;
import sk.obnevel.vr.game.periscope.scenarios.Scenario6;
import sk.obnevel.vr.game.periscope.scenarios.Scenario7;
import sk.obnevel.vr.game.periscope.scenarios.Scenario8;
import sk.obnevel.vr.game.periscope.scenarios.Scenario9;

public class GameVars {
    // this class contains system constants

    public static int VIEW_PORT_RESOLUTION = 256;
    public static final int GAME_THREAD_DELAY = 1500;

    public static float VR_AZIMUT_SENSITIVITY = 1.f;
    public static float AR_POLARA_SENSITIVITY = .51f;
    public static float AR_AZIMUT_SENSITIVITY = 1.99f;

    public static final String MyPREFERENCES = "periscopeObnevelSetup_pref";

    public static boolean vibrate = true;

    /**
     * Highest unlocked level; GameActivity writes it to preferences only when it is above 1.
     */
    public static int max_scenario_unlocked = 1;
    /**
     * Stays false until the ad SDK is started and gates the ad calls.
     */
    public static boolean displayAd = false;

    public static boolean motion_sen_available = false;
    public static boolean VR_MODE = false;
    public static boolean AR_MODE = false;
    public static boolean TV_MODE = false;

    /** Buttons events */
    public static boolean BUTTON_UP = false, BUTTON_DOWN = false,
            BUTTON_LEFT = false, BUTTON_RIGHT = false, TORPEDO_LAUNCH = false;

    // debug
    public final static boolean DEBUG_MODE = false;
    public final static boolean DEBUG_TOP_VIEW = false;

    public static boolean immersive_mode_enabled = false;
    /**
     * Reset to false when a game activity is destroyed; the back dialog reads it to keep a user
     * pause in place.
     */
    public static boolean gamePaused = false;
    public static JSONObject achievements = null;

    /**
     * Map.of builds an immutable map keyed by play position, e.g. level 3 runs Scenario5 and level
     * 6 runs Scenario4.
     */
    public static final Map<Integer, Class<? extends Scenario>> SCENARIOS = Map.of(
            1, Scenario1.class,
            2, Scenario2.class,
            3, Scenario5.class,
            4, Scenario6.class,
            5, Scenario7.class,
            6, Scenario4.class,
            7, Scenario3.class,
            8, Scenario8.class,
            9, Scenario9.class,
            10, Scenario10.class
    );

    /**
     * Equals 10, since the map has ten entries.
     */
    public static final int MAX_SCENARIO_NUMBER = SCENARIOS.size();

}
