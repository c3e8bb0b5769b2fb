/*
 * Runs a night scenario in which 30 enemy ships arrive along two mirrored roads, each a chain of
 * three waypoints. The last waypoint slows a ship to a third of cruise speed and then stops it.
 * Each update first runs updateShipTargets for the right and left roads. It spawns a ship into
 * slot 0 after a random delay and moves a ship forward one slot when the next waypoint is clear,
 * then runs the base update. Ships lay mines until they reach the last slot, then fire torpedoes.
 * Three power-up boxes are placed at the start. The scenario succeeds once nothing is left to
 * spawn, no ships, mines or enemy torpedoes remain, and submarine damage is below 100.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.opengl.GLES20;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.R;
import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.EnemyShip1;
import sk.obnevel.vr.game.periscope.scene.Mina;
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario10 extends Scenario {
    /**
     * Static, so it can be read without an instance, like hintText and thumbnail.
     */
    static public  String name = "scenario_10";

    /**
     * Cruise speed for both roads. The last waypoint of each road uses a third of it, and a ship's
     * route start uses 0.001, twice this value.
     */
    static final float speed = 0.0005f;

    /**
     * One total shared by both roads, not 30 per road.
     */
    private final int TOTAL_ENEMY_SHIPS = 30;
    /**
     * Millisecond countdown shared by both roads. A spawn happens only once it drops below zero,
     * and each spawn resets it to 0–6000.
     */
    private int delay = 0;

    // Right road waypoints (positive x side)
    private final Route.Target rightRoadTargets[] = {
            new Route.Target(40f, -10f),
            new Route.Target(40f, -30f),
            new Route.Target(10f, -40f),
    };

    // Left road waypoints (negative x side)
    private final Route.Target leftRoadTargets[] = {
            new Route.Target(-40f, -10f),
            new Route.Target(-40f, -30f),
            new Route.Target(-10f, -40f),
    };

    /**
     * Slot i holds the ship heading for waypoint i of that road, or null; a ship moves from slot
     * i-1 to slot i as it advances.
     */
    private final EnemyShip rightRoadShips[] = new EnemyShip[3];
    private final EnemyShip leftRoadShips[] = new EnemyShip[3];

    /**
     * Decremented once per spawn on either road; spawning stops when it reaches zero.
     */
    private int ships_to_generate = TOTAL_ENEMY_SHIPS;

    private ModelData minaModelData;

    public static String[] hintText(Context context) {
        return new String[] {
            context.getString(R.string.hint_scenario10a),
            context.getString(R.string.hint_scenario10b)
        };
    }

    public static Bitmap thumbnail(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario10);
    }

    public Scenario10(GameActivity context) {
        super(context);
    }

    @Override
    public void load() {
        // The base load runs first, before this scenario adds its own models and elements.
        super.load();

        loadMusic("sound/ponorka_theme02.ogg", context);

        EnemyShip.load(context);

        Mina.load(context);
        minaModelData = Mina.getModel();

        // The last waypoint gets a follow-on target with velocity 0. For example, a right-road
        // ship slows toward (10, -40) and then halts at (7.5, -30).
        rightRoadTargets[0].velocity = speed;
        rightRoadTargets[1].velocity = speed;
        rightRoadTargets[2].velocity = speed / 3f; // Slow down
        rightRoadTargets[2].next = new Route.Target(7.5f, -30f);
        rightRoadTargets[2].next.velocity = 0f; // Stop the ship

        leftRoadTargets[0].velocity = speed;
        leftRoadTargets[1].velocity = speed;
        leftRoadTargets[2].velocity = speed / 3f; // Slow down
        leftRoadTargets[2].next = new Route.Target(-7.5f, -30f);
        leftRoadTargets[2].next.velocity = 0f; // Stop the ship

        PowerUpBox.load(context);

        // Three boxes in a row at z -16 (x -1, 0, 1), each marked displayed so renderTransparent
        // counts it.
        PowerUpBox pup = new PowerUpBox(this, new Vector3D(0, 0, -16), PowerUpBox.REPAIR_SUBMARINE);
        pup.displayed = true;
        elements.add(pup);

        pup = new PowerUpBox(this, new Vector3D(-1, 0, -16), PowerUpBox.TRIPLE_TORPEDO);
        pup.displayed = true;
        elements.add(pup);

        pup = new PowerUpBox(this, new Vector3D(1, 0, -16), PowerUpBox.TANDEM_TORPEDO);
        pup.displayed = true;
        elements.add(pup);

        startMusic();

        // The first ship appears after a random wait of 0 to just under 6000 ms.
        delay = (int) (Math.random() * 6000);
    }

    @Override
    public void update(long elapsedMilliSec, float heading, float tiltXZ, UniformGrid grid) {
        if (scenarioState != SCENARIO_IN_PROGRESS)
            return;

        // The right road is handled first each frame; since both roads share delay and
        // ships_to_generate, a right-road spawn resets the delay the left road is waiting on.
        updateShipTargets(rightRoadTargets, rightRoadShips, elapsedMilliSec);
        updateShipTargets(leftRoadTargets, leftRoadShips, elapsedMilliSec);

        super.update(elapsedMilliSec, heading, tiltXZ, grid);

        // ships_to_generate is part of the test, so success cannot come during a lull between
        // spawns. Damage must also be below 100.
        if (pocet_nepriatel_lodi < 1 &&
                ships_to_generate < 1 &&
                pocet_min < 1 &&
                pocet_nepriatel_torped < 1 &&
                subm_damage < 100
        ) {
            finishScenario(SCENARIO_SUCCEEDED);
        }
    }

    @Override
    public void renderSolid(float[] projectionMatrix, float[] viewMatrix) {

        // torpedoModelData comes from the base class and is bound once for all torpedoes.
        torpedoModelData.bindArrayBuffer();
        int torpedoCount = torpedos.size();
        for (int i = 0; i < torpedoCount; i++) {
            Torpedo t = torpedos.get(i);
            t.renderObject(projectionMatrix, viewMatrix);
        }

        // Water under torpedoes and under enemy ships is drawn only when the water model exists,
        // and before the ship models.
        if (_voda_pod_objektom != null) {
            _voda_pod_objektom.bindArrayBuffer();
            for (int i = 0; i < torpedoCount; i++) {
                Torpedo t = torpedos.get(i);
                t.renderWater(projectionMatrix, viewMatrix);
            }
        }

        int elementsCount = elements.size();
        if (_voda_pod_objektom != null) {
            for (int i = 0; i < elementsCount; i++) {
                Element element = elements.get(i);
                if (element instanceof EnemyShip) {
                    element.renderSolid(_voda_pod_objektom, projectionMatrix, viewMatrix);
                }
            }
        }

        // Ships and then mines, each model bound once and drawn for every element of the matching
        // type.
        EnemyShip.bindArrayBuffer();
        for (int i = 0; i < elementsCount; i++) {
            Element element = elements.get(i);
            if (element instanceof EnemyShip) {
                element.renderSolid(EnemyShip.getModelData(), projectionMatrix, viewMatrix);
            }
        }

        minaModelData.bindArrayBuffer();
        for (int i = 0; i < elementsCount; i++) {
            Element element = elements.get(i);
            if (element instanceof Mina) {
                element.renderSolid(minaModelData, projectionMatrix, viewMatrix);
            }
        }
    }

    @Override
    public int renderTransparent(float[] projectionMatrix, float[] viewMatrix) {

        // Unlike Scenario1, this pass always runs and always returns 1.
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

        Square.bindArrayBuffer();

        // Displayed boxes are counted while ships' transparent parts are drawn. The box model is
        // bound only if the count is positive, and then every PowerUpBox is handed its own
        // renderTransparent.
        short powerUpBoxCount = 0;

        int totalElements = elements.size();
        for (int i = 0; i < totalElements; i++) {
            Element element = elements.get(i);

            if (element instanceof PowerUpBox) {
                if (((PowerUpBox) element).displayed) {
                    powerUpBoxCount++;
                }
            } else if (element instanceof EnemyShip) {
                element.renderTransparent(projectionMatrix, viewMatrix);
            }
        }

        int booms_pocet = booms.size();
        // Booms are drawn without a null check, so the list must hold no null entries.
        for (int i = 0; i < booms_pocet; i++) {
            Boom b = booms.get(i);
            b.render(projectionMatrix, viewMatrix);
        }

        if (powerUpBoxCount > 0) {
            PowerUpBox.model.bindArrayBuffer();
            for (int i = 0; i < totalElements; i++) {
                Element e = elements.get(i);
                if (e instanceof PowerUpBox) {
                    ((PowerUpBox) e).renderTransparent(projectionMatrix, viewMatrix);
                }
            }
        }

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        return 1;
    }

    @Override
    public void setOGL() {
        // Sky and night colour are set before the base setOGL runs.
        gameActivity.activeScene.setSkyDome(context, "textures/sky_night512.png");
        gameActivity.activeScene.setDayColor(Scene.NIGHT);

        super.setOGL();

        EnemyShip.setOGL(context);
        PowerUpBox.setOGL(context);

        int totalElements = elements.size();
        // Gives water to ships that already exist; ships spawned later call addWater themselves in
        // updateShipTargets.
        for (int i = 0; i < totalElements; i++) {
            Element element = elements.get(i);
            if (element instanceof EnemyShip) {
                ((EnemyShip)element).addWater();
            }
        }
    }

    @Override
    public void unsetOGL() {
        super.unsetOGL();
        PowerUpBox.unsetOGL();
        EnemyShip.unsetOGL();
    }

    @Override
    public void loadSounds() {
        super.loadSounds();
        Vessel.loadSound(soundPool, context);
        PowerUpBox.loadSound(soundPool, context);
    }

    @Override
    public void unloadSound() {
        super.unloadSound();
        Vessel.unloadSound(soundPool);
        PowerUpBox.unloadSound(soundPool);
    }

    /**
     * A waypoint is free when its own slot is empty or its ship is away from it, and the ship in
     * the previous slot has not reached it. For example, if ships[1] sits within range of target
     * 1, then target 1 is not free.
     */
    private boolean isTargetFree(Route.Target targets[], int targetIndex, EnemyShip ships[]) {
        boolean available = (ships[targetIndex] == null
                || !isTargetOccupied(targets[targetIndex], ships[targetIndex]));

        if (targetIndex > 0 && ships[targetIndex - 1] != null && isTargetOccupied(targets[targetIndex], ships[targetIndex - 1])) {
            available = false;
        }

        return available;
    }

    /**
     * Uses squared distance on x and z, so 15 means a radius of about 3.87. A ship at (37, -10)
     * against a target at (40, -10) gives 9, which counts as occupied.
     */
    private boolean isTargetOccupied(Route.Target target, EnemyShip enemyShip) {
        float dx = target.position[0] - enemyShip.getVessel().position.x;
        float dz = target.position[1] - enemyShip.getVessel().position.z;
        float distance = dx * dx + dz * dz;
        return distance <= 15f;
    }

    private void updateShipTargets(Route.Target targets[], EnemyShip ships[], long elapsedMilliSec) {
        // The delay counts down only while slot 0 is empty and its waypoint is clear, so time
        // spent blocked does not shorten the next wait.
        if (ships_to_generate > 0 && ships[0] == null && isTargetFree(targets, 0, ships)) {
            if (delay < 0) {

                // roadType 1 builds the right route; any other value builds the mirrored left one.
                ships[0] = new EnemyShip(soundPool, this, (targets == rightRoadTargets) ? 1 : 2);
                elements.add(ships[0]);
                // New ships start by laying mines; reaching slot 2 switches them to torpedoes.
                ships[0].miny = true;
                ships[0].addWater();

                ships_to_generate--;

                delay = (int) (Math.random() * 6000);
            } else {
                delay -= elapsedMilliSec;
            }
        }

        // A ship moves from slot i-1 into slot i only when slot i is empty, waypoint i is clear,
        // and waypoint i-1 is occupied, which means the ship has arrived at its current waypoint.
        for (int i = 1; i < targets.length; i++) {
            if (ships[i] == null && isTargetFree(targets, i, ships) && !isTargetFree(targets, i - 1, ships)) {

                ships[i] = ships[i - 1];
                ships[i - 1] = null;

                ships[i].setTarget(targets[i]);

                if (i == 2) {
                    ships[i].miny = false;
                }
            }
        }

        // Sunk ships are cleared from their slots afterwards, so the slot and its waypoint become
        // free on a later frame.
        for (int i = 0; i < targets.length; i++) {
            if (ships[i] != null && ships[i].isDestroyed()) {
                ships[i] = null;
            }
        }
    }

    /**
     * Extends EnemyShip1 with a launch timer and a mines-or-torpedoes switch. It builds its own
     * road-specific route and shares the scenario's water model.
     */
    private static class EnemyShip extends EnemyShip1 {

        /**
         * The first launch comes 3000 to 8000 ms after spawn.
         */
        private int time_to_launch = 3000;
        public boolean miny;

        private EnemyShip(SoundPool soundPool, Scenario owner, int roadType) {
            super(soundPool, owner, createRoute(roadType), Scenario._voda_pod_objektom);
            time_to_launch += (int) (Math.random() * 5000);
        }

        public void update(long elapsedMilliSec, float heading, float tiltXZ, UniformGrid grid) {
            super.update(elapsedMilliSec, heading, tiltXZ, grid);

            // Until the timer runs out the ship only moves; the timer may go below zero before
            // launching.
            if (time_to_launch > 0) {
                time_to_launch -= elapsedMilliSec;
                return;
            }

            // Fire only when close to the current target
            float dx = getVessel().goToTarget.position[0] - getVessel().position.x;
            float dz = getVessel().goToTarget.position[1] - getVessel().position.z;
            float distance = dx * dx + dz * dz;
            // The ship fires only within about 5.48 of its current target, but the timer is reset
            // below whether or not it fired.
            if (distance <= 30f) {
                if (miny) {
                    // The mine is added directly to the owner's elements, so it is updated and
                    // drawn with the other elements.
                    Mina mina = launchMine(new Vector3D(0, 0, 0), (float) (Math.random() * 0.6) + 2f);
                    owner.elements.add(mina);
                } else {
                    launchTorpedo();
                }
            }

            // The next launch comes 30000 to 70000 ms later for mines. For torpedoes it is
            // quartered to 7500 to 17500 ms.
            time_to_launch = (int) (30000 + Math.random() * 40000);
            if (!miny) {
                time_to_launch /= 4;
            }
        }

        /**
         * Type 1 starts from Route(30, 6) and heads for the right road's first waypoint (40, -10).
         * Any other type mirrors x to the left road. The start segment runs at 0.001 and the next
         * at cruise speed.
         */
        private static Route createRoute(int type) {
            if (type == 1) {
                Route r = new Route(30, 6);
                r.start.velocity = 0.001f;

                r.start.next = new Route.Target(40f, -10f);
                r.start.next.velocity = speed;
                return r;
            } else {
                Route r = new Route(-30, 6);
                r.start.velocity = 0.001f;

                r.start.next = new Route.Target(-40f, -10f);
                r.start.next.velocity = speed;
                return r;
            }
        }

        private void setTarget(Route.Target target) {
            getVessel().setTarget(target);
        }

        /**
         * Mine resources are set up together with the ship's, because ships launch mines.
         */
        public static void setOGL(Context context) {
            EnemyShip1.setOGL(context);
            Mina.setOGL(context);
        }

        public static void unsetOGL() {
            EnemyShip1.unsetOGL();
            Mina.unsetOGL();
        }
    }
}
