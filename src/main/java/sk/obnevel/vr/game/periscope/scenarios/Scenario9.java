/*
 * Runs a level with four enemy warships and three cargo ships, each shuttling along its own lane
 * behind the player, plus two power-up boxes. load builds every object and adds it to the shared
 * elements list, and setOGL then prepares the GL data and attaches water to each ship, so setOGL
 * needs load to have run first. Each frame, update lets the base class move things and then
 * decides the outcome from the base-class ship counters. renderSolid and renderTransparent draw
 * the elements in groups by model, so each vertex buffer is bound once per group rather than once
 * per object.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.opengl.GLES20;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.R;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.scene.CargoShip;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.EnemyShip1;
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario9 extends Scenario{
    public static String name = "scenario_09";

    /**
     * Base speed for both ship types: each enemy leg runs at 0.8 to 1.2 times this value (0.00096
     * to 0.00144), and each civilian leg at 0.5 to 1.0 times (0.0006 to 0.0012).
     */
    static final float speed=0.0012f;

    /**
     * Static so that the level menu can read the two hint strings from a Context alone, before any
     * scenario object exists.
     */
    public static String[] hintText(Context c){
        return new String[]{c.getString(R.string.hint_scenario9a), c.getString(R.string.hint_scenario9b)};
    }

    public static Bitmap thumbnail(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario09);
    }

    public Scenario9(GameActivity parent) {
        super(parent);
    }

    public void load(){
        super.load();
        loadMusic("sound/ponorka_theme02.ogg", context);

        // The static model data for each type is loaded before any instance is built, because the
        // constructors below take shared type data.
        EnemyShip.load(context);
        PowerUpBox.load(context);
        CivilianShip.load(context);


        // The number passed in chooses the lane and direction in createRoute; enemy lanes 1-4 and
        // civilian lanes 2-4 must keep the counts checked in update.
        EnemyShip loď1 = new EnemyShip(soundPool,this,1);
        elements.add(loď1);

        EnemyShip loď2 = new EnemyShip(soundPool,this,2);
        elements.add(loď2);

        EnemyShip loď3 = new EnemyShip(soundPool,this,3);
        elements.add(loď3);

        EnemyShip loď4 = new EnemyShip(soundPool,this,4);
        elements.add(loď4);

        CivilianShip nákladná1 = new CivilianShip(soundPool,this,2);
        elements.add(nákladná1);

        CivilianShip nákladná2 = new CivilianShip(soundPool,this,3);
        elements.add(nákladná2);

        CivilianShip nákladná3 = new CivilianShip(soundPool,this,4);
        elements.add(nákladná3);

        // The boxes sit symmetrically at x = -16 and x = 16. They start displayed, which makes
        // renderTransparent count them and bind the box model.
        PowerUpBox box = new PowerUpBox(this, new Vector3D(-16, 0, -4), PowerUpBox.TRIPLE_TORPEDO);
        box.displayed = true;
        elements.add(box);

        PowerUpBox box2 = new PowerUpBox(this, new Vector3D(16, 0, -4), PowerUpBox.TANDEM_TORPEDO);
        box2.displayed = true;
        elements.add(box2);

        startMusic();
    }

    public void update(long elapsedMS, float azimut, float polara, UniformGrid grid){
        // Once the scenario has finished, nothing more is updated, so finishScenario cannot fire a
        // second time.
        if(scenarioState!=SCENARIO_IN_PROGRESS){
            return;
        }

        super.update(elapsedMS, azimut, polara, grid);

        // Winning needs no enemies left, all three civilians still counted and none of them
        // sinking. If the enemies are gone but a counted civilian is sinking, neither branch runs
        // and the check repeats on the next frame. Losing any civilian (a count of 2 or less)
        // fails the level, even when enemies remain.
        if(pocet_nepriatel_lodi==0 && pocet_civilnych_lodi==3) {
            if (pocet_potapajuc_civ_lodi == 0) {
                finishScenario(SCENARIO_SUCCEEDED);
            }
        }else if(pocet_civilnych_lodi < 3){
            finishScenario(SCENARIO_FAILURE);
        }
    }

    public void renderSolid(float[] projectionMatrix, float[] viewMatrix) {
        Element obj;
        int velkost, i;

        // Torpedoes are drawn first, then their water, which reuses the same count while the water
        // buffer is bound. The water pass is skipped when the water model is null.
        torpedoModelData.bindArrayBuffer();
        velkost = torpedos.size();
        for (i = 0; i < velkost; i++) {
            torpedos.get(i).renderObject(projectionMatrix, viewMatrix);
        }
        //render vody pod torpédami
        if (_voda_pod_objektom != null) {
            _voda_pod_objektom.bindArrayBuffer();
            for (i = 0; i < velkost; i++) {
                torpedos.get(i).renderWater(projectionMatrix, viewMatrix);
            }
        }
        //render vody pod loďami
        velkost = elements.size();
        if (_voda_pod_objektom != null) {
            for (i = 0; i < velkost; i++) {
                obj = elements.get(i);
                // Water is drawn for ships only; the power-up boxes get none.
                if (obj instanceof EnemyShip || obj instanceof CivilianShip) {
                    obj.renderSolid(_voda_pod_objektom, projectionMatrix, viewMatrix);
                }
            }
        }

        //render nepriatelských lodi
        EnemyShip.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            obj = elements.get(i);
            if (obj instanceof EnemyShip) {
                obj.renderSolid(EnemyShip.getModelData(), projectionMatrix, viewMatrix);
            }
        }

        //render civilných lodí
        CivilianShip.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            obj = elements.get(i);
            if (obj instanceof CivilianShip) {
                obj.renderSolid(CivilianShip.getModelData(), projectionMatrix, viewMatrix);
            }
        }
    }


    /**
     * Ships' transparent parts and explosions share the Square buffer, while the box model is
     * bound only when at least one box is displayed. Then every PowerUpBox element is passed to
     * renderTransparent. The method always returns 1.
     */
    public int renderTransparent(float[] projectionMatrix, float[] viewMatrix) {
        int velkost;
        int poc_power = 0;
        Element obj;

        // The depth test is switched off and depth cleared so transparent parts draw over
        // everything; the end of this method restores GL_LEQUAL for the next frame.
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The Square buffer stays bound through the ship loop and the explosion loop.
        Square.bindArrayBuffer();
        for (int i = 0; i < elements.size(); i++) {
            obj = elements.get(i);
            if (obj instanceof EnemyShip || obj instanceof CivilianShip) {
                obj.renderTransparent(projectionMatrix, viewMatrix);
            }else if(obj instanceof PowerUpBox && ((PowerUpBox) obj).displayed){
                poc_power++;
            }
        }

        //renderujem vybuchy
        velkost = booms.size();
        for (int j = 0; j < velkost; j++) {
            booms.get(j).render(projectionMatrix, viewMatrix);
        }

        if(poc_power>0){
            PowerUpBox.model.bindArrayBuffer();
            for (int i = 0; i < elements.size(); i++) {
                obj = elements.get(i);
                if (obj instanceof PowerUpBox) {
                    obj.renderTransparent(projectionMatrix, viewMatrix);
                }
            }
        }

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        return 1;
    }

    public void setOGL() {
        // The sky dome and sunset colour are set on the active scene before super.setOGL runs.
        gameActivity.activeScene.setSkyDome(context, "textures/sky_sunset256.png");
        gameActivity.activeScene.setDayColor(Scene.SUN_SET);

        super.setOGL();
        PowerUpBox.setOGL(context);
        EnemyShip.setOGL(context);
        CivilianShip.setOGL(context);

        // Water is attached only after the ship types have had setOGL, so each ship gets its water
        // once the GL data is ready.
        for(int i=0; i<elements.size(); i++){
            Element obj = elements.get(i);
            if(obj instanceof EnemyShip) {
                ((EnemyShip) obj).addWater();
            }
            if(obj instanceof CivilianShip){
                ((CivilianShip) obj).addWater();
            }
        }
    }

    public void unsetOGL() {
        // Releases the GL data of the base class and then of each type it set up. Because this
        // data is static, every instance of a type gives up its model at once.
        super.unsetOGL();
        EnemyShip.unsetOGL();
        CivilianShip.unsetOGL();
        PowerUpBox.unsetOGL();
    }

    public void loadSounds(){
        super.loadSounds();
        Vessel.loadSound(soundPool, context);
        PowerUpBox.loadSound(soundPool,context);
    }

    public void unloadSound(){
        super.unloadSound();
        Vessel.unloadSound(soundPool);
        PowerUpBox.unloadSound(soundPool);
    }

    /**
     * The route has two targets whose next links point at each other, so the ship keeps shuttling
     * from one end of its lane to the other. Each leg gets its own random speed.
     */
    private static class EnemyShip extends EnemyShip1 {
        private static Route createRoute(int num){
            // Lane offset from the origin; for num 1..4 it is -16, -28, -40, -52, always behind
            // the player on the negative axis.
            float d = -12*num-4;
            // Half-width of the lane on a circle of radius 60 (3600 = 60*60); num 1 gives d=-16
            // and h about 57.8, so |d| must stay below 60 or sqrt returns NaN.
            float h = (float)Math.sqrt(3600.0f-d*d);
            // Depth of the lane, shifted by 5 and stretched by 1.2; num 1 gives (-16+5)*1.2 =
            // -13.2.
            float dist = (float)((d+5)*1.2);
            // Odd num starts on the negative side and even num on the positive side, so
            // neighbouring lanes cross in opposite directions.
            Route r = new Route((float)Math.pow(-1, num)*h,dist);
            r.start.velocity=((float)Math.random()*0.4f+0.8f)*speed;
            r.start.next=new Route.Target(-(float)Math.pow(-1, num)*h,dist);
            r.start.next.velocity=((float)Math.random()*0.4f+0.8f)*speed;
            // This closes the loop back to the start target, so the route never ends.
            r.start.next.next=r.start;
            return r;
        }

        private EnemyShip(SoundPool soundPool, Scenario parent, int num) {
            super(soundPool,parent,createRoute(num),_voda_pod_objektom);
        }
    }

    /**
     * Cargo ships use the same two-point looping lane as the enemies, but with different offsets
     * and a slower speed range.
     */
    private static class CivilianShip extends CargoShip{
        private CivilianShip(SoundPool soundPool, Scenario parent, int num){
            super(soundPool,parent,createRoute(num),_voda_pod_objektom);
        }

        private static Route createRoute(int num){
            // Civilian lanes sit 6 units nearer than enemy lanes with the same num; num 2 gives
            // d=-22 and dist -20.4, between enemy lanes 1 and 2.
            float d = -12*num+2;
            // num 4 gives d = -46, so h = sqrt(3600 - 2116), about 38.5, and dist = (-46 + 5) *
            // 1.2 = -49.2.
            float h = (float)Math.sqrt(3600.0f-d*d);
            float dist = (float)((d+5)*1.2);
            Route r = new Route((float)Math.pow(-1, num)*h,dist);
            // Each leg picks its speed in [0.5, 1.0) * speed, so cargo ships are on average slower
            // than the enemies.
            r.start.velocity=((float)Math.random()*0.5f+0.5f)*speed;
            r.start.next=new Route.Target(-(float)Math.pow(-1, num)*h,dist);
            r.start.next.velocity=((float)Math.random()*0.5f+0.5f)*speed;
            r.start.next.next=r.start;
            return r;
        }
    }
}
