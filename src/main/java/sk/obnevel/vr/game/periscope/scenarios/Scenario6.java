/*
 * Runs a sunset scenario in which four enemy warships, each on its own fixed route, lay mines in
 * two drop zones while the player torpedoes them, with one triple-torpedo power-up in the water.
 * Each frame, update advances every element, drops destroyed ones, counts live ships and mines for
 * the success check and the on-screen counter, has every ship steer around every element, and then
 * settles torpedo hits on ships, mines and the power-up. Drawing takes two passes: solid geometry
 * grouped by model buffer, then blended smoke, explosions and the power-up. Static models are
 * created in load and their GL resources in setOGL, so load must run first.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.opengl.GLES20;

import java.util.ArrayList;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.R;
import sk.obnevel.vr.game.periscope.renderer.Billboard;
import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Particles;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.GameObject;
import sk.obnevel.vr.game.periscope.scene.Mina;
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario6 extends Scenario {	
	public static String name = "scenario_04";
	/**
	 * Wraps one Vessel and the smoke it emits once damaged; it reports itself destroyed once the
	 * vessel's podVodou flag is set, and Scenario6.update then removes it from elements.
	 */
	private static class EnemyShip extends Element
	{
		@Override
		public boolean isDestroyed() {
			return _lod1.podVodou;
		}

		/**
		 * Shared by all four ships: created by load, given GL resources by setOGL, and used by the
		 * constructor, so load must come before any ship is built.
		 */
		private static ModelData _bojova_lod_typ1;
		private static Billboard smoke;

		private Vessel _lod1;
		private Particles smoke_particles;
		private SoundPool soundPool;
		/**
		 * Signed distance along the ship's heading from its centre to the smoke origin; it stays 0
		 * (the centre) until Scenario6.update records a torpedo hit.
		 */
		private float smk_pos_in_shp;
        /**
         * Particle count and sprite size depend on viewport resolution: above 512 it uses 32
         * particles at size 4, otherwise 8 particles at size 8.
         */
        private EnemyShip(SoundPool sp, Scenario o, Route route)
        {
                super(o);
                soundPool = sp;
                _lod1 = new Vessel(_bojova_lod_typ1, route, soundPool, Vessel.MILITARY_LEVEL2);
                
                int particles_density = 8;
                if (GameVars.VIEW_PORT_RESOLUTION > 512)
                	particles_density = 32;
                
                smoke_particles = new Particles(particles_density, _lod1.position, new Vector3D(0f, 0.0012f, 0f), smoke);
                smoke_particles.spread = 0.0002f;

                float smk_s = 8.0f;
                if (GameVars.VIEW_PORT_RESOLUTION > 512)
                	smk_s = 4.0f;
                smoke_particles.setSize(smk_s);              
        }
		/**
		 * Hands the owner's _voda_pod_objektom model to the vessel; Scenario6.setOGL calls this
		 * for each ship after the static GL setup.
		 */
		public void addWater()
		{
			_lod1.addWater(owner._voda_pod_objektom);
		}
        
        public static void load(Context c)
        {
                smoke = new Billboard();
                _bojova_lod_typ1 = new ModelData("models/battleship1geom.data", c);
        }
        /**
         * Also prepares Mina GL resources, because ships lay mines during play.
         */
        public static void setOGL(Context c)
        {
                _bojova_lod_typ1.setOGL("shaders/lod.vert", 
                				"shaders/lod.frag", 
                				"textures/battleship1.png");
                smoke.setOGL(c);
                smoke.addTexture(TextureHelper.loadTexture(c, "textures/smoke32.png"));

                smoke.setColorWeights(0.40f, 0.40f, 0.40f, 0.60f);

                Mina.setOGL(c);
        }

        public static void unsetOGL()
        {
                _bojova_lod_typ1.unsetOGL();
                smoke.unsetOGL();
                Mina.unsetOGL();                
        }
        @Override
        public void update(long elapsed_time, float uholOkoloY, float polara, UniformGrid sektory)
        {
    		// while afloat inside the drop zones on either side, lay a mine behind the ship
    		if (_lod1.position.y >= -0.2f &&
    			((-25.0f > _lod1.position.x && -30.0f < _lod1.position.x) ||
        		 (25.0f < _lod1.position.x && 30.0f > _lod1.position.x))){
        		// mina ends up as the last mine found; mine_count covers mines from all ships,
        		// because owner.elements is shared.
        		Mina mina = null;
    			int mina_count = 0;

    			for(int i = 0;i < owner.elements.size(); i++)
    			{
    				Element el = owner.elements.get(i);
    				if (el instanceof Mina)
    				{
    					mina_count++;
    					mina = (Mina) el;
    				}
    			}
    			// With no mine in play, one is laid; with exactly one, a new one is laid only if
    			// the existing mine sits on the other side of x = 0. Example: ship at x = -27,
    			// lone mine at x = 28, so a second mine is laid; with two or more mines, none is
    			// laid.
    			if (mina_count == 0){
                    // The heading direction (cos, 0, -sin) is scaled by 0.9 of the model's min_X
                    // extent and then offset by the ship's position, giving a point on the ship's
                    // axis.
                    Vector3D toObject = new Vector3D((float)Math.cos(_lod1.uholOkoloY), 0f,
                            - (float)Math.sin(_lod1.uholOkoloY));
                    toObject.scale(_lod1.model.min_X * 0.9f);
                    toObject.add(_lod1.position);
    				owner.elements.add(new Mina(owner, toObject));
    			}
    			if (mina_count == 1){
    				if (mina.mina_obj.position.x > 0.0f && _lod1.position.x < 0.0f){
	                    Vector3D toObject = new Vector3D((float)Math.cos(_lod1.uholOkoloY), 0f,
	                            - (float)Math.sin(_lod1.uholOkoloY));
	                    toObject.scale(_lod1.model.min_X * 0.9f);
	                    toObject.add(_lod1.position);
	    				owner.elements.add(new Mina(owner, toObject));
    				}
    				if (mina.mina_obj.position.x < 0.0f && _lod1.position.x > 0.0f){
	                    Vector3D toObject = new Vector3D((float)Math.cos(_lod1.uholOkoloY), 0f,
	                            - (float)Math.sin(_lod1.uholOkoloY));
	                    toObject.scale(_lod1.model.min_X * 0.9f);
	                    toObject.add(_lod1.position);
	    				owner.elements.add(new Mina(owner, toObject));
    				}
    			}
        	}
    		// The vessel is updated after the mine check, so this frame's mine uses last frame's
    		// position.
    		_lod1.update(elapsed_time, uholOkoloY, polara, sektory);
    		
    		// A non-negative trvanie means the emitter is running, so it is moved to follow the
    		// hit point as the ship turns.
    		if (smoke_particles.trvanie >= 0){
    			float x_off = (float) Math.cos(_lod1.uholOkoloY) * smk_pos_in_shp;
    			float z_off = -(float) Math.sin(_lod1.uholOkoloY) * smk_pos_in_shp;

    			smoke_particles.updatePos(_lod1.position.x + x_off, 0.18f, _lod1.position.z + z_off);
    			smoke_particles.update(elapsed_time, uholOkoloY, polara);
    		}
    		// Keeps running smoke from ending by pushing trvanie back to 2000 once it falls into
    		// (200, 1000). This step runs before the sinking cap below, so a sinking ship is still
    		// cut to 200 in the same frame, and 200 is not above 200, so it is not bumped again.
    		if (smoke_particles.trvanie > 200 && smoke_particles.trvanie < 1000){
    			smoke_particles.trvanie = 2000;
    		}
    		
    		// Below y = -0.2 the smoke is cut to 200 so it fades out.
    		if (_lod1.position.y < -0.2f){
    			if (smoke_particles.trvanie > 200){
    				smoke_particles.trvanie = 200;
    			}
    		}
    		else{
	    		// Smoke starts only when it is idle, the vessel is not potapamSa, and the vessel
	    		// reports damage.
	    		if (smoke_particles.trvanie < 0 && !_lod1.potapamSa && _lod1.isDamaged()){
	    			float x_off = (float) Math.cos(_lod1.uholOkoloY) * smk_pos_in_shp;
	    			float z_off = -(float) Math.sin(_lod1.uholOkoloY) * smk_pos_in_shp;
	
	    			smoke_particles.updatePos(_lod1.position.x + x_off, 0.18f, _lod1.position.z + z_off);
	    			smoke_particles.start(2000, uholOkoloY, polara);
	    		}
    		}
        }

        /**
         * Dispatches on model identity: the caller binds that model's buffer once and then calls
         * each ship with it.
         */
        @Override 
        public void renderSolid(ModelData model, float[] projectionMatrix, float[] viewMatrix)
        {
                if (model == _bojova_lod_typ1){
                	_lod1.renderObject(projectionMatrix, viewMatrix);
                }
                if (model == owner._voda_pod_objektom){
                	_lod1.renderWater(projectionMatrix, viewMatrix);
                }
        }

	    public void renderTransparent(float[] projectionMatrix, float[] viewMatrix){
			smoke_particles.render(projectionMatrix, viewMatrix);
	    }
	}

	private PowerUpBox powerUP;
	private ModelData minaModel;

	public static String[] hintText(Context c)
	{
		String[] hint = new String[2];
		hint[0] = c.getString(R.string.hint_scenario6a);
		hint[1] = c.getString(R.string.hint_scenario6b);
		return hint;
	}
	public static Bitmap thumbnail(Context c)
	{
		return BitmapFactory.decodeResource(c.getResources(), R.drawable.scr_scenario06);
	}
	public Scenario6(GameActivity context) {
		super(context);
	}

	/**
	 * The ships are built only after EnemyShip.load, because their constructor reads the static
	 * model and smoke billboard; minaModel is fetched after Mina.load for use in renderSolid.
	 */
	public void load()
	{
		super.load();
		this.loadMusic("sound/ponorka_theme11.ogg", context);

		EnemyShip.load(context);
		EnemyShip el1 = new EnemyShip(soundPool, this, new Route061());
        EnemyShip el2 = new EnemyShip(soundPool, this, new Route062());
        EnemyShip el3 = new EnemyShip(soundPool, this, new Route063());
        EnemyShip el4 = new EnemyShip(soundPool, this, new Route064());
        elements.add(el1);
        elements.add(el2);
        elements.add(el3);
        elements.add(el4);
       
		PowerUpBox.load(context);
        powerUP = new PowerUpBox(this, new Vector3D(2.0f, -0.0f, -18.0f), PowerUpBox.TRIPLE_TORPEDO);
        powerUP.displayed = true;
        elements.add(powerUP);
		Mina.load(context);
		minaModel = Mina.getModel();
        startMusic();
	}
	
	public void update(long elapsedMilliSec, float uholOkoloY, float polara, UniformGrid sektory)
	{
		int velkost, i;
		// Nothing advances once the scenario has succeeded or failed.
		if (scenarioState != SCENARIO_IN_PROGRESS) return;
		
		super.beginUpdate(elapsedMilliSec, uholOkoloY, polara, sektory);

        velkost = elements.size();

        // nepriatelov counts every remaining ship, sinking or not, plus every mine; success needs
        // it at 0. pocet_nepriatel_lodi counts only ships that are not potapamSa and feeds the
        // display.
        int nepriatelov = 0;		
        pocet_nepriatel_lodi = 0;
        pocet_min = 0;
        // velkost is read before the loop, so a mine that a ship lays during its update lies
        // beyond velkost and is first updated and counted next frame.
        for (i = 0; i < velkost; i++)
        {
            Element el = elements.get(i);
            el.update(elapsedMilliSec, uholOkoloY, polara, sektory);
            if (el.isDestroyed())
            {
                // After removal, i is stepped back and velkost shrunk so the element shifted into
                // slot i is not skipped.
                elements.remove(i);
                i--;
                velkost--;
            }
            else
            {
				if (el instanceof EnemyShip)
				{
					nepriatelov++;
					if (((EnemyShip)el)._lod1.potapamSa == false)
						pocet_nepriatel_lodi++;
				}
				else if (el instanceof Mina)
				{
					nepriatelov++;
					pocet_min++;
				}
            }
        }
        
        // All enemies gone while subm_damage is under 100 ends the scenario as a success.
        if (nepriatelov == 0 && subm_damage < 100)
        	finishScenario(SCENARIO_SUCCEEDED);
        
        // Each ship calls avoidObj on every element's GameObject, its own included, using the
        // post-removal count.
        for (i = 0; i < velkost; i++)
        {
            Element el = elements.get(i);
            if (el instanceof EnemyShip)
            {
                Vessel el_lod = ((EnemyShip)el)._lod1;
                for (int j = 0; j < velkost; j++)
                {
                    GameObject ge = elemToGameObj(elements.get(j));
                    el_lod.avoidObj(ge, sektory, elapsedMilliSec);
                }
            }
        }

        // The counter widget is updated only outside VR mode, and only if it exists.
        if (GameVars.VR_MODE == false){
			UserInterface ui = UserInterface.getInstance();
			if (ui.enemyCountDisplay != null){
				ui.enemyCountDisplay.nastav_pocet(pocet_nepriatel_lodi, pocet_nepriatel_torped, pocet_min);
			}
        }
        
        
        // The torpedos lock is held while hits are resolved.
        synchronized(torpedos){
            velkost = torpedos.size();
            for (i = 0; i < velkost; i++)
            {
                Torpedo tpd = torpedos.get(i);
                ArrayList<GameObject> colliders = tpd.runCollisionTest(sektory, this);
                
                for (int j = 0; j < colliders.size(); j++){
                	for (int k = 0; k < elements.size(); k++){
                		Element el = elements.get(k);
                		GameObject ge = elemToGameObj(el);
	                	// Colliders are matched to elements by identity via elemToGameObj.
	                	if (ge == colliders.get(j)){
		                    // Only allied torpedoes can trigger the power-up.
		                    if (el instanceof PowerUpBox && tpd.affiliation == Torpedo.ALLY){
		                        ((PowerUpBox)el).activate(soundPool, this);
		                    }
                    	    if (el instanceof EnemyShip)
                    	    {
                                // hit position along the ship's axis, used as the smoke origin
                                float relative_pos_x = tpd.position.x - ge.position.x;
                                float relative_pos_z = tpd.position.z - ge.position.z;
                                ((EnemyShip)el).smk_pos_in_shp = ((float) (Math.cos(ge.uholOkoloY) * relative_pos_x -
            								Math.sin(ge.uholOkoloY) * relative_pos_z)) * 0.85f;
                    	    }
	                	    // A mine hit deactivates the torpedo here and scores 50 only for an
	                	    // allied torpedo; a ship hit only records the smoke origin.
	                	    if (el instanceof Mina){
	                	    	tpd.active = false;
	                	    	((Mina)el).hit();

	                			if (tpd.affiliation == Torpedo.ALLY)
	                				addScore(50);
	                	    }
	                	}
                	}
                }
            }
        }
	}

	/**
	 * Returns the GameObject used for collision and avoidance, or null for any other element type.
	 */
	protected GameObject elemToGameObj(Element e)
	{
		if (e instanceof PowerUpBox)
			return ((PowerUpBox)e).object;
		else if (e instanceof EnemyShip)
			return ((EnemyShip)e)._lod1;	
		else if (e instanceof Mina)
			return ((Mina)e).mina_obj;
		else
			return null;
	}

	/**
	 * Each model's buffer is bound once and then all of its instances are drawn: torpedoes, their
	 * water, ship water, ships, then mines. velkost still holds the torpedo count in the torpedo
	 * water loop.
	 */
	public void renderSolid(float[] projectionMatrix, float[] viewMatrix)
	{
		int velkost;

		torpedoModelData.bindArrayBuffer();

    	velkost = torpedos.size();
        for (int i = 0; i < velkost; i++) {
            torpedos.get(i).renderObject(projectionMatrix, viewMatrix);
        }
        if (_voda_pod_objektom != null)
    	{
			_voda_pod_objektom.bindArrayBuffer();
	        for (int i = 0; i < velkost; i++) {
	        	torpedos.get(i).renderWater(projectionMatrix, viewMatrix);
	        }
    	}
        
        velkost = elements.size();
    	if (_voda_pod_objektom != null)
    	{
	        for (int i = 0; i < velkost; i++) {
	            Element el = elements.get(i);
	            if (el instanceof EnemyShip)
            		el.renderSolid(_voda_pod_objektom, projectionMatrix, viewMatrix);
	        }
    	}
    	EnemyShip._bojova_lod_typ1.bindArrayBuffer();

        for (int i = 0; i < velkost; i++) {
            Element el = elements.get(i);
            if (el instanceof EnemyShip)
            		el.renderSolid(EnemyShip._bojova_lod_typ1, projectionMatrix, viewMatrix);
        }
        
        minaModel.bindArrayBuffer();
        for (int i = 0; i < velkost; i++) {
            Element el = elements.get(i);
            if (el instanceof Mina)
            		el.renderSolid(minaModel, projectionMatrix, viewMatrix);
        }
	}
	public int renderTransparent(float[] projectionMatrix, float[] viewMatrix)
	{
		// Blending is on and depth testing always passes for the smoke, explosion and power-up
		// draws.
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		Square.bindArrayBuffer();
        for (int i = 0; i < elements.size(); i++) {
            Element el = elements.get(i);
            if (el instanceof EnemyShip)
            	el.renderTransparent(projectionMatrix, viewMatrix);
        }        

        int velkost = booms.size();
        for (int i = 0; i < velkost; i++)
        {
            Boom b = booms.get(i);
            if (b != null)
                b.render(projectionMatrix, viewMatrix);
        }
		
		// The power-up is drawn only while displayed, after binding its shared model.
		if (powerUP != null && powerUP.displayed){
			PowerUpBox.model.bindArrayBuffer();
			powerUP.renderTransparent(projectionMatrix, viewMatrix);
		}
		
		// Restores the blend state and the GL_LEQUAL depth test for later passes.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		return 1;
	}

	/**
	 * Sky dome and day colour are set before the base setup; water is attached to each ship only
	 * after EnemyShip.setOGL has prepared the static resources.
	 */
	public void setOGL()
	{
		gameActivity.activeScene.setSkyDome(context, "textures/sky_sunset256.png");
		gameActivity.activeScene.setDayColor(Scene.SUN_SET);
		super.setOGL();
		PowerUpBox.setOGL(context);
		EnemyShip.setOGL(context);
		
        for (int i = 0; i < elements.size(); i++) {
            Element el = elements.get(i);
            if (el instanceof EnemyShip)
            {
            	((EnemyShip)el).addWater();
            }
        }
	}	
	public void unsetOGL()
	{
		super.unsetOGL();
		PowerUpBox.unsetOGL();
		EnemyShip.unsetOGL();
	}
	
	/**
	 * Vessel and power-up sounds go into the shared soundPool; unloadSound releases the same two
	 * sets.
	 */
	public void loadSounds()
	{
		super.loadSounds();
		Vessel.loadSound(this.soundPool, context);
		PowerUpBox.loadSound(soundPool, context);
	}	
	public void unloadSound()
	{
		super.unloadSound();
		
		Vessel.unloadSound(soundPool);
		PowerUpBox.unloadSound(soundPool);
	}	
}
