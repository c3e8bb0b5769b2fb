/*
 * Robolectric tests that play the levels with a scripted player. play advances one scene update
 * and one drawn frame per step. On each reload, aimAndFire gathers the scenario's ships, mines,
 * torpedoes and power-ups through look, solves where a torpedo meets each wanted target, checks
 * the path with clear, then aims and fires at the best target. One test chains levels 1 to 9
 * through the finished-screen tap and checks ads and the review request; another plays levels 3 to
 * 10 expecting failure; a third opens an unbuildable level.
 */
package sk.obnevel.vr.game.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scenarios.TestScenario;
import sk.obnevel.vr.game.periscope.scene.GameObject;
import sk.obnevel.vr.game.periscope.scene.Mina;
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

/**
 * Levels 1 to 10 played as a player would: aim where the torpedo meets the target, press launch.
 * Frames are long ones: Scene.update(195) plus a drawn frame (a few ms of real time), so about
 * 200 ms of game time (the renderer's cap) pass per frame and the long levels end in seconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class LevelsTest {
    /**
     * Wanted for a normal win: every non-civilian vessel, enemy torpedoes, and anything that is
     * neither vessel nor torpedo, such as mines and power-up objects; the player's own torpedoes
     * are left out.
     */
    static final Predicate<GameObject> ENEMY = g -> g instanceof Vessel ? ((Vessel) g).type != Vessel.CIVILIAN
            : !(g instanceof Torpedo) || ((Torpedo) g).affiliation == Torpedo.ENEMY;
    static final Predicate<GameObject> CIVILIAN = g -> g instanceof Vessel && ((Vessel) g).type == Vessel.CIVILIAN;

    @Before
    public void freshProcess() {
        // These statics survive between tests in one process, so earlier tests' launch modes and
        // progress are cleared.
        Torpedo.launch_mode_triple = Torpedo.launch_mode_tandem = 0;
        GameVars.max_scenario_unlocked = 1;
        GameVars.achievements = null;
    }

    @Test
    public void campaignWinsEachLevelAndTheTapLeadsOnWithReviewAt3AndAdsFrom4() throws Exception {
        Robolectric.buildActivity(MainMenu.class).setup();
        assertTrue("consent given, ads on", GameVars.displayAd);
        GameActivity ga = Play.start(1);
        for (int level = 1; level <= 9; level++) {
            Scenario s = assertLoaded(ga, level);
            assertTrue("level " + level + " won", play(ga, ENEMY, 40000) == Scenario.SCENARIO_SUCCEEDED);
            assertTrue(Play.until(ga, 15000, () -> ga.isGameFinishedScr));
            int ads = logs("InterstitialAd", "show");
            Play.tap(ga, 0.8f, 0.4f);
            ga.getGameView().getRenderer().onDrawFrame(null);
            // From the tap that starts level 4 on, an interstitial ad is expected; level + 1 is
            // the level being started.
            if (level + 1 >= 4) {
                // the ad covers the game: the activity pauses and resumes when the ad is dismissed
                Play.controller.pause();
                assertTrue(GameVars.gamePaused);
                // Running the queued tasks is expected to show the ad and to resume the game when
                // it is dismissed.
                Play.idle();
                assertEquals(ads + 1, logs("InterstitialAd", "show"));
                assertFalse("dismissal resumed the game", GameVars.gamePaused);
                Play.controller.resume();
            }
            Play.frames(ga, 5);
            // Logs are cleared after each pass, so this counts this pass alone: one review request
            // when leaving level 2 for 3, none otherwise.
            assertEquals(level == 2 ? 1 : 0, logs("PlayCore", "requestInAppReview"));
            assertNotEquals("a new level", s, ga.activeScene.getScenario());
            ShadowLog.clear();
        }
        assertLoaded(ga, 10);
    }

    @Test
    public void failRulesEndTheLevels() throws Exception {
        for (int level = 3; level <= 10; level++) {
            GameActivity ga = Play.start(level);
            // 7: torpedo the cargo ship, 8 and 9: a civilian ship; else mines and torpedoes come
            Predicate<GameObject> target = level >= 7 && level <= 9 ? CIVILIAN : g -> false;
            assertEquals("level " + level, Scenario.SCENARIO_FAILURE, play(ga, target, 30000));
        }
    }

    @Test
    public void aLevelThatCannotBeBuiltFallsBackToTestScenario() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("scenario", "scenario_11").putExtra("scenario_number", 11);
        GameActivity ga = Play.open(i);
        Play.frames(ga, 30);
        assertEquals(TestScenario.class, ga.activeScene.getScenario().getClass());
        assertTrue(ga.isFinishing());
        assertNotEquals("sky_night256.png", 0, ga.activeScene._skyDomeTex[0]);
        // An empty text matches every message, so no TextureHelper log may appear at all.
        assertEquals("its model and textures open", 0, logs("TextureHelper", ""));
    }

    static Scenario assertLoaded(GameActivity ga, int level) {
        Scenario s = ga.activeScene.getScenario();
        assertEquals(GameVars.SCENARIOS.get(level), s.getClass());
        assertNotEquals("sky", 0, ga.activeScene._skyDomeTex[0]);
        assertTrue("music", ((MediaPlayer) ReflectionHelpers.getStaticField(Scenario.class, "mediaPlayer")).isPlaying());
        // Any error log fails the check, except those tagged PlayCore.
        for (ShadowLog.LogItem l : ShadowLog.getLogs())
            assertFalse(l.tag + ": " + l.msg, l.type >= Log.ERROR && !l.tag.equals("PlayCore"));
        return s;
    }

    static int logs(String tag, String text) {
        int n = 0;
        // contains is used, so an empty text counts every log with the tag.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) if (l.tag.equals(tag) && l.msg.contains(text)) n++;
        return n;
    }

    /**
     * Plays until the level ends or wallMillis pass: when reloaded, aims at the point where a torpedo
     * meets the nearest wanted object (enemy torpedoes and mines first) and fires, keeping off
     * civilian ships. Once the submarine has 100 damage it stops and waits for the failure.
     */
    static short play(GameActivity ga, Predicate<GameObject> wanted, long wallMillis) throws Exception {
        Scenario s = ga.activeScene.getScenario();
        Map<GameObject, long[]> shots = new HashMap<>(); // shots on the way, when the last one is due
        // now counts game milliseconds, 200 per step, and is the clock for the shot due times; end
        // bounds real time.
        long end = System.currentTimeMillis() + wallMillis, now = 0;
        while (s.scenarioState == Scenario.SCENARIO_IN_PROGRESS && System.currentTimeMillis() < end) {
            // At 100 damage the player stops firing and stops updating the scene, and only lets
            // queued tasks run until the failure arrives.
            if (s.subm_damage >= 100) {
                Thread.sleep(20);
                Play.idle();
                continue;
            }
            // Fires only once reloaded and only from the seventh step, when now first exceeds 1000
            // at 1200.
            if (Torpedo.timeSinceLaunch >= Torpedo.launchDelay && now > 1000) aimAndFire(ga, s, wanted, shots, now);
            ga.activeScene.update(195);
            ga.getGameView().getRenderer().onDrawFrame(null);
            Thread.sleep(2);
            Play.idle();
            now += 200;
        }
        Thread.sleep(300); // failures the same frame scheduled
        Play.idle();
        return s.scenarioState;
    }

    private static void aimAndFire(GameActivity ga, Scenario s, Predicate<GameObject> wanted, Map<GameObject, long[]> shots, long now) {
        List<GameObject> seen = new ArrayList<>(), obstacles = new ArrayList<>();
        Map<GameObject, float[]> velocity = new HashMap<>();
        look(s, seen, velocity);
        // Civilian ships are obstacles the torpedo's path must miss; when any are present,
        // power-ups (seen objects without velocity) are avoided too.
        for (GameObject g : seen) if (CIVILIAN.test(g)) obstacles.add(g);
        if (!obstacles.isEmpty()) for (GameObject g : seen) if (velocity.get(g) == null) obstacles.add(g); // power-ups
        GameObject best = null;
        double bestScore = Double.MAX_VALUE, bestT = 0, bestAzimut = 0;
        for (GameObject g : seen) {
            float[] v = velocity.get(g);
            // Skips power-ups, unwanted objects and vessels with potapamSa set.
            if (v == null || !wanted.test(g) || (g instanceof Vessel && ((Vessel) g).potapamSa)) continue;
            long[] shot = shots.getOrDefault(g, new long[2]);
            // One shot per started 100 life: life 150 needs (150 + 99) / 100 = 2; a non-vessel
            // needs one.
            int needed = g instanceof Vessel ? (((Vessel) g).life + 99) / 100 : 1;
            // Enough shots are still on their way to this target, so it waits until the last one
            // is due.
            if (shot[1] > now && shot[0] >= needed) continue;
            // |p + v t| = torpedo speed * t
            double px = g.position.x, pz = g.position.z, a = v[0] * v[0] + v[1] * v[1] - 0.0026 * 0.0026;
            double b = 2 * (px * v[0] + pz * v[1]), c = px * px + pz * pz;
            // When a < 0 and c > 0 this root is the positive one; 150 ms are added. A still target
            // at (0, -26) gives 10000 + 150. A negative discriminant makes t NaN, which the check
            // below rejects.
            double t = (-b - Math.sqrt(b * b - 4 * a * c)) / (2 * a) + 150;
            // The aim point at time t; azimut is 0 straight ahead along -z and grows towards +x.
            double x = px + v[0] * t, z = pz + v[1] * t, azimut = Math.atan2(x, -z);
            // Rejects points behind or within 1 unit ahead, beyond ±1.45 rad, or with a blocked
            // path; civilian targets skip the path check, since they are obstacles themselves.
            if (!(t > 0) || z > -1 || Math.abs(azimut) > 1.45 || (!CIVILIAN.test(g) && !clear(obstacles, velocity, azimut)))
                continue;
            // Lower wins: torpedoes before mines, mines before other targets, and within a kind
            // the soonest meeting.
            double score = g instanceof Torpedo ? t - 1e7 : g.model == Mina.getModel() ? t - 1e6 : t;
            if (score < bestScore) {
                bestScore = score;
                best = g;
                bestT = t;
                bestAzimut = azimut;
            }
        }
        if (best == null) return;
        ga.activeScene.setAzimut((float) bestAzimut);
        UserInterface.getInstance().pressLnchButton();
        long[] shot = shots.getOrDefault(best, new long[2]);
        // Counts one more shot if earlier ones are still due, else restarts at one, and sets the
        // due time to the meeting time plus 3000 ms.
        shots.put(best, new long[]{shot[1] > now ? shot[0] + 1 : 1, now + (long) bestT + 3000});
    }

    /** No obstacle within 3 units of the torpedo's way until it leaves the sea. */
    private static boolean clear(List<GameObject> obstacles, Map<GameObject, float[]> velocity, double azimut) {
        for (GameObject o : obstacles)
            for (double t = 0, x = 0, z = 0; z > -80 && Math.abs(x) < 80; t += 100) {
                x = 0.0026 * t * Math.sin(azimut);
                z = -0.0026 * t * Math.cos(azimut);
                float[] v = velocity.getOrDefault(o, new float[2]);
                if (Math.hypot(o.position.x + v[0] * t - x, o.position.z + v[1] * t - z) < 3) return false;
            }
        return true;
    }

    /** What the periscope shows: ships, live mines, torpedoes (with velocities) and power-ups (without). */
    private static void look(Scenario s, List<GameObject> seen, Map<GameObject, float[]> velocity) {
        // Ships and level elements come from the scenario's private lists, read by reflection.
        List<Object> all = new ArrayList<>(ReflectionHelpers.<List<?>>getField(s, "vessels"));
        all.addAll(ReflectionHelpers.<List<?>>getField(s, "elements"));
        // The torpedo list is copied while holding its lock, so code that changes it under that
        // lock cannot do so mid-copy.
        synchronized (s.torpedos) {
            all.addAll(s.torpedos);
        }
        for (Object o : all) {
            // Only active mines are seen; their velocity is the x and z of smer, keyed by
            // mina_obj.
            if (o instanceof Mina && ReflectionHelpers.<Boolean>getField(o, "active")) {
                Vector3D d = ReflectionHelpers.getField(o, "smer");
                velocity.put(((Mina) o).mina_obj, new float[]{d.x, d.z});
                seen.add(((Mina) o).mina_obj);
            } else if (o instanceof PowerUpBox && !((PowerUpBox) o).effect_activated) {
                seen.add(((PowerUpBox) o).object);
            } else if (o instanceof Torpedo && ((Torpedo) o).active) {
                float[] d = ReflectionHelpers.getField(o, "dirVec");
                // Speed times dirVec's first two components, which aimAndFire uses as x and z.
                velocity.put((Torpedo) o, new float[]{((Torpedo) o).velocity * d[0], ((Torpedo) o).velocity * d[1]});
                seen.add((Torpedo) o);
            } else if (!(o instanceof Mina || o instanceof PowerUpBox || o instanceof Torpedo)) {
                // Anything else is a ship, either a Vessel or an element holding one; its velocity
                // comes from speed and heading uholOkoloY as (cos, -sin).
                Vessel v = o instanceof Vessel ? (Vessel) o : vessel(o);
                float speed = ReflectionHelpers.getField(v, "speed");
                velocity.put(v, new float[]{speed * (float) Math.cos(v.uholOkoloY), -speed * (float) Math.sin(v.uholOkoloY)});
                seen.add(v);
            }
        }
    }

    /** The ship of a level's own element class (its one Vessel field). */
    private static Vessel vessel(Object element) {
        // Walks the class and its superclasses for the first field of type Vessel; an element
        // without one fails the test.
        for (Class<?> c = element.getClass(); c != Object.class; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (f.getType() == Vessel.class) return ReflectionHelpers.getField(element, f.getName());
        throw new AssertionError(element);
    }
}
