/*
 * Models a collectible box that spins in place and, when activated, gives one of three effects
 * chosen by type: a torpedo launch mode or hull repair. All boxes share one static model with
 * three textures and two static sound ids, so load, setOGL and loadSound must run before boxes are
 * built, drawn or activated. A box does nothing in update or rendering until displayed is set
 * true. activate applies the effect once, plays sounds and sets an upward speed. After that,
 * update lifts the box and spins it faster until it passes height 0.5, then hides it, so it
 * reports destroyed.
 */
package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.opengl.GLES20;

import java.io.IOException;

import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class PowerUpBox extends Element{

    /**
     * -1 marks a sound as not loaded, and unloadSound restores this value.
     */
    static int soundId = -1;
    static int combo_soundId = -1;

    public final static int SOUND_HIT = 0;
    public final static int SOUND_COMBO = 1;

    public static PowrUpModel model; // staticky model
    public GameObject object;
    public boolean effect_activated = false;
    public boolean displayed = false;
    public float rot_speed=0.0016f;
    public float dy = 0.0f;
    public int type;

    /**
     * Type values also serve as indices into the model's texture array, which PowrUpModel.setOGL
     * loads in the same order.
     */
    public final static int REPAIR_SUBMARINE = 0;
    public final static int TRIPLE_TORPEDO = 1;
    public final static int TANDEM_TORPEDO = 2;

    /**
     * The counter value that a torpedo launch mode receives when a box of that type is collected.
     */
    public final static short poc_power_torped = 10;

    private Vector3D pos;
    private static float[] matrix = new float[16];

    public PowerUpBox(Scenario owner, Vector3D position, int typ){
        super(owner);
        pos = position;
        object = new GameObject(model);
        // The GameObject uses the same Vector3D as pos, so moving the object also moves pos.
        object.position = pos;
        type=typ;
    }

    @Override
    public void update(long diff_time ,float scene_aziY, float scene_polarZ, UniformGrid grid) {
        // Hidden boxes are not animated.
        if (isDestroyed()) return;
        object.uholOkoloY+=diff_time*rot_speed;
        // Subtracting one full turn keeps the angle within 0 to 360.
        if (object.uholOkoloY>360.000) object.uholOkoloY-=360.000;

        // dy stays 0 until activate sets it to 0.0005, so only collected boxes rise and spin up.
        // Rising from y 0, a box passes 0.5 after about 1000 ms.
        if (dy>0.0001f){
            object.position.y+=diff_time*dy;
            rot_speed+=diff_time*0.00010f;
        }

        if (object.position.y > 0.5f ){
            displayed=false;
        }

        object.update(diff_time, scene_aziY, scene_polarZ, grid);
    }

    public void activate(SoundPool pool, Scenario myGame){
        // This guard makes each box give its effect only once.
        if (effect_activated) return;
        effect_activated=true;
        dy = 0.0005f;

        if (type == TRIPLE_TORPEDO){
            Torpedo.launch_mode_triple = poc_power_torped;
            if (!GameVars.VR_MODE)
                UserInterface.getInstance().statusDisplay.updateStatusInShader(TRIPLE_TORPEDO,1.0f);
            // The combo sound plays when the other launch mode is still running; the hit sound at
            // the end of activate plays as well.
            if (Torpedo.launch_mode_tandem>0) playSound(pool, SOUND_COMBO);
        }

        if (type == TANDEM_TORPEDO){
            Torpedo.launch_mode_tandem = poc_power_torped;
            if (!GameVars.VR_MODE)
                UserInterface.getInstance().statusDisplay.updateStatusInShader(TANDEM_TORPEDO,1.0f);
            if (Torpedo.launch_mode_triple>0) playSound(pool, SOUND_COMBO);
        }

        if (type == REPAIR_SUBMARINE) {

            // Damage of 100 or more is not repaired. Below that, 50 is removed and the result is
            // clamped at 0: 70 becomes 20, and 30 becomes 0.
            if (myGame.subm_damage < 100)
                myGame.subm_damage -= 50;

            if (myGame.subm_damage < 0)
                myGame.subm_damage = 0;

            // Outside VR mode, the status display gets the remaining health as a fraction, so
            // damage 20 shows 0.8.
            if (!GameVars.VR_MODE)
                UserInterface.getInstance().statusDisplay.updateStatusInShader(REPAIR_SUBMARINE,(float)(100 - myGame.subm_damage)/100.0f);
        }

        playSound(pool,SOUND_HIT);
    }

    /**
     * Nothing is drawn in the solid pass; the box appears only through renderTransparent.
     */
    @Override
    public void renderSolid(ModelData ignored, float[] projMatrix, float[] view) {

    }
    @Override
    public void renderTransparent(float[] projMatrix, float[] view) {
        // Hidden boxes are skipped. Otherwise the texture for this type is bound before drawing,
        // so the shared model shows the matching texture.
        if (!displayed) return;
        //nastavi do glu vhodnu texturu
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,model._tex[type]);

        object.renderObject(projMatrix, view);
    }

    public static void load(Context myContext){
        if (model == null)
            model = new PowrUpModel("models/powerUP.cube.data", myContext);


    }

    /**
     * Both sounds load in one try block. If the first file fails to open, the combo sound is not
     * loaded and its id stays -1.
     */
    public static void loadSound(SoundPool soundP, Context myContext){
        AssetManager assMan = myContext.getAssets();
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = assMan.openFd("sound/powerUP2.ogg");
            soundId = soundP.load(assetFileDescriptor,1);
            assetFileDescriptor.close();
            assetFileDescriptor = assMan.openFd("sound/combo2.ogg");
            combo_soundId = soundP.load(assetFileDescriptor,1);
            assetFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void unloadSound(SoundPool soundP){
        if (soundP!=null) {
            soundP.unload(soundId);
            soundP.unload(combo_soundId);
        }
        soundId=-1;
        combo_soundId=-1;
    }

    /**
     * The SoundPool.play arguments give full left and right volume, priority 0 and no loop, with a
     * playback rate of 0.76 for the hit sound and 0.90 for the combo.
     */
    public static void playSound(SoundPool soundP, int typ){
        if (typ==SOUND_HIT)
            soundP.play(soundId, 1.0f, 1.0f, 0, 0, 0.76f);

        if (typ==SOUND_COMBO)
            soundP.play(combo_soundId, 1.0f, 1.0f, 0, 0, 0.90f);

    }

    /**
     * Requires load to have created the model first.
     */
    public static void setOGL(Context myContext){
        model.setOGL("shaders/lod.vert", "shaders/pow_up.frag");
    }

    public static void unsetOGL(){
        model.unsetOGL();
    }


    @Override
    public boolean isDestroyed() {
        // A box counts as destroyed whenever it is hidden, both before it is first shown and after
        // it rises past 0.5.
        return !displayed;
    }

    //model s tromi texturami (rep, tri, tand)
    public static class PowrUpModel extends ModelData {

        /**
         * Texture handles, indexed by power-up type.
         */
        public int[] _tex = new int[3];

        public PowrUpModel(String fn, Context context) {
            super(fn, context);
        }

        /**
         * Builds the shaders without a single texture, then loads the three type textures and
         * exposes them as the model's texture array.
         */
        public void setOGL(String vertShdr, String fragShdr){
            setOGL_noTexture(vertShdr,fragShdr);
            _tex[0]= TextureHelper.loadTexture(context,"textures/rep_powerUP.png");
            _tex[1]= TextureHelper.loadTexture(context,"textures/tri_powerUP.png");
            _tex[2]= TextureHelper.loadTexture(context,"textures/tand_powerUP.png");
            _texture =_tex;
        }

        /**
         * Binds three tightly packed vertex buffers from _modelDataBuffers: positions and normals
         * as 3 floats each, and texture coordinates as 2 floats.
         */
        @Override
        public void bindArrayBuffer() {
            GLES20.glUseProgram(_program);

            // Pass in the position information
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);

            GLES20.glVertexAttribPointer(_aPositionLocation, 3, GLES20.GL_FLOAT,
                    false, 0, 0);

            GLES20.glEnableVertexAttribArray(_aPositionLocation);

            // Pass in normals
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[1]);

            GLES20.glVertexAttribPointer(_aNormalLocation, 3, GLES20.GL_FLOAT,
                    false, 0, 0);

            GLES20.glEnableVertexAttribArray(_aNormalLocation);

            // Pass in the texture coordinate information
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[2]);
            GLES20.glVertexAttribPointer(_aTextureCoordinates, 2, GLES20.GL_FLOAT,
                    false, 0, 0);

            GLES20.glEnableVertexAttribArray(_aTextureCoordinates);
            // Selects texture unit 0 as the target of later texture binds.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
