/*
 * Runs a one-ship scenario. load builds three floating text panels, one enemy battleship, the
 * torpedo model and the water model, then starts the music. Each update moves the enemy along and
 * counts the ships that are not sinking for the on-screen counter. It removes the enemy once its
 * vessel is under water, which finishes the scenario with success, and it starts smoke where a
 * torpedo's collision test returns that vessel. Drawing is split into a solid pass for the ship,
 * torpedoes and the water under them, and a transparent pass for smoke, booms and text. setOGL
 * relies on the texts, the water model and the enemy's static resources, all created during load.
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
import sk.obnevel.vr.game.periscope.renderer.TextTexture;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.GameObject;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario1 extends Scenario {

	/**
	 * Static, so it can be read without an instance, like hintText and thumbnail.
	 */
	public static String name = "scenario_01";

	/**
	 * Used only as a temporary while load builds panels; each panel is stored in texts, so
	 * afterwards the field refers to the last one.
	 */
	private TextTexture textTexture;
	private ModelData torpedoModel;

	/**
	 * Returns the two hint strings from resources in a fixed order, first the "a" hint, then the
	 * "b" hint.
	 */
	public static String[] hintText(Context context) {
		
		return new String[]{
				context.getString(R.string.hint_scenario1a),
				context.getString(R.string.hint_scenario1b)
		};		
	}
	
	public static Bitmap thumbnail(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario01);
	}
	
	public Scenario1(GameActivity context) {
		super(context);
	}

	@Override
	public void load() {

		scenarioState = SCENARIO_IN_PROGRESS;

		// A pool is created only when none exists, so a repeated load reuses the existing one.
		if (soundPool == null)
			createSoundPool();

    	loadMusic("sound/ponorka_theme02.ogg",context);
		
		// One glyph bitmap is decoded once and shared by all three text panels.
		Bitmap text_font = TextTexture.loadGlyphImg(
				"textures/font.png",context);
		
		textTexture = new TextTexture(text_font);
		textTexture.addLine(context.getResources().getString(R.string.message01));
		// The first panel gets a second line of spaces and slashes and sits centred ahead at z
		// -15, higher than the other two.
		textTexture.addLine("       \\/       ");
		textTexture.setPosition(new Vector3D(0.0f, 2.0f, -15.0f));
		texts.add(textTexture);
		
		textTexture = new TextTexture(text_font);
		textTexture.addLine(context.getResources().getString(R.string.message02));
		// The side panels sit symmetrically at x -10 and x 10, at the same depth and a lower
		// height.
		textTexture.setPosition(new Vector3D(-10.0f, 0.3f,-15.0f));
		texts.add(textTexture);
		
		textTexture = new TextTexture(text_font);
		textTexture.addLine(context.getResources().getString(R.string.message03));
		textTexture.setPosition(new Vector3D(10.0f, 0.3f,-15.0f));
		texts.add(textTexture);

		// Must run before the Enemy constructor, which passes the static lod_typ1 model to its
		// Vessel.
		Enemy.load(context);
		Enemy enemy = new Enemy(soundPool,this);
		elements.add(enemy);
		
		Torpedo.loadModel(context);
		torpedoModel = Torpedo.getModel();
		
		// Drawn under each torpedo in renderSolid and given its shaders and texture in setOGL.
		_voda_pod_objektom = new ModelData("models/voda_pod_lod_geom.data",context);	
		startMusic();
	}

	@Override
	public void update(long elapsedMilliSec, float heading, float tiltXZ, UniformGrid grid) {
		
		// Once the state is anything other than in progress, the frame changes nothing.
		if (this.scenarioState != SCENARIO_IN_PROGRESS)
			return;
		
		super.beginUpdate(elapsedMilliSec, heading, tiltXZ, grid);

		// The cast below assumes every element is an Enemy, which holds because load adds only one
		// element.
		int enemies = elements.size();
		pocet_nepriatel_lodi = 0;
		for (int i = 0; i < enemies; i++) {

			Enemy enemy = (Enemy)elements.get(i);
			// Counts ships that are not yet sinking, read before this frame's update moves them.
			if (!enemy.vessel.potapamSa)
				pocet_nepriatel_lodi++;
			enemy.update(elapsedMilliSec, heading, tiltXZ, grid);

			if (enemy.isDestroyed())
			{
				// Decrementing both i and enemies keeps the scan on the element that shifted into
				// slot i. With two enemies, removing index 0 sets i to -1, and the loop increment
				// brings it back to 0, the former index 1.
				elements.remove(i);
				enemies--;
				i--;
				// Success is declared as soon as the list empties, inside the same frame that
				// removed the last enemy.
				if (enemies == 0){
					finishScenario(SCENARIO_SUCCEEDED);
				}
			}
		}
		
		// The counter is only fed outside VR mode, and only when the interface has created it.
		if (!GameVars.VR_MODE)
		{
			UserInterface rozhranie = UserInterface.getInstance();
			if (rozhranie.enemyCountDisplay != null)
				rozhranie.enemyCountDisplay.nastav_pocet(pocet_nepriatel_lodi,0,0);				
		}

		int texty = texts.size();

		for (int i = 0; i < texty; i++) {
			TextTexture text = texts.get(i);
			text.update(heading, tiltXZ);
		}

		// The torpedo list is scanned under its own lock, so code that changes it under the same
		// lock cannot interleave with this pass.
		synchronized (torpedos)
		{
			for (int i = 0; i < torpedos.size(); i++)
			{
				Torpedo t = torpedos.get(i);

				// Each returned object is matched by reference against the enemies' vessels, so
				// only a hit on an Enemy's vessel starts smoke.
				ArrayList<GameObject> zasahnute_vessel = t.runCollisionTest(grid,this);
	
				for (int a = 0; a < zasahnute_vessel.size(); a++)
				{
					for (int ii = 0; ii < elements.size(); ii++)
					{
						if (elements.get(ii) instanceof Enemy)
						{
							Enemy nepriatel = (Enemy) elements.get(ii);
								
							if (nepriatel.vessel == zasahnute_vessel.get(a))
							{
								if (nepriatel.smoke_particles != null)
								{
									// Smoke is placed at the torpedo's x and z, and lowered by the
									// vessel's sinking amount. For example, potapanie -0.0001
									// gives 0.58 + 0.26 = 0.84 below the torpedo.
									nepriatel.smoke_particles.updatePos(t.position.x,
																		t.position.y - Math.abs(nepriatel.vessel.potapanie)*5800 - 0.26f,
																		t.position.z);
									nepriatel.smoke_particles.start(4000,heading,tiltXZ);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void renderSolid(float[] projectionMatrix, float[] viewMatrix) {

		int enemies = elements.size();

		// The ship model is bound once for all enemies; Enemy.renderSolid draws only when handed
		// this same model.
		Enemy.lod_typ1.bindArrayBuffer();
		for (int i = 0; i < enemies; i++)
		{
			Element z = elements.get(i);

			z.renderSolid(Enemy.lod_typ1,projectionMatrix, viewMatrix);
		}

		int torpedos_pocet = torpedos.size();
		// Torpedoes are drawn in two passes, the torpedo model and then the water model, so each
		// buffer is bound once, not once per torpedo.
		if (torpedos_pocet > 0)
		{
			torpedoModel.bindArrayBuffer();

			for (int i = 0; i < torpedos_pocet; i++)
			{
				Torpedo t = torpedos.get(i);
			
				t.renderObject(projectionMatrix,viewMatrix);
			}
	
			_voda_pod_objektom.bindArrayBuffer();
			for (int i = 0; i < torpedos_pocet; i++)
			{
				Torpedo t = torpedos.get(i);
				
				t.renderWater(projectionMatrix,viewMatrix);
			}
		}
	}

	@Override
	public int renderTransparent(float[] projectionMatrix, float[] viewMatrix) {

		int booms_pocet = booms.size();
		int texty = texts.size();

		boolean renderSmoke = false;
		int enemy_poc = elements.size();

		// Smoke counts as active while its trvanie is zero or more; the first active enemy is
		// enough.
		for (int i = 0; i < enemy_poc; i++)
		{
			Enemy n = (Enemy) elements.get(i);
			if (n.smoke_particles.trvanie >= 0)
			{
				renderSmoke = true;
				break;
			}
		}

		// Returns 0 without touching GL state when there is nothing transparent to draw, and 1
		// after a full pass.
		if (!renderSmoke && booms_pocet == 0 && texty == 0)
			return 0;

		// With the depth test set to always pass, and depth and colour cleared, transparent
		// objects are drawn in list order regardless of depth.
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

		// Smoke, booms and text are drawn as quads from the shared Square buffer.
		Square.bindArrayBuffer();

		for (int i = 0; i < elements.size(); i++)
		{
			Element element = elements.get(i);
			element.renderTransparent(projectionMatrix, viewMatrix);
		}

		for (int i = 0; i < booms_pocet; i++) {
			Boom b = booms.get(i);

			if (b != null)
				b.render(projectionMatrix, viewMatrix);
		}

		for (int i = 0; i < texty; i++) {
			TextTexture text = texts.get(i);
        	text.draw(projectionMatrix, viewMatrix);
		}
		// Blending off and GL_LEQUAL depth are restored for the next frame's solid pass.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		return 1;
	}

	@Override
	public void setOGL() {

		Square.setArrayBuffers();
		_voda_pod_objektom.setOGL("shaders/vodka.vert",
				"shaders/vodka.frag","textures/voda128.png");
		Torpedo.setOGL(context);

		// Each panel gets its GL setup; the first is built with 0.003 and every later one with
		// 0.004.
		for (int i = 0; i < texts.size(); i++)
		{
			texts.get(i).setOGL(this.context);

			if (i == 0)
			   texts.get(i).createTexture(0.003f);

			if (i>=1)
				texts.get(i).createTexture(0.004f);
		}

		// Booms are dropped each time GL is set up.
		booms.clear();

		Enemy.setOGL(context);
	
		gameActivity.activeScene.setSkyDome(context,"textures/skydom256.png");
	}

	@Override
	public void loadSounds() {
		Boom.loadSound(soundPool, context);
		Torpedo.loadSound(soundPool, context);
		loadClickSound();
	}

	@Override
	public void unloadSound() {

		Boom.unloadSound(soundPool);
		Torpedo.unloadSound(soundPool);
		unloadClickSound();
	}

	@Override
	public void unsetOGL()
	{
		for (int i = 0; i < texts.size(); i++)
			texts.get(i).unsetOGL();

		Enemy.unsetOGL();
		// Enemy resources are released before the base class releases its own.
		super.unsetOGL();
	}

	/**
	 * Wraps one Vessel following Route01, plus a smoke emitter that trails it. Its static model
	 * and Billboard are shared through load, setOGL and unsetOGL.
	 */
	private static class Enemy extends Element {

		/**
		 * Shared by every Enemy; load must assign it before any constructor runs.
		 */
		private static ModelData lod_typ1;
		/**
		 * Each constructor assigns a new Billboard here; setOGL and unsetOGL act on the one
		 * assigned last.
		 */
		private static Billboard smoke;

		private Particles smoke_particles;
		/**
		 * Per-update emitter offsets: rise 0.008 while trvanie is below 250, then sink 0.0015.
		 */
		private Vector3D moveSmokeUP = new Vector3D(0.0f, 0.008f, 0.0f);
		private Vector3D moveSmokeDOWN = new Vector3D(0.0f, -0.0015f, 0.0f);

		private Vessel vessel;
		private SoundPool soundPool;

		private Enemy(SoundPool soundPool, Scenario scene) {
			super(scene);

			this.soundPool = soundPool;
			vessel = new Vessel(Enemy.lod_typ1, new Route01(), this.soundPool, Vessel.MILITARY_LEVEL1);

			smoke = new Billboard();
			// 16 particles, emitted from the vessel's position with a slight upward drift and a
			// small spread.
			smoke_particles = new Particles(16, vessel.position, new Vector3D(0.0f, 0.001f, 0.0f), smoke);
			smoke_particles.spread = 0.0001f;
			smoke_particles.setSize(7f);
		}

		/**
		 * An enemy counts as destroyed only once its vessel is fully under water, not when hit.
		 */
		public boolean isDestroyed() {
			return vessel.podVodou;
		}

		public void update(long elapsedMilliSec, float heading, float tiltXZ, UniformGrid grid)
		{
			vessel.update(elapsedMilliSec,heading,tiltXZ,grid);

			smoke_particles.update(elapsedMilliSec,heading,tiltXZ);

			// For example, at trvanie 100 the emitter moves up 0.008; at 300 it moves down 0.0015.
			if (smoke_particles.trvanie < 250)
				smoke_particles.moveEmitter(moveSmokeUP);
			else
				smoke_particles.moveEmitter(moveSmokeDOWN);

		}

		@Override
		public void renderSolid(ModelData model,float[] projectionMatrix, float[] viewMatrix) {

			// Draws only when called with its own model, so calls made for any other model draw
			// nothing.
			if (model == Enemy.lod_typ1)
				vessel.renderObject(projectionMatrix,viewMatrix);
		}

		@Override
		public void renderTransparent(float[] projectionMatrix,float[] viewMatrix)
		{
			smoke_particles.render(projectionMatrix, viewMatrix);
		}

		public static void load(Context cnt) {
			lod_typ1 = new ModelData("models/battleship1geom.data",cnt);
		}

		public static void setOGL(Context cnt) {

			lod_typ1.setOGL("shaders/lod.vert",
					"shaders/lod.frag",
					"textures/battleship1.png");

			smoke.setOGL(cnt);
			smoke.addTexture(TextureHelper.loadTexture(cnt,"textures/smoke32.png"));
			smoke.setColorWeights(0.5f, 0.5f, 0.5f, 0.6f);
		}

		public static void unsetOGL() {
			lod_typ1.unsetOGL();
			smoke.unsetOGL();
		}
	}
	
}
