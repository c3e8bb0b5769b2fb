/*
 * A periscope scenario with one enemy battleship that follows Route05 and drops mines along part
 * of the route, while torpedoes can hit the ship or detonate mines. load must run before setOGL,
 * because EnemyShip.setOGL uses the ship model created in load and the smoke billboard created in
 * the EnemyShip constructor. Each frame, update culls sunk elements, counts ships and mines for
 * the on-screen display and resolves torpedo hits. Drawing is split into a solid pass (torpedoes,
 * water, ship, mines) and a transparent pass (smoke, explosions).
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
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Particles;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.GameObject;
import sk.obnevel.vr.game.periscope.scene.Mina;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario5 extends Scenario {

	public static String name = "scenario_03";
	private ModelData minaModel;
	
	public static Bitmap thumbnail(Context context) { return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario05); }
	
	public static String[] hintText(Context activity) { return new String[]{ activity.getString(R.string.hint_scenario5a), activity.getString(R.string.hint_scenario5b) }; }
	
	
	public Scenario5(GameActivity ga) { super(ga); }

	
	@Override
	public void load() {
		super.load();

		// The theme is loaded here and only started at the end of load, once the ship and mine
		// models exist.
		loadMusic("sound/ponorka_theme02.ogg", context);
		
		EnemyShip.load(context);
		EnemyShip s2 = new EnemyShip(soundPool,this);
		
		
		elements.add(s2);
		
		Mina.load(context);
		// The mine model is cached here so renderSolid can bind it once and then draw every mine.
		minaModel = Mina.getModel();

		startMusic();
	}
	

	
	@Override
	public void update(long tDelta, float eye_orientX, float eye_orientY, UniformGrid grid) {
		if( scenarioState != SCENARIO_IN_PROGRESS ) return;
		
		beginUpdate(tDelta, eye_orientX, eye_orientY, grid);
		
		
		
		// The counters are rebuilt from scratch each frame, so a ship that is sinking or removed
		// drops out of the display at once.
		pocet_nepriatel_lodi = 0;
		pocet_min=0;
		
		
		
		int l = elements.size();
		for(int n=0; n<l; n++) {
			Element e = elements.get(n);
			// Removing the element shifts the list, so n and l are stepped back to avoid skipping
			// the next element. The scenario succeeds only when removing an element empties the
			// whole list (ship and every mine) while submarine damage is below 100.
			if( e.isDestroyed() ) {
				elements.remove(n);
				n--;
				l--;
				if( l==0 && subm_damage<100 ) 
					finishScenario(SCENARIO_SUCCEEDED);
			} else if(e instanceof EnemyShip) {
				if( !((EnemyShip)e)._lod1.potapamSa ) pocet_nepriatel_lodi++;
			} else if(e instanceof Mina) {
				pocet_min++;
			}
			
			e.update(tDelta, eye_orientX, eye_orientY, grid);
		} 
		

		if( !GameVars.VR_MODE) {
			UserInterface ui = UserInterface.getInstance();
			if( ui.enemyCountDisplay != null ) {
				ui.enemyCountDisplay.nastav_pocet(pocet_nepriatel_lodi,pocet_nepriatel_torped,pocet_min);
			}
		}
		
		
		
		synchronized(torpedos) {
			for(int a=0, al=torpedos.size(); a<al; a++) {
				Torpedo t = torpedos.get(a);
				// Colliders are matched to elements by object identity, using the GameObject that
				// elemToGameObj exposes for each element.
				ArrayList<GameObject> colliders = t.runCollisionTest(grid, this);
				for(int b=0; b<colliders.size(); b++) {
					for(int i=0; i<elements.size(); i++) {
						Element el = elements.get(i);
						GameObject go = elemToGameObj(el);
						if( go == colliders.get(b) ) {
							if( el instanceof EnemyShip ) {
								// miesto zasahu pozdlz lode, odtial sa zobrazuje dym
								float dx = t.position.x-go.position.x;
								float dz = t.position.z-go.position.z;
								float alfa = go.uholOkoloY;
								((EnemyShip)el).smk_pos_in_shp = (float) (dx*Math.cos(alfa) - Math.sin(alfa)*dz) * 0.85f;
							} if( el instanceof Mina ) {
								// A mine hit deactivates the torpedo, and it scores 50 only when
								// the torpedo is the player's ally torpedo.
								t.active = false;
								((Mina)el).hit();
								if( t.affiliation==Torpedo.ALLY ) 
									addScore(50);
							}
						}
					}
				}
			}
		}

	}
	

	@Override
	protected GameObject elemToGameObj(Element element) { 
		// Other element types map to null, so they never match a torpedo collider.
		if( element instanceof EnemyShip ) {
			return ((EnemyShip)element)._lod1;
		} else if( element instanceof Mina ) {
			return ((Mina) element).mina_obj;	
		}
		
		return null;
	}
	
	
	
	@Override
	public void renderSolid(float[] projectionMtx, float[] viewMtx) {
		
		
		// Each model's buffer is bound once before all objects that share it are drawn.
		torpedoModelData.bindArrayBuffer();
		for(int i=0, l=torpedos.size(); i<l; i++)
			torpedos.get(i).renderObject(projectionMtx, viewMtx);
		
		if( _voda_pod_objektom!=null ) {
			
			_voda_pod_objektom.bindArrayBuffer();
			for(int i=0, l=torpedos.size(); i<l; i++)
				torpedos.get(i).renderWater(projectionMtx, viewMtx);
		}
		
		int l = elements.size();
		// Ship water is drawn only if the shared under-object water model exists. The same count l
		// is reused for the later loops.
		if( _voda_pod_objektom!=null )
			for(int n=0; n<l; n++) {
				Element e = elements.get(n);
				if( e instanceof EnemyShip )
					e.renderSolid(_voda_pod_objektom, projectionMtx, viewMtx);
			}
		
		EnemyShip._bojova_lod_typ1.bindArrayBuffer();
		for(int n=0; n<l; n++) {
			Element e = elements.get(n);
			if( e instanceof EnemyShip )
				e.renderSolid(EnemyShip._bojova_lod_typ1, projectionMtx, viewMtx);
		}

		minaModel.bindArrayBuffer();
		for(int n=0; n<l; n++) {
			Element e = elements.get(n);
			if( e instanceof Mina ) 
				e.renderSolid(minaModel, projectionMtx, viewMtx);
		}	
	}
	
	
	
	@Override 
	public int renderTransparent(float[]  projectionMtx, float[] viewMtx) {
		
		// GL_ALWAYS makes smoke and explosion billboards draw regardless of depth. Blending and
		// the LEQUAL depth test are restored before returning.
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable( GLES20.GL_BLEND );
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		Square.bindArrayBuffer();
		for(int i=0; i<elements.size(); i++) 
			elements.get(i).renderTransparent(projectionMtx, viewMtx);
		
		for(int i=0, l=booms.size(); i<l; i++)
			booms.get(i).render(projectionMtx, viewMtx);
		
		GLES20.glDisable( GLES20.GL_BLEND );
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		
		return 1;
	}
	
	
	
	@Override
	public void setOGL() {
		super.setOGL();
		
		gameActivity.activeScene.setSkyDome(context, "textures/skydom256.png");
		
		// EnemyShip.setOGL also prepares the mine graphics. Each ship then gets the shared
		// under-object water attached.
		EnemyShip.setOGL(context);
		for(int n=0; n<elements.size(); n++) {
			Element e = elements.get(n);
			if( e instanceof EnemyShip)	
				((EnemyShip)e).addWater();
		}
	}
	
	
	
	@Override 
	public void loadSounds() {
		super.loadSounds();	
		Vessel.loadSound(soundPool, context);
	}
	
	
	@Override 
	public void unloadSound() {
		super.unloadSound();
		Vessel.unloadSound(soundPool);
	}	
	
	
	@Override
	public void unsetOGL() {
		super.unsetOGL();
		
		EnemyShip.unsetOGL();
	}	
	
	private static class EnemyShip extends Element  {
		
		/////////////////////////////static
		private static ModelData _bojova_lod_typ1 = null;
		private static Billboard smoke = null;
		
		public static void load(Context context) {
			_bojova_lod_typ1 = new ModelData("models/battleship1geom.data", context);
		}
		
		public static void setOGL(Context context) {
			
			_bojova_lod_typ1.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/battleship1.png");
			
			smoke.setOGL(context);
			smoke.addTexture(TextureHelper.loadTexture(context,"textures/smoke32.png"));
			smoke.setColorWeights(0.4f, 0.4f, 0.4f, 0.6f);
			
			Mina.setOGL(context);
		}
		
		public static void unsetOGL() {
			_bojova_lod_typ1.unsetOGL();
			
			smoke.unsetOGL();
			Mina.unsetOGL();
		}
		///////////////////////////////dynamic
		private final Route route = new Route05();
		/**
		 * The vessel that carries position, heading, damage and sinking state. isDestroyed and
		 * elemToGameObj both go through it.
		 */
		private Vessel _lod1;
		/**
		 * Countdown in milliseconds until the next mine. It starts at 0, so the first mine is
		 * dropped on the first frame inside the mining section.
		 */
		long mineTimer = 0;
		private Particles smoke_particles;
		/**
		 * Offset of the smoke source along the hull axis, set by the scenario from the last
		 * torpedo hit on this ship.
		 */
		private float smk_pos_in_shp;
		private SoundPool soundPool; 
		
		
		private EnemyShip(SoundPool s, Scenario sc) {
			super(sc);
			
			soundPool = s;
			_lod1 = new Vessel(EnemyShip._bojova_lod_typ1, route, soundPool, Vessel.MILITARY_LEVEL2);

			smoke = new Billboard();
			
			// Larger viewports get 48 smaller particles (size 4), and smaller ones get 16 larger
			// particles (size 8).
			int maxparticles = (GameVars.VIEW_PORT_RESOLUTION>512) ? 48 : 16;
			smoke_particles = new sk.obnevel.vr.game.periscope.renderer.Particles(maxparticles, _lod1.position, new Vector3D(0f,0.0012f,0f), smoke);
			smoke_particles.spread = 0.0002f;
			float particleSize = (GameVars.VIEW_PORT_RESOLUTION>512) ? 4.0f : 8.0f;
			smoke_particles.setSize(particleSize);
		}
		
		public void addWater() {
			_lod1.addWater(Scenario._voda_pod_objektom);
		}
		
		
		@Override 
		public boolean isDestroyed() {
			
			// The ship counts as destroyed only once its vessel is fully under water.
			return _lod1.podVodou;
		}
		
		
		@Override
		public void update(long elapsedMS, float azimut, float polara, UniformGrid grid) {
			
			// lod kladie miny, len ked je na vyznacenom useku trasy
			if( (route.start.position[0]+20.0f) < _lod1.position.x && (route.start.next.next.position[0]-20.0f) > _lod1.position.x ) {
				// this.mineTimer counts down by the frame delta. A ship below y -0.2 lays no mines.
				if( (this.mineTimer-=elapsedMS)<0 && _lod1.position.y>=-0.2f ) {
					// After each drop, the next mine comes 10 to 20 seconds later.
					this.mineTimer = (long)(Math.random()*10000)+10000;
					// The mine spot lies on the heading axis at 0.9 × model.min_X from the ship's
					// position. Example: with heading 0 and min_X = −5, the mine lands at
					// position.x − 4.5.
					Vector3D pos = new Vector3D((float)Math.cos(_lod1.uholOkoloY), 0, -(float)Math.sin(_lod1.uholOkoloY));
					pos.scale(_lod1.model.min_X*0.9f);
					pos.add(_lod1.position);
					owner.elements.add(new Mina(owner, pos));
				}
			}
			
			
			_lod1.update(elapsedMS, azimut, polara, grid);

			// A negative trvanie means no smoke is running. While it is running, the emitter
			// follows the hull point at smk_pos_in_shp, at a fixed height of 0.18.
			if( smoke_particles.trvanie>=0 ) {
				//ziskame smerovy vektor lode
				float smk_pozicia_smerX = (float)Math.cos(_lod1.uholOkoloY)*smk_pos_in_shp;
				float smk_pozicia_smerZ = (float)-Math.sin(_lod1.uholOkoloY)*smk_pos_in_shp;
				smoke_particles.updatePos(smk_pozicia_smerX+_lod1.position.x, 0.18f, smk_pozicia_smerZ+_lod1.position.z);
				smoke_particles.update(elapsedMS, azimut, polara);
			}
			// Pushing trvanie from the 200–1000 range back to 2000 keeps the smoke running while
			// the ship stays afloat.
			if( smoke_particles.trvanie>200 && smoke_particles.trvanie<1000 ) smoke_particles.trvanie=2000;	
			
			if( _lod1.position.y<-0.2f ) {
				// Once the ship is below −0.2, trvanie is capped at 200 so the smoke runs out. The
				// refill above then stops, because 200 is not greater than 200.
				if( smoke_particles.trvanie>200 ) smoke_particles.trvanie=200;
			} else {
				// poskodena lod zacne dymit
				if( smoke_particles.trvanie<0 && !_lod1.potapamSa && _lod1.isDamaged() ) {
					//ziskame smerovy vektor lode
					float smk_pozicia_smerX = (float)Math.cos(_lod1.uholOkoloY)*smk_pos_in_shp;
					float smk_pozicia_smerZ = (float)-Math.sin(_lod1.uholOkoloY)*smk_pos_in_shp;
					smoke_particles.updatePos(smk_pozicia_smerX+_lod1.position.x, 0.18f, smk_pozicia_smerZ+_lod1.position.z);
					smoke_particles.start(2000, azimut, polara);
				}
			}

		}
		
		
		
		@Override 
		public void renderSolid(ModelData model, float[] projectionMtx, float[] viewMtx) {

			// The scenario binds a model's buffer first and passes that same model here, so
			// identity decides whether the hull or its water is drawn.
			if( model==EnemyShip._bojova_lod_typ1 ) _lod1.renderObject(projectionMtx, viewMtx);
			if( model==Scenario._voda_pod_objektom ) _lod1.renderWater(projectionMtx, viewMtx);	
		}
		
		
		
		@Override 
		public void renderTransparent(float[] projectionMtx, float[] viewMtx) {
			
			smoke_particles.render(projectionMtx, viewMtx); 
		}
	}
}
