/*
 * Runs a scenario with six enemy warships on separate routes and two power-up boxes at fixed
 * points. load builds the ships with first-shot delays taken from a shuffled 1..6 permutation, so
 * each ship starts firing in its own ten-second slot, between 10 and 60 seconds in. Each frame,
 * update advances every element and drops ships whose vessel has gone under water. It then tests
 * every torpedo for hits and counts the ships and enemy torpedoes left, both for the on-screen
 * counter and for the win check. The nested EnemyShip keeps its model and smoke billboard in
 * static fields, so its load must run before any ship is built and its setOGL before anything is
 * drawn.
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
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario7 extends Scenario {

	public static String name = "scenario_05";
	
	private short enemy_torp_count = 0;
	
	public static String[] hintText(Context context) {
		return new String[] {
			context.getString(R.string.hint_scenario7a),
			context.getString(R.string.hint_scenario7b)
		};
	}
	
	public static Bitmap thumbnail(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario07);
	}

	public Scenario7(GameActivity gameActivity) {
		super(gameActivity);
	}

	@Override
	public void load() {
		super.load();
		loadMusic("sound/ponorka_theme11.ogg", context);
		
		// EnemyShip's constructor reads the static model and smoke billboard, so they must be
		// loaded before the ships below are created.
		EnemyShip.load(context);
		int[] startDelays = create_permutation(6);
		
		EnemyShip enemyShip;
		// Route071 gets startDelays[1] and Route076 gets startDelays[0]; all six slots are used exactly once.
		enemyShip = new EnemyShip(soundPool, this, new Route071(), startDelays[1], torpedoModelData);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, new Route072(), startDelays[2], torpedoModelData);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, new Route073(), startDelays[3], torpedoModelData);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, new Route074(), startDelays[4], torpedoModelData);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, new Route075(), startDelays[5], torpedoModelData);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, new Route076(), startDelays[0], torpedoModelData);
		elements.add(enemyShip);
		
		PowerUpBox.load(context);
		
		// A box is drawn only while displayed is true; renderTransparent counts these flags to
		// decide whether to bind the box model at all.
		PowerUpBox powerUpBox = new PowerUpBox(this, new Vector3D(+0.0f, 0.0f, -18.0f), PowerUpBox.REPAIR_SUBMARINE);
		powerUpBox.displayed = true;
		elements.add(powerUpBox);

		powerUpBox = new PowerUpBox(this, new Vector3D(-16.0f, 0.0f, -4.0f), PowerUpBox.TANDEM_TORPEDO);
		powerUpBox.displayed = true;
		elements.add(powerUpBox);
		
		startMusic();
	}
	
	// random permutation of the values 1..size
	private int[] create_permutation(int size)
	{
		// Shuffles in place with a Fisher–Yates pass: each slot i swaps with a random slot from i
		// to the end, so every value 1..size appears exactly once. A size of zero or less yields
		// null.
		if( size>0 )
		{
			int[] zrazena_permutacia = new int[size];
			for(int i=0; i<size; i++)
				zrazena_permutacia[i] = i + 1;
		
			for(int i=0; i<size-1; i++)
			{
				// Math.random() is below 1, so k stays within i..size-1; for i=0, size=6 and a
				// draw of 0.5, k = 0 + (int)3.0 = 3.
				int k = i + (int)((double)(size-i) * Math.random());
				
				int t = zrazena_permutacia[k];
				zrazena_permutacia[k] = zrazena_permutacia[i];
				zrazena_permutacia[i] = t;
			}
			
			return zrazena_permutacia;
		}
		
		return null;
	}

	@Override
	public void update(long elapsedMS, float azimut, float polara, UniformGrid uniformGrid) {
		// Nothing advances once the scenario has left the in-progress state, so a finished game
		// freezes in place.
		if (scenarioState == SCENARIO_IN_PROGRESS) {
			beginUpdate(elapsedMS, azimut, polara, uniformGrid);
			int numOfElem = elements.size();
			// Ends as the number of enemy ships still afloat after this frame's updates.
			short count = 0;
			
			// update vsetkech objektov
			for (int i = 0; i < numOfElem; i++) {
				Element element = elements.get(i);
				element.update(elapsedMS, azimut, polara, uniformGrid);
				if (element.isDestroyed()) {
					// Removing an element shifts later ones down, so i and numOfElem are stepped
					// back to visit the element now in slot i and to stop at the new end.
					elements.remove(i);
					numOfElem--;
					i--;
				}else if( element instanceof EnemyShip )
					count++;
			}

			// Recounted from scratch each frame, so torpedoes that have left the list stop
			// counting.
			enemy_torp_count = 0;
			synchronized (torpedos) {
				int numOfTorpedos = torpedos.size();
				for (int i = 0; i < numOfTorpedos; i++) {
					Torpedo torpedo = torpedos.get(i);
					if( torpedo.affiliation == Torpedo.ENEMY )
						enemy_torp_count = (short) (enemy_torp_count + 1);
					// Hits come back as GameObjects; the inner loop maps each one back to its
					// Element by reference through elemToGameObj.
					ArrayList<GameObject> collided = torpedo.runCollisionTest(uniformGrid, this);
					for (int j = 0; j < collided.size(); j++) {
						for (int k = 0; k < elements.size(); k++) {
							Element element = elements.get(k);
							GameObject gobj = elemToGameObj(element);
							if (gobj == collided.get(j))
							{
								// Only the player's torpedoes open a box; an enemy torpedo hitting
								// one does nothing here.
								if ((element instanceof PowerUpBox) && torpedo.affiliation == Torpedo.ALLY)
								{
									PowerUpBox pub = (PowerUpBox) element;
									pub.activate(soundPool, this);
								}

								if (element instanceof EnemyShip)
								{ 
									// The torpedo's offset from the hull is projected onto the
									// direction (cos, -sin) of the ship's uholOkoloY and scaled by
									// 0.85; with angle 0 and sx = 1 this stores 0.85.
									// EnemyShip.update turns the stored value back into an x/z
									// offset along that same direction to place its smoke.
									float sx = + torpedo.position.x - gobj.position.x;
									float sz = + torpedo.position.z - gobj.position.z;
									((EnemyShip)element).smk_pos_in_shp = 0.85f*(float)(sx * Math.cos(gobj.uholOkoloY) - Math.sin(gobj.uholOkoloY) * sz); //vypocet pozicie kouzu, pre ak sa lod potopi, zanechanej na mieste zasahu
								}
							}
						}
					}
				}
			}
			// The counter exists only outside VR mode and is skipped while it is null.
			if( ! GameVars.VR_MODE )
			{
				UserInterface uiInstance = UserInterface.getInstance();
				if( uiInstance.enemyCountDisplay != null )
					uiInstance.enemyCountDisplay.nastav_pocet((int) count, (int) enemy_torp_count, 0);
			}
		
			// Victory needs both the fleet and its torpedoes gone, so one last enemy torpedo still
			// running delays the win; submarine damage of 100 or more blocks it.
			if (count == 0 && enemy_torp_count == 0 && subm_damage < 100)
				finishScenario(SCENARIO_SUCCEEDED);
		}
	}

	@Override
	protected GameObject elemToGameObj(Element element) {
		// Gives the collision object for each element type that can be hit; any other element
		// yields null.
		if( element instanceof PowerUpBox)
			return ((PowerUpBox)element).object;
		if( element instanceof EnemyShip)
			return ((EnemyShip)element)._lod1;
		return null;
	}

	@Override
	public void renderSolid(float[] projectionMatrix, float[] viewMatrix) {
		// Each model's buffer is bound once before drawing every instance that uses it. Torpedoes
		// and their water go first, then the ships.
		torpedoModelData.bindArrayBuffer();
		int numOfTorpedos = torpedos.size();
		for (int i = 0; i < numOfTorpedos; i++)
			torpedos.get(i).renderObject(projectionMatrix, viewMatrix);

		if (_voda_pod_objektom != null)
		{
			_voda_pod_objektom.bindArrayBuffer();
			for (int i = 0; i < numOfTorpedos; i++)
				torpedos.get(i).renderWater(projectionMatrix, viewMatrix);
		}
		int numOfElem = elements.size();
		
		if( _voda_pod_objektom != null )
			for (int i = 0; i < numOfElem; i++) {
				Element element = elements.get(i);
				if (element instanceof EnemyShip)
					((EnemyShip) element).renderSolid(_voda_pod_objektom, projectionMatrix, viewMatrix);
			}
	
		EnemyShip._bojova_lod_typ1.bindArrayBuffer();
		for (int i = 0; i < numOfElem; i++) {
			Element element = elements.get(i);
			if (element instanceof EnemyShip)
				((EnemyShip) element).renderSolid(EnemyShip._bojova_lod_typ1, projectionMatrix, viewMatrix);
		}
	}

	@Override
	public int renderTransparent(float[] projectionMatrix, float[] viewMatrix) {
		// Depth testing is forced to always pass and blending is turned on for smoke, booms and
		// boxes; both are restored to GL_LEQUAL and off before returning.
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_BLEND);
		 
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		Square.bindArrayBuffer();
		short count = 0;
		// One pass draws the ship smoke with the square buffer bound and counts displayed boxes
		// for the later pass.
		for (int i = 0; i < elements.size(); i++) {
			Element element = elements.get(i);
			if (element instanceof PowerUpBox)
			{
				boolean displayed = ((PowerUpBox)element).displayed; 
				if (displayed) count++;
			}
			else if (element instanceof EnemyShip)
				element.renderTransparent(projectionMatrix, viewMatrix);
		}
		int numOfBooms = booms.size();
		for (int i = 0; i < numOfBooms; i++) {
			Boom boom = booms.get(i);
			if (boom != null)
				boom.render(projectionMatrix, viewMatrix);
		}
		// The box model is bound only when at least one box is displayed; every box element is
		// then asked to render.
		if (count > 0) {
			PowerUpBox.model.bindArrayBuffer();
			for (int i = 0; i < elements.size(); i++) {
				Element element = elements.get(i);
				if (element instanceof PowerUpBox)
					element.renderTransparent(projectionMatrix, viewMatrix);
			}
		}
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		return 1;
	}

	@Override
	public void setOGL() {
		// Sky dome and day color are set on the scene before the base setup; the static box and
		// ship resources are prepared after it.
		gameActivity.activeScene.setSkyDome(context, "textures/skydom256.png");
		gameActivity.activeScene.setDayColor(Scene.NOON);
		super.setOGL();
		
		PowerUpBox.setOGL(context);
		EnemyShip.setOGL(context);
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
		PowerUpBox.loadSound(soundPool, context);
	}

	@Override
	public void unloadSound() {
		super.unloadSound();
		PowerUpBox.unloadSound(soundPool);
	}

	/**
	 * An enemy warship built around a Vessel on a Route. It emits smoke once damaged and launches
	 * enemy torpedoes into the scenario's shared torpedo list on a countdown.
	 */
	private static class EnemyShip extends Element {

		private Vessel _lod1;
		private SoundPool soundPool;
		private static ModelData _bojova_lod_typ1;
		private static Billboard smoke;
		
		private ArrayList<Torpedo> torpedos;
		private ModelData torpedoModel;
		
		private long delay;
		
		/**
		 * Signed distance along the ship's axis where smoke is emitted; written by
		 * Scenario7.update on each torpedo hit and zero until then.
		 */
		private float smk_pos_in_shp;
		
		private Particles smoke_particles;
		
		private EnemyShip(SoundPool soundPool, Scenario owner, Route route, int delay, ModelData torpmodel) {
			super(owner);
			this.torpedos = owner.torpedos;
			this.soundPool = soundPool;
			_lod1 = new Vessel(_bojova_lod_typ1, route, this.soundPool, Vessel.MILITARY_LEVEL2);
			// Smoke uses 8 particles of size 8 at viewport resolutions up to 512, and 32 particles
			// of size 4 above that.
			int slots = 8;
			if( GameVars.VIEW_PORT_RESOLUTION>512 )
				slots = 32;
			smoke_particles = new Particles(slots, _lod1.position, new Vector3D(0f, 0.0012f, 0f), smoke);
			smoke_particles.spread = 0.0002f;
			float size = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 4.0f : 8.0f;
			smoke_particles.setSize(size);
			
			// delay is reduced by elapsedMS in update. A permutation value of 3 becomes 30000.
			delay = delay * 10000;
			this.delay = delay;
			
			this.torpedoModel = torpmodel;
		}

		@Override
		public boolean isDestroyed() {
			// Once the vessel is under water, the scenario removes this element during the same
			// update pass.
			return _lod1.podVodou;
		}
		
		@Override
		public void update(long elapsedMS, float azimut, float polara, UniformGrid uniformGrid) {
			_lod1.update(elapsedMS, azimut, polara, uniformGrid);
			// A non-negative trvanie means the smoke is running, so it follows the ship's current
			// position and heading at height 0.18.
			if( smoke_particles.trvanie >= 0 )
			{
				float sx = + (float)Math.cos(_lod1.uholOkoloY) * smk_pos_in_shp;
				float sz = - (float)Math.sin(_lod1.uholOkoloY) * smk_pos_in_shp;
				smoke_particles.updatePos(_lod1.position.x + sx, 0.18f, _lod1.position.z + sz);
				smoke_particles.update(elapsedMS, azimut, polara);
			}
			// Smoke with 200 to 1000 left is topped back up to 2000, so it keeps going while the
			// ship floats. The check below runs afterwards and caps it at 200 once the ship has
			// sunk past -0.2, letting it die out.
			if( smoke_particles.trvanie > 200 && smoke_particles.trvanie<1000)
				smoke_particles.trvanie = 2000;
			if( _lod1.position.y < -0.200f )
			{
				if( smoke_particles.trvanie > 200 )
					smoke_particles.trvanie = 200;
			}
			else if( smoke_particles.trvanie < 0 && ! _lod1.potapamSa && _lod1.isDamaged() )
			{
				float sx = + (float)Math.cos(_lod1.uholOkoloY) * smk_pos_in_shp;
				float sz = - (float)Math.sin(_lod1.uholOkoloY) * smk_pos_in_shp;
				smoke_particles.updatePos(_lod1.position.x + sx, 0.18f, _lod1.position.z + sz);
				smoke_particles.start(2000, azimut, polara);
			}
			
			// The countdown runs only while the ship is above -0.2 and fewer than ten torpedoes of
			// either side are in the shared list.
			if( this.torpedoModel != null && _lod1.position.y >= -0.200f && torpedos.size() < 10 )
			{
				delay -= elapsedMS;
				if( delay < 0 )
				{
					// The torpedo starts at 95% of the ship's position, with its heading taken
					// from atan2(z, -x) of that point.
					float x = _lod1.position.x * 0.95f;
					float z = _lod1.position.z * 0.95f;
					float azimutEnemy = (float)Math.atan2(z, -x);
					Torpedo torp = new Torpedo(azimutEnemy, owner.context, Torpedo.ENEMY, null);
					torp.setPosition(x, -0.15f, z);
					torpedos.add(torp);
					if( Scenario._voda_pod_objektom != null )
						torp.addWater(Scenario._voda_pod_objektom);
					int elementCount = owner.elements.size();
					// The next shot waits 3000 ms per element plus a random part of up to 10000 ms
					// per element plus one. With 8 elements that is 24000 ms plus up to 90000 ms,
					// so the gaps shrink as elements are removed.
					delay = 3000 * elementCount + (int)((10000.0*(elementCount+1))*Math.random());
				}
			}
		}

		@Override
		public void renderSolid(ModelData modelData, float[] projectionMatrix, float[] viewMatrix) {
			if (modelData == _bojova_lod_typ1)
				_lod1.renderObject(projectionMatrix, viewMatrix);
		}

		@Override
		public void renderTransparent(float[] projectionMatrix, float[] viewMatrix) {
			smoke_particles.render(projectionMatrix, viewMatrix);
		}

		/**
		 * Must run before any EnemyShip is constructed, since the constructor reads both static
		 * fields.
		 */
		public static void load(Context context) {
			smoke = new Billboard();
			
			// load models
			_bojova_lod_typ1 = new ModelData("models/battleship1geom.data", context);
		}

		public static void setOGL(Context context) {
			// Needs a live GL context. The smoke gets equal red, green and blue weights of 0.4 and
			// an alpha of 0.6.
			_bojova_lod_typ1.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/battleship1.png");
			
			smoke.setOGL(context);
			smoke.addTexture(TextureHelper.loadTexture(context, "textures/smoke32.png"));
			smoke.setColorWeights(0.4f, 0.4f, 0.4f, 0.6f);
		}

		public static void unsetOGL() {
			_bojova_lod_typ1.unsetOGL();
			smoke.unsetOGL();
		}
	}
}
