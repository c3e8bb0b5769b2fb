/*
 * Builds a test scene from its own model fields, not the shared elements list: five vessels (only
 * four of them placed in the vessels list), one torpedo, a particle emitter, a text label, an
 * explosion and a power-up box. load creates the models and objects. setOGL compiles shaders and
 * loads textures for each model and dereferences the fields load assigned, so it must follow load,
 * and unsetOGL releases the same resources. update advances every object and runs pairwise
 * avoidance between vessels. The render methods bind each model once and draw the vessels that use
 * it.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.opengl.GLES20;
import android.util.Log;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.renderer.Billboard;
import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Particles;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.renderer.TextTexture;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class TestScenario extends Scenario {
    public TestScenario(GameActivity parent) {
        super(parent);
    }

    /**
     * renderSolid compares each vessel's model against these references, by identity, to choose
     * which objects to draw under each bound buffer.
     */
    private ModelData _lod_typ1, _cargoship_model, _voda_pod_objektom, _plachetnica,_torpedo_model, _mina_model;
    private ModelData torpedoModelData;

    private Particles castSystem;
    private Billboard particle_texture;
    private TextTexture textTexture;

    private PowerUpBox powerUP;

    public void load(){

        gameActivity.activeScene.setSkyDome(context, "sky_night256.png");
        gameActivity.activeScene.setDayColor(Scene.NIGHT);

        // The sound pool is created here only if none exists, so the vessels built below always
        // receive a pool.
        if(soundPool==null){
            createSoundPool();
        }

        particle_texture = new Billboard();
        // The emitter is ticked in update and drawn in renderTransparent, but only after setOGL
        // has given particle_texture its texture.
        castSystem = new Particles(10, new Vector3D(-6, 1.0f, -9.0f), new Vector3D(0.0003f, 0.00025f, 0.00f), particle_texture);
        castSystem.length = 600;
        castSystem.spread = 0.0001f;
        castSystem.start(500000, 0.0f, 0.0f);

        // The glyph image is loaded now, but the GL texture for the two lines is built later in
        // setOGL by createTexture.
        textTexture=new TextTexture(TextTexture.loadGlyphImg("textures/font.png",context));
        textTexture.addLine("!#123ÁAAACCCCCCC");
        textTexture.addLine("NNNN");
        textTexture.setPosition(new Vector3D(0,1,-5));
        this.texts.add(textTexture);


        MyRoute1 myRoute1 = new MyRoute1();
        MyRoute2 myRoute2 = new MyRoute2();


        this._voda_pod_objektom = new ModelData("models/voda_pod_lod_geom.data", context);
        _voda_pod_objektom.setOGL("shaders/vodka.vert", "shaders/vodka.frag", "textures/voda128.png");


        _lod_typ1 = new ModelData("models/battleship1geom.data",context);
        // myRoute2 is given to this vessel, myRoute1 to the mine, and fresh Route01 and Route02
        // objects to the cargo ship and the sailing ship.
        Vessel b1 = new Vessel(_lod_typ1, myRoute2, this.soundPool,Vessel.MILITARY_LEVEL1);
        b1.addWater(_voda_pod_objektom);
        vessels.add(b1);


        Torpedo.loadModel(context);
        Torpedo tp = new Torpedo(1.57f, context, Torpedo.ALLY,null);
        torpedoModelData=Torpedo.getModel();

        this.torpedos.add(tp);


        _cargoship_model = new ModelData("models/cargoship1geom.data", context);
        Vessel b2 = new Vessel(_cargoship_model, new Route01(), this.soundPool,Vessel.CIVILIAN);
        b2.addWater(_voda_pod_objektom);
        vessels.add(b2);


        _plachetnica = new ModelData("plachetnica.txt", context);
        Vessel b3 = new Vessel(_plachetnica, new Route02(), this.soundPool,Vessel.BARQUE);
        b3.addWater(_voda_pod_objektom);
        vessels.add(b3);

        _mina_model = new ModelData("models/mina.geom.data", context);
        // The mine gets no water underneath it, unlike the other vessels.
        Vessel b4 = new Vessel(_mina_model, myRoute1, this.soundPool,Vessel.MILITARY_LEVEL1);
        vessels.add(b4);

        PowerUpBox.load(context);
        // The power-up box is kept outside every list; update and renderTransparent call it
        // directly.
        powerUP = new PowerUpBox(this, new Vector3D(-1, -0, -14), PowerUpBox.TRIPLE_TORPEDO);

        Log.d("ddebug", "load()");
    }


    public void update(long elapsedMS, float azimut, float polara, UniformGrid grid) {
        int velkost;

        velkost = vessels.size();
        for (int i = 0; i < velkost; i++) {
             vessels.get(i).update(elapsedMS, azimut, polara, grid);
        }

        // Each unordered pair is checked once (j > i), so 4 vessels give 6 avoidObj calls per
        // frame.
        for (int i = 0; i < velkost; i++) {
            for (int j = i + 1; j < velkost; j++) {
                vessels.get(i).avoidObj(vessels.get(j), grid, elapsedMS);
            }
        }

        velkost = torpedos.size();
        for (int i = 0; i < velkost; i++) {
            torpedos.get(i).update(elapsedMS, azimut, polara, grid);
        }

        velkost = texts.size();
        for (int i = 0; i < velkost; i++) {
            texts.get(i).update(azimut, polara);
        }

        velkost = booms.size();
        for (int i = 0; i < velkost; i++) {
            booms.get(i).update(elapsedMS, azimut, polara);
        }

        castSystem.update(elapsedMS, azimut, polara);

        // The box is updated last, after the explosions and particles.
        this.powerUP.update(elapsedMS, azimut, polara, grid);

    }

    @Override
    public void renderSolid(float[] projectionMatrix, float[] viewMatrix) {
        int i;
        int velkost;

        // There are four passes, each binding one model and drawing only the vessels that
        // reference it. A vessel whose model matches none of the four is never drawn.
        velkost = vessels.size();
        this._lod_typ1.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            if (vessels.get(i).model == _lod_typ1) {
                vessels.get(i).renderObject(projectionMatrix, viewMatrix);
            }
        }

        this._cargoship_model.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            if (vessels.get(i).model == _cargoship_model) {
                vessels.get(i).renderObject(projectionMatrix, viewMatrix);
            }
        }

        this._plachetnica.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            if (vessels.get(i).model == _plachetnica) {
                vessels.get(i).renderObject(projectionMatrix, viewMatrix);
            }
        }

        this._mina_model.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            if (vessels.get(i).model == _mina_model) {
                vessels.get(i).renderObject(projectionMatrix, viewMatrix);
            }
        }

        // velkost now holds the torpedo count, which is reused for the water pass under each
        // torpedo.
        velkost = torpedos.size();
        torpedoModelData.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            torpedos.get(i).renderObject(projectionMatrix, viewMatrix);
        }

        this._voda_pod_objektom.bindArrayBuffer();
        for (i = 0; i < velkost; i++) {
            torpedos.get(i).renderWater(projectionMatrix, viewMatrix);
        }

        velkost = vessels.size();
    }

    @Override
    public int renderTransparent(float[] projectionMatrix, float[] viewMatrix) {
        int velkost;
        int poc_par, poc_texts;

        // As in other scenarios, depth testing is forced to pass and the depth buffer is cleared,
        // so transparent parts draw over the solid pass.
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


        poc_par = booms.size();
        poc_texts = texts.size();
        // With no explosions and no texts the method returns 0 at once, skipping the particles and
        // the power-up box as well.
        if (poc_par == 0 && poc_texts == 0) {
            return 0;
        }

        Square.bindArrayBuffer();
        // The particle system draws with the Square buffer that was just bound.
        this.castSystem.render(projectionMatrix, viewMatrix);

        velkost = booms.size();
        for (int i = 0; i < velkost; i++) {
            booms.get(i).render(projectionMatrix, viewMatrix);
        }

        for (int i = 0; i < poc_texts; i++) {
            texts.get(i).draw(projectionMatrix, viewMatrix);
        }

        this.powerUP.renderTransparent(projectionMatrix, viewMatrix);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        return 1;
    }

    @Override
    public void setOGL() {
        // Square buffers are created first, since the particles, explosions and texts drawn in
        // renderTransparent rely on them.
        Square.setArrayBuffers();
        this._lod_typ1.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/battleship1.png");
        this._cargoship_model.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/cargo_diffuse256.png");
        this._voda_pod_objektom.setOGL("shaders/vodka.vert", "shaders/vodka.frag", "textures/voda128.png");

        Torpedo.setOGL(context);

        this._plachetnica.setOGL("shaders/lod.vert", "shaders/lod.frag", "plachetnica_combined2.png");

        this._mina_model.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/mineUV256.png");
        int velkost = vessels.size();
        for (int i = 0; i < velkost; i++) {
        }

        velkost = torpedos.size();
        // Water is attached to torpedoes only here, after the water model has its shader and
        // texture.
        for(int i=0; i<velkost; i++){
            Torpedo tt = torpedos.get(i);
            tt.addWater(_voda_pod_objektom);
        }

        textTexture.setOGL(context);
        textTexture.createTexture(0.00125f);

        // Clearing first means that repeated setOGL calls still leave exactly one explosion,
        // placed at (60, 0, -10).
        booms.clear();
        Boom boom = new Boom(60.0f, 0.0f, -10.0f, soundPool);
        booms.add(boom);

        particle_texture.setOGL(context);
        // The particle texture is loaded after the billboard's own setOGL.
        this.particle_texture.addTexture(TextureHelper.loadTexture(context, "textures/particle.png"));

        PowerUpBox.setOGL(context);
        Log.d("ddebug", "setOGL()");
    }


    @Override
    public void loadSounds() {
        // Only the explosion sounds are loaded, so this scene relies on the pool only for Boom.
        Boom.loadSound(this.soundPool, context);
    }

    @Override
    public void unloadSound(){
        Boom.unloadSound(this.soundPool);
    }

    @Override
    public void unsetOGL(){
        // Releases the text, Square, torpedo, model, particle and box resources that setOGL
        // created.
        textTexture.unsetOGL();

        Square.deleteArrayBuffers();
        Torpedo.unsetOGL();
        this._voda_pod_objektom.unsetOGL();
        this._lod_typ1.unsetOGL();
        this._cargoship_model.unsetOGL();
        this._mina_model.unsetOGL();
        this._plachetnica.unsetOGL();
        particle_texture.unsetOGL();

        PowerUpBox.unsetOGL();
    }
}
