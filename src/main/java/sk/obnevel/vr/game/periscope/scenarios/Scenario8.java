/*
 * Runs a scenario with four enemy ships that patrol two-point loops and lay mines, three civilian
 * cargo ships and one triple-torpedo box. All per-frame simulation is left to the base
 * Scenario.update; this class only reads its ship and mine counters to decide success or failure.
 * Rendering binds each shared model once and draws every element of that type. setOGL gives the
 * enemy ships their water after the GL resources are set up.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.opengl.GLES20;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.R;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.scene.CargoShip;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.EnemyShip1;
import sk.obnevel.vr.game.periscope.scene.Mina;
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario8 extends Scenario {

	public static String name = "scenario_08";
	public static String[] hintText(Context context) {
		return new String[] {
				context.getString(R.string.hint_scenario8a),
				context.getString(R.string.hint_scenario8b)
		};
	}
	
	public static Bitmap thumbnail(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario08);
	}

	public Scenario8(GameActivity gameActivity) {
		super(gameActivity);
	}

	private ModelData minaModelData;

	@Override
	public void load() {
		super.load();
		loadMusic("sound/ponorka_theme02.ogg", context);
		EnemyShip.load(context);
		Mina.load(context);
		// Kept for renderSolid, because mines join elements only at run time, as ships lay them.
		minaModelData = Mina.getModel();
		CivilianShip.load(context);

		EnemyShip enemyShip;

		// The number passed picks each ship's route in createRoute.
		enemyShip = new EnemyShip(soundPool, this, 1);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, 2);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, 3);
		elements.add(enemyShip);
		enemyShip = new EnemyShip(soundPool, this, 4);
		elements.add(enemyShip);

		CivilianShip civilianShip = new CivilianShip(soundPool, this, 1);
		elements.add(civilianShip);
		civilianShip = new CivilianShip(soundPool, this, 2);
		elements.add(civilianShip);
		civilianShip = new CivilianShip(soundPool, this, 3);
		elements.add(civilianShip);
		
		PowerUpBox.load(context);
		
		PowerUpBox powerUpBox = new PowerUpBox(this, new Vector3D(-0.100f, 0.0f, -12.0f), PowerUpBox.TRIPLE_TORPEDO);
		powerUpBox.displayed = true;
		elements.add(powerUpBox);
		
		startMusic();
	}

	@Override
	public void update(long elapsedMS, float azimut, float polara, UniformGrid uniformGrid) {
		if (scenarioState == SCENARIO_IN_PROGRESS) {
			super.update(elapsedMS, azimut, polara, uniformGrid);
			// Success needs no enemy ships or mines, all three civilian ships still counted and
			// none of them sinking; while one is sinking the scenario neither wins nor fails. Any
			// drop below three civilian ships fails it, even while enemies remain.
			if ((pocet_nepriatel_lodi == 0 && pocet_civilnych_lodi == 3 && pocet_min == 0)) {
			    if (pocet_potapajuc_civ_lodi == 0)
			    	finishScenario(SCENARIO_SUCCEEDED);
			} else if (pocet_civilnych_lodi < 3)
				finishScenario(SCENARIO_FAILURE);
		}
	}

	@Override
	public void renderSolid(float[] projectionMatrix, float[] viewMatrix) {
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
	
		// Enemy ships share one model, bound once here and passed to each ship's renderSolid.
		EnemyShip.bindArrayBuffer();
		for (int i = 0; i < numOfElem; i++) {
			Element element = elements.get(i);
			if (element instanceof EnemyShip)
				((EnemyShip) element).renderSolid(EnemyShip.getModelData(), projectionMatrix, viewMatrix);
		}
		
		CivilianShip.bindArrayBuffer();
		for (int i = 0; i < numOfElem; i++) {
			Element element = elements.get(i);
			if (element instanceof CivilianShip)
				((CivilianShip) element).renderSolid(CivilianShip.getModelData(), projectionMatrix, viewMatrix);
		}

		// Mines are drawn with the model saved in load.
		minaModelData.bindArrayBuffer();
		for (int i = 0; i < numOfElem; i++) {
			Element element = elements.get(i);
			if (element instanceof Mina)
				element.renderSolid(minaModelData, projectionMatrix, viewMatrix);
		}
	}

	@Override
	public int renderTransparent(float[] projectionMatrix, float[] viewMatrix) {
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_BLEND);
		
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

		Square.bindArrayBuffer();
		short count = 0;
		for (int i = 0; i < elements.size(); i++) {
			Element element = elements.get(i);
			if (element instanceof PowerUpBox)
			{
				boolean displayed = ((PowerUpBox)element).displayed; 
				if (displayed) count++;
			}
			else if ((element instanceof EnemyShip) || (element instanceof CivilianShip))
					element.renderTransparent(projectionMatrix, viewMatrix);
		}
		int numOfBooms = booms.size();
		for (int i = 0; i < numOfBooms; i++)
			booms.get(i).render(projectionMatrix, viewMatrix);

		// The box model is bound only when at least one box is displayed.
		if (count > 0)
		{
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
		gameActivity.activeScene.setSkyDome(context, "textures/skydom_island512.png");
		gameActivity.activeScene.setDayColor(Scene.NOON);

		super.setOGL();
		
		PowerUpBox.setOGL(context);
		EnemyShip.setOGL(context);
		CivilianShip.setOGL(context);
		
		// Water is attached to each enemy ship only after the base and ship GL setup above has
		// run.
		for( int i=0; i<elements.size(); i++ )
		{
			Element element = elements.get(i);
			if (element instanceof EnemyShip )
				((EnemyShip) element).addWater();
		}
	}

	@Override
	public void unsetOGL() {
		super.unsetOGL();
		EnemyShip.unsetOGL();
		CivilianShip.unsetOGL();
		PowerUpBox.unsetOGL();
	}

	@Override
	public void loadSounds() {
		super.loadSounds();
		// Vessel sounds are loaded here alongside the box sounds and released in unloadSound.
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
	 * A cargo ship whose two-point route is built from its number 1 to 3; both points get velocity
	 * 0.
	 */
	private static class CivilianShip extends CargoShip {

		private CivilianShip(SoundPool soundPool, Scenario owner, int lod) {
			super(soundPool, owner, createRoute(lod));
		}

		private static Route createRoute(int lod) {
			// For lod 3 the route starts at (5, -20) and its next point is (30, 0); lod 1 gives
			// (-5, -20), then (-10, 0).
			Route route = new Route(lod * 5 - 10, -20f);
			route.start.velocity = 0.0f;
			route.start.next = new Route.Target(lod * 20 - 30, 0f);
			route.start.next.velocity = 0.0f;
			return route;
		}
	}
	
	/**
	 * An enemy ship that patrols a looping route and lays mines through launchMine, tracking at
	 * most one mine at a time.
	 */
	private static class EnemyShip extends EnemyShip1 {
		static final float speed = 0.0012f;
		/**
		 * Countdown in ms to the next mine; update reduces it only while no mine is being tracked.
		 */
		private long time_interval = 50000;
		/**
		 * The mine this ship is waiting on; while it is set, no new mine is laid.
		 */
		Mina mina = null;
		
		private EnemyShip(SoundPool soundPool, Scenario owner, int lod) {
			super(soundPool, owner, createRoute(lod), Scenario._voda_pod_objektom);
		}

		private static Route createRoute(int lod) {
			float speedA, speedB;
			// lod 1 to 4 becomes 0 to 3. turn sets the sign of x through 80*turn - 40, and leg
			// picks the row, z = -8 or z = -33.
			lod--;
			int turn = lod / 2;
			int leg = lod % 2;
			// Example: lod 4 gives turn 1 and leg 1, so x = 40 * (0.8 + 1/2.8) ≈ 46.3, z = -33 and
			// start speed 0.9 * 0.9 * 0.0012 = 0.000972. The second point moves x by 12 * (-1)^1,
			// to about 34.3.
			float x = (80 * turn - 40) * (0.8f + leg / 2.8f);
			float z = -8 + -25 * leg;
			Route route = new Route(x, z);
			speedA = 0.4f + turn * 0.5f;
			speedB = 0.4f + leg * 0.5f;
			route.start.velocity = speedA * speedB * speed;
			// Far-row ships shift the second point 12 along x, with the sign taken from turn;
			// near-row ships shift it 10 further toward negative z.
			if (leg > 0) {
				x += 12 * Math.pow(-1, turn);
			} else {
				z -= 10f;
			}
			route.start.next = new Route.Target(x, z);
			route.start.next.velocity = 0.3f * speed;
			// Linking the second target back to the start makes the route loop between the two
			// points. The second point's velocity is 0.3 times the base speed.
			route.start.next.next = route.start;
			return route;
		}

		public static void setOGL(Context context) {
			EnemyShip1.setOGL(context);
			Mina.setOGL(context);
		}

		public static void unsetOGL() {
			EnemyShip1.unsetOGL();
			Mina.unsetOGL();
		}
		
		@Override
		public void update(long elapsedMS, float azimut, float polara, UniformGrid uniformGrid) {
			super.update(elapsedMS, azimut, polara, uniformGrid);
			if (mina == null) {
				double r = Math.random();
				// The countdown runs at a random rate from 0 to 10 times elapsedMS, so mine
				// spacing varies.
				time_interval -= elapsedMS * (10 * r);
				if (time_interval < 0) {
					Vector3D rel = new Vector3D(0, 0, -20);
					// The same random draw that drove the countdown is passed as y to launchMine.
					float y = (float)r;
					mina = launchMine(rel, y);
					owner.elements.add(mina);
					// A draw below 0.3 releases the mine at once and waits 100000 ms. Otherwise
					// the ship keeps the mine and lays no other until it is destroyed, then
					// restarts at 50000 ms. For example, r = 0.2 releases the mine, while r = 0.5
					// holds it.
					if (r < 0.3) {
						mina = null;
						time_interval = 100000;
					}
				}
			} else {
				if (mina.isDestroyed()) {
					mina = null;
					time_interval = 50000;
				}
			}
		}
	}
}
