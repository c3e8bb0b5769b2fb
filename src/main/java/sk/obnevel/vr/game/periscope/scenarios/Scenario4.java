/*
 * Runs a scenario in which four planes fly past the submarine one after another, each releasing a
 * torpedo that becomes a live enemy Torpedo. Scenario4 holds the current Lietadlo. Each update it
 * advances that plane, swaps in the next flight pattern when the plane deactivates, and runs
 * collision tests on the shared torpedos list that planes append to. Rendering has two passes:
 * solid models (plane, carried torpedo, live torpedoes, water under them) and a transparent pass
 * (explosions, propeller, splash). Each plane plays a stereo engine sound from its own thread,
 * which reads the plane's volatile position fields.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.util.ArrayList;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.R;
import sk.obnevel.vr.game.periscope.renderer.Billboard;
import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.rozhranie.Headset;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

/**
 * Fields it uses without declaring them (torpedos, booms, soundPool, context, subm_damage,
 * pocet_nepriatel_torped) come from the Scenario base class.
 */
public class Scenario4 extends Scenario {

	/**
	 * One torpedo model for every plane; a plane draws its carried torpedo with it.
	 */
	private ModelData torpedoModel;

	/**
	 * The plane currently flying; replaced when it deactivates and set to null after the fourth
	 * pass.
	 */
	Lietadlo lietadlo;

	/**
	 * Becomes true when the DOLAVA_POLKA pass, the last one, deactivates; it is one of the three
	 * success conditions.
	 */
	private boolean su_nalety_ukoncene = false;
	
	public static String name = "scenario_06";
	
	/**
	 * Static, so hints can be read without building the scenario; returns two localized strings.
	 */
	public static String[] hintText(Context context){ 
		return new String[]{
				context.getString(R.string.hint_scenario4a),
				context.getString(R.string.hint_scenario4b)
		};
	};


	
	/**
	 * Decodes the preview image from resources on every call.
	 */
	public static Bitmap thumbnail(Context context){ 
		Resources res = context.getResources();
		return BitmapFactory.decodeResource(res, R.drawable.scr_scenario04);
	};

	
	public Scenario4(GameActivity ga){
		super(ga);
	}



	/**
	 * Loads models and music and creates the first plane.
	 */
	public void load(){

		// The pool may already exist from an earlier load; the plane and its sound thread play
		// through this same pool.
		if(soundPool==null) createSoundPool();
		loadMusic("sound/ponorka_theme02.ogg",context);

		Torpedo.loadModel(context);
		torpedoModel = Torpedo.getModel();

		Lietadlo.load(context);
		
		// The first pass starts at x = -70 and turns away at the centre line.
		lietadlo = new Lietadlo(soundPool, Lietadlo.DOPRAVA_POLKA,this,torpedoModel);
		
		// Water patch drawn under each torpedo; planes attach it to the torpedoes they spawn, so
		// it has to exist before the first drop.
		_voda_pod_objektom = new ModelData("models/voda_pod_lod_geom.data",context);
		
		scenarioState = SCENARIO_IN_PROGRESS;
		startMusic();
	}



	/**
	 * Advance game logic
	 */
	public void update(long dt, float creationAzim, float creationPitch, UniformGrid grid){

		// Plane flight, torpedo collisions and the success check all stop outside the in-progress
		// state.
		if(scenarioState == SCENARIO_IN_PROGRESS){
			
			beginUpdate(dt, creationAzim, creationPitch, grid);
			if( lietadlo!=null ){
				lietadlo.update(dt, creationAzim, creationPitch, null);
				// Order of passes: DOPRAVA_POLKA, DOLAVA_CELE, DOPRAVA_CELE, DOLAVA_POLKA, then
				// the raids end. A new plane reuses the loaded static model and sound id, so
				// nothing is loaded here.
				if(!lietadlo.aktivne){
					if(lietadlo.smer == Lietadlo.DOPRAVA_POLKA){
						lietadlo = new Lietadlo(soundPool, Lietadlo.DOLAVA_CELE,this,torpedoModel);
					}
					else if(lietadlo.smer == Lietadlo.DOLAVA_CELE){
						lietadlo = new Lietadlo(soundPool, Lietadlo.DOPRAVA_CELE,this,torpedoModel);
					}
					else if( lietadlo.smer == Lietadlo.DOPRAVA_CELE ){
						lietadlo = new Lietadlo(soundPool, Lietadlo.DOLAVA_POLKA,this,torpedoModel);
					}
					else{
						// Releases the plane's static GL resources and the shared sound id before
						// dropping the reference; with lietadlo null, rendering, pausing and sound
						// loading skip the plane.
						Lietadlo.unsetOGL();
						lietadlo.unloadSound();
						lietadlo=null;
						su_nalety_ukoncene = true;
					}
				}
			}
				
			//torpedos update
			synchronized (torpedos) {
				// Iterates under the list lock; planes add their spawned torpedoes to this same
				// list during their update.
				int size = torpedos.size();
				for(int k=0;k<size;k++){
					torpedos.get(k).runCollisionTest(grid, this);
				}
			}
		
			// The enemy count widget is only updated outside VR mode; the enemy torpedo count goes
			// in its middle slot.
			if(!GameVars.VR_MODE){
				UserInterface ui = UserInterface.getInstance();
				if(ui.enemyCountDisplay!=null){
					ui.enemyCountDisplay.nastav_pocet(0, pocet_nepriatel_torped, 0);
				}
			}
			
			// All three must hold: no plane left, no enemy torpedo left, and damage below 100.
			if(su_nalety_ukoncene && pocet_nepriatel_torped==0 && subm_damage < 100 ){
				/*
				 * RETURN TO BASE 
				 * */
				finishScenario(SCENARIO_SUCCEEDED);
			}	
		}
	}

	/**
	 * Each model's array buffer is bound once, then every object using that model is drawn.
	 */
	public void renderSolid( float[] projectionMatrix, float[] viewMatrix){

		//lietadlo render
		if(lietadlo!=null ){		
			if(lietadlo!=null){
				Lietadlo.lietadlo_model.bindArrayBuffer();
				// renderSolid chooses what to draw by comparing the model passed in with its own
				// models, so the bound buffer and the argument must match.
				lietadlo.renderSolid(Lietadlo.lietadlo_model, projectionMatrix, viewMatrix);
			}
		}

		//torpedo render
		torpedoModel.bindArrayBuffer();
		// Draws the torpedo still under the plane or falling from it; the plane skips it once it
		// has become a live Torpedo.
		if(lietadlo!=null){
			lietadlo.renderSolid(torpedoModel, projectionMatrix, viewMatrix);
		}	
		// size is read once and reused by the water loop below.
		int size = torpedos.size();
		for(int i=0;i<size;i++){
			torpedos.get(i).renderObject(projectionMatrix, viewMatrix);
		}	

		// Water patches share one buffer, bound once before water is drawn under each torpedo.
		if( _voda_pod_objektom!=null ){
			_voda_pod_objektom.bindArrayBuffer();
			//render water
			for(int i=0;i<size;i++){
				torpedos.get(i).renderWater(projectionMatrix, viewMatrix);
			}
		}	
	}
	
	
	public int renderTransparent( float[] projectionMatrix, float[] viewMatrix){
	
		// For the sprite pass the depth test passes every fragment and blending is on; both are
		// reset before returning.
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
 		GLES20.glEnable(GLES20.GL_BLEND); 
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


        /*
         * *************************
         * RENDER SPRIT SQUARES
         * *************************
         */
		
		Square.bindArrayBuffer();
		int size = booms.size();
		// Null entries in the explosion list are skipped.
		for (int i = 0; i < size; i++) {
			Boom boom = booms.get(i);
			if( boom != null ) boom.render(projectionMatrix, viewMatrix);
		}

		// Draws the plane's propeller and, while a splash is active, the splash billboard.
		if(lietadlo!=null ){		
			lietadlo.renderTransparent(projectionMatrix, viewMatrix);
		}
		
		GLES20.glDisable(GLES20.GL_BLEND); 
 		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        return 1;
	}

	
	/**
	 * Sets up GL resources for every model this scenario draws and clears pending explosions.
	 */
	public void setOGL(){
		Square.setArrayBuffers();
		Lietadlo.setOGL(context);
		_voda_pod_objektom.setOGL("shaders/vodka.vert", "shaders/vodka.frag","textures/voda128.png");
		booms.clear();
		
		Torpedo.setOGL(context);
		
		gameActivity.activeScene.setSkyDome(context, "textures/skydom_island512.png");
	}
	
	/**
	 * Clearing the plane's sound flag lets its sound thread end after its current loop.
	 */
	public void pause(){
		super.pause();
		if( lietadlo!=null ) lietadlo.pause();
	}
	/**
	 * The plane's unpause starts a new sound thread and rebuilds the propeller quad if it was
	 * released.
	 */
	public void unpause(){
		super.unpause();
		if( lietadlo!=null ) lietadlo.unpause();
	}
	/**
	 * Plane statics are released before the base class releases the rest.
	 */
	public void unsetOGL(){
		Lietadlo.unsetOGL();
		super.unsetOGL();
	}
	
	/**
	 * The engine clip is loaded only while a plane exists; its id sits in a static that later
	 * planes reuse.
	 */
	public void loadSounds(){
		if(lietadlo!=null) lietadlo.loadSound(context);
		Torpedo.loadSound(soundPool,context);
		Boom.loadSound(soundPool,context);
		loadAlarmSound();
		loadClickSound();
	}
	public void unloadSound(){
		if(lietadlo!=null) lietadlo.unloadSound();
		Torpedo.unloadSound(soundPool);
		Boom.unloadSound(soundPool);
		unloadAlarmSound();
		unloadClickSound();
	}
	
	
	/**
	 * One plane pass. The plane flies toward a moving target point and carries a torpedo until it
	 * crosses randomX. The torpedo then falls and shows a splash, and finally it is added to the
	 * scenario as a live enemy Torpedo. The model, propeller quad, splash and sound id are static
	 * and shared by all instances.
	 */
	private static class Lietadlo extends Element {

		/**
		 * Length in ms of one sound-thread loop; the two stereo plays and their sleeps are fitted
		 * into it.
		 */
		private final short clipLen = 116;

		/**
		 * DOLAVA_* passes start at x = 70 and move toward lower x, DOPRAVA_* passes start at x =
		 * -70 and move toward higher x. *_CELE passes run out to |x| = 60, *_POLKA passes turn off
		 * at x = 0.
		 */
		public final static int DOLAVA_CELE=0;
		public final static int DOPRAVA_CELE=1;
		public final static int DOLAVA_POLKA=2;
		public final static int DOPRAVA_POLKA=3;

		private static ModelData lietadlo_model = null;
		private static Square vrtula_stvorec  = null;
		/**
		 * Propeller hub offset in the plane's local frame, applied after the plane matrix.
		 */
		private Vector3D vrtula_pos = new Vector3D(0.365f,0.105f,0.0f);

		/**
		 * Yaw in radians, turned a little toward the target heading on each update.
		 */
		private float uholOkoloY = 0.0f;
		/**
		 * Tilt in radians, recomputed on each update from that update's turn step.
		 */
		private float uholOkoloX = -0.2616667f;

		/**
		 * Speed in scene units per ms; at dt = 16 the plane moves about 0.057 units per frame.
		 */
		private final float litadlo_rychlost = 0.0035555556f;
		/**
		 * Added to the target's x each time the plane comes within 0.5 of it; its sign sets the
		 * direction of travel.
		 */
		private float lietadlo_targ_dx = -3.0f;

		/**
		 * x at which the torpedo is released, 15 to 30 units from the centre on a side chosen by
		 * the constructor.
		 */
		private float randomX;

		/**
		 * Written by update and read by the sound thread without locking, hence volatile.
		 */
		public volatile float pos_x,pos_z;
		public volatile float headAzim;
		/**
		 * Keeps the sound thread looping; clearing it ends the thread and stops its remaining
		 * plays.
		 */
		public volatile boolean play_sound = false;

		/**
		 * One splash billboard shared by all planes, created by the first constructor.
		 */
		private static Billboard splash;
		private static int soundId = -1;
		/**
		 * Fall rate of the released torpedo in units per ms; lowered to 0.0005 once the torpedo is
		 * 0.3 below the surface.
		 */
		private float torpFallSpeed = 0.001f;

		private final float[] aziModelMatrix = new float[16];
		/**
		 * Plane matrix plus drop offset, tilt and scale, used to draw the carried or falling
		 * torpedo.
		 */
		private final float[] torpedo_matrix = new float[16];

		private SoundPool soundPool;

		Vector3D lietadlo_pos;
		private Vector3D lietadlo_target;
		/**
		 * Direction code set at construction; the scenario reads it to pick the next pass.
		 */
		private int smer;

		/**
		 * True until the plane passes randomX; after that the torpedo falls.
		 */
		private boolean nesie_torpedo;
		private float vrtula_rot = 0.0f;
		/**
		 * The scenario's own list, so spawned torpedoes take part in its collision tests and
		 * rendering.
		 */
		private ArrayList<Torpedo> torpedos;
		public boolean aktivne;
		private Vector3D torpedo_offset = null;
		/**
		 * Set once the falling torpedo has become a live Torpedo; this ends both the drop logic
		 * and the drawing of the carried torpedo.
		 */
		private boolean torpedoRegularne = false;
		private static int[] splashTex = new int[1];
		/**
		 * Non-null only while the splash shows, from the torpedo crossing y = 0 until it reaches
		 * -0.5.
		 */
		private Vector3D splashPos = null;
		private ModelData torpedo_model = null;

		public Lietadlo(SoundPool sp, int smer_poh, Scenario scenar, ModelData model){

			super(scenar);
			torpedos = scenar.torpedos;

			soundPool = sp;
			torpedo_model = model;
			aktivne = true;
			nesie_torpedo = true;

			torpedo_offset = new Vector3D(0.0f,0.0f,0.0f);
			// The splash texture id and program may not be loaded yet at this point; setOGL
			// attaches them again.
			if(splash==null){
				splash = new Billboard();
				if( Billboard.glslProgram!=0 ) splash.setGLSLProgram(Billboard.glslProgram);
				splash.addTexture(splashTex[0]);
				splash.setColorWeights(2.7f,3.2f,3.6f,2.2f);
			}

			// Every pattern starts 70 units out at y = 2.5, z = 20, with its first target 10 units
			// further in.
			if( smer_poh == DOPRAVA_CELE){
				lietadlo_targ_dx = 3.0f; 
				lietadlo_pos = new Vector3D(-70.0f,2.5f,20.0f); 			 
				lietadlo_target = new Vector3D(-60.0f,2.5f,16.55f);
				smer = DOPRAVA_CELE;
				// Full passes pick a random side; a second draw of 0.3, for example, gives a
				// magnitude of 19.5.
				randomX = (Math.random()<0.5?(float)(Math.random()*15.0+15.0):-(float)(Math.random()*15.0+15.0));
			}
			else if( smer_poh == DOPRAVA_POLKA){
				lietadlo_targ_dx = 3.0f;
				lietadlo_pos = new Vector3D(-70.0f,2.5f,20.0f); 			 
				lietadlo_target = new Vector3D(-60.0f,2.5f,16.55f);
				smer = DOPRAVA_POLKA;
				// A left-to-right half pass releases between x = -30 and -15, before it turns away
				// at 0.
				randomX = -(float)(Math.random()*15.0+15.0); 
			}
			else if( smer_poh == DOLAVA_POLKA){
				lietadlo_targ_dx = -3.0f;
				lietadlo_pos = new Vector3D(70.0f,2.5f,20.0f); 			 
				lietadlo_target = new Vector3D(60.0f,2.5f,16.55f);
				smer = DOLAVA_POLKA;
				randomX = (float)(Math.random()*15.0+15.0); 
			}
			else{ //  DOLAVA_CELE 
				lietadlo_targ_dx = -3.0f;
				lietadlo_pos = new Vector3D(70.0f,2.5f,20.0f); 			 
				lietadlo_target = new Vector3D(60.0f,2.5f,16.55f);
				smer = DOLAVA_CELE;
				randomX = (Math.random()<0.5?(float)(Math.random()*15.0+15.0):-(float)(Math.random()*15.0+15.0));
			}

		}


		public void update(long dt, float creationAzim, float creationPitch, UniformGrid grid){
			// An inactive plane is left as it is; the scenario replaces it on its next update.
			if( !aktivne ) return; 
			
			// The end-of-pass targets at y = 4 or 10 lift the plane above this height. The rest of
			// this update still runs once after deactivation.
			if(lietadlo_pos.y > 3.0f){
				this.play_sound = false;
				aktivne = false;
			}
			// Starts the sound thread on the first active update; after that play_sound stays true
			// until the pass ends or is paused.
			if(aktivne && !play_sound) startSound();

			float target_dy = lietadlo_target.y - lietadlo_pos.y;
			float target_dz = lietadlo_target.z - lietadlo_pos.z;
			float target_dx = lietadlo_target.x - lietadlo_pos.x;
			float target_dist = (float) Math.sqrt( target_dx*target_dx + target_dy*target_dy + target_dz*target_dz ); 

			// Within 0.5, the target moves 3 units along x and gets a new z and y from a curve
			// over x. Example: target x = -15 gives tmpx = 2 and dlzka = 30 - 4 - 9 = 17, so z =
			// -17 and y ≈ 1.34. At x = 0, tmpx = 0.5 and dlzka = -6.25, so z = 6.25.
			if( target_dist < 0.5f ){ //too_close
				lietadlo_target.x += lietadlo_targ_dx; // move target

				float tmpx = ( 5.0f + Math.abs(lietadlo_target.x)) * 0.1f;  
				if( tmpx==0 ) tmpx=0.0000001f;				
				float dlzka = 30 - tmpx*tmpx - 18 / tmpx;

				lietadlo_target.z = -dlzka;
				lietadlo_target.y = dlzka * dlzka * 0.0005f + 1.2f;

				target_dy = lietadlo_target.y - lietadlo_pos.y;
				target_dz = lietadlo_target.z - lietadlo_pos.z;

				target_dx = lietadlo_target.x - lietadlo_pos.x;
				target_dist = (float) Math.sqrt( target_dx*target_dx + target_dy*target_dy + target_dz*target_dz ); 
			}

			// Past the end of the pattern the target is moved away and upward; the plane climbs
			// toward it and deactivates by height or by the exit checks below.
			if( smer == DOLAVA_CELE){
				if( lietadlo_target.x < -60.0f ){
					// reset position and target
					lietadlo_target.y  = 10.0f;
					lietadlo_target.x  = -60.0f;
					lietadlo_target.z  = 20.0f;
				}
				// The torpedo is released when the plane moves past randomX in its direction of
				// travel.
				if( nesie_torpedo && lietadlo_pos.x < randomX ){
					nesie_torpedo = false;
				}
			}
			else if( smer == DOPRAVA_CELE){
				if( lietadlo_target.x > 60.0f ){
					// reset position and target
					lietadlo_target.y  = 10.0f;
					lietadlo_target.x  = 60.0f;
					lietadlo_target.z  = 20.0f;
				}
				if( nesie_torpedo && lietadlo_pos.x > randomX ){
					nesie_torpedo = false;
				}
			}
			else if( smer == DOPRAVA_POLKA){
				if( lietadlo_target.x > 0.0f ){
					// reset position and target
					lietadlo_target.y  = 4.0f;
					lietadlo_target.x  = 0.0f;
					lietadlo_target.z  = 90.0f;
				}
				if( nesie_torpedo && lietadlo_pos.x > randomX ){
					nesie_torpedo = false;
				}
			}
			else if( smer == DOLAVA_POLKA){
				if( lietadlo_target.x < 0.0f ){
					// reset position and target
					lietadlo_target.y  = 4.0f;
					lietadlo_target.x  = 0.0f;
					lietadlo_target.z  = 90.0f;
				}
				if( nesie_torpedo && lietadlo_pos.x < randomX ){
					nesie_torpedo = false;
				}
			}
			if( (smer == DOPRAVA_POLKA || smer == DOLAVA_POLKA) && lietadlo_pos.z > 30.0f ){
				aktivne = false;  // deactivate
				play_sound = false;
			}		
			if( smer == DOLAVA_CELE && lietadlo_pos.z > 20.0f && lietadlo_pos.x > -50.0f ){
				aktivne = false;  // deactivate
				play_sound = false;
			}		
			if( smer == DOPRAVA_CELE && lietadlo_pos.z > 20.0f && lietadlo_pos.x > 50.0f ){
				aktivne = false;  // deactivate
				play_sound = false;
			}

			// Heading to the target in azimuth convention, atan2(-dz, dx), moved into the range 0
			// to 2π.
			float cielovyUholOkoloY = (float)Math.atan2(-target_dz,target_dx);
			// transform from normal coord to azimuth coord
			if( cielovyUholOkoloY <0.0f ) cielovyUholOkoloY+=2.0f*(float)Math.PI;

			// The difference is wrapped into -π to π so the plane turns the short way.
			float rozdielUholNabehuY = cielovyUholOkoloY - uholOkoloY;
			if( rozdielUholNabehuY > (float)Math.PI ){ 
				rozdielUholNabehuY -= 2.0f*(float)Math.PI;
			}
			else if( rozdielUholNabehuY < -(float)Math.PI){
				rozdielUholNabehuY += 2.0f*(float)Math.PI;
			}

			// Proportional turn: at dt = 16, 1.28% of the remaining heading error is removed per
			// frame. The tilt is that step times -5.
			float rotovacica_rychlost = 0.0008f * (float)dt;
			float dhlNz = rozdielUholNabehuY * rotovacica_rychlost;
			uholOkoloY += dhlNz;

            float rychlost_lietadla = (float)dt * litadlo_rychlost;
			// Moves along the unit vector toward the target, so the speed does not depend on
			// distance.
			lietadlo_pos.x += target_dx / target_dist * rychlost_lietadla;
			lietadlo_pos.y += target_dy / target_dist * rychlost_lietadla;		
			lietadlo_pos.z += target_dz / target_dist * rychlost_lietadla;
			uholOkoloX = - dhlNz * 5.0f;

			// Order: scene azimuth rotation, translation to the plane, then yaw and tilt in the
			// plane's own frame; angles are converted to degrees.
			loadIdentity(aziModelMatrix);
			rotateY(aziModelMatrix, Headset.radToDeg(creationAzim));
			move(aziModelMatrix,lietadlo_pos);	
			rotateY(aziModelMatrix, Headset.radToDeg(uholOkoloY));		
			rotateX(aziModelMatrix, Headset.radToDeg(uholOkoloX));											

			// nesie torpedo
			if( !torpedoRegularne ){
				// Copies the plane matrix on each update so the torpedo follows the plane; element
				// 15 is set to 1 directly.
				for(int i=0;i<15;i++) torpedo_matrix[i] = aziModelMatrix[i];
				torpedo_matrix[15] = 1.0f;

				// ak uz nenesie torpedo 
				if( !nesie_torpedo ){
					// torpedo sa oddeli od lietadla po zemy
					torpedo_offset.y -= torpFallSpeed * (float)dt;
					// The falling torpedo tilts 10 degrees per unit it has dropped below the
					// plane.
					rotateZ(torpedo_matrix, torpedo_offset.y * 10.0f);
					move(torpedo_matrix, torpedo_offset); 
					// Height used for the surface checks ignores the tilt. With the plane near y =
					// 1.3 and speed 0.001, the torpedo reaches 0 after about 1300 ms.
					float torpedo_y = lietadlo_pos.y +  torpedo_offset.y;
					// The first crossing of the surface starts a flat splash at the entry point;
					// the later branches run only once splashPos is set.
					if( torpedo_y < 0 && splashPos==null){
						splash.setSize(0.25f, 0.0f);
						splashPos = new Vector3D(lietadlo_pos.x,torpedo_y, lietadlo_pos.z);
						splash.setPosition(splashPos);
					}
					else if( torpedo_y < -0.5f ){
						// dopadol do vody
						if( torpedo_model!=null ){
							// The live torpedo starts halfway between the entry point and the
							// plane's current position, at y = -0.15. Its heading is atan2(z, -x)
							// of that point.
							float dopadX = (splashPos.x + lietadlo_pos.x)*0.5f;
							float dopadZ = (splashPos.z + lietadlo_pos.z)*0.5f;
							float uholNabehu = (float)Math.atan2(dopadZ, -dopadX);
							Torpedo to = new Torpedo(uholNabehu, owner.context,Torpedo.ENEMY,null); 
							to.setPosition(dopadX, -0.15f, dopadZ);
							torpedos.add(to);
							if( _voda_pod_objektom!=null ) to.addWater(_voda_pod_objektom);
						}
						// Set even when no torpedo model exists, so each plane drops at most once.
						torpedoRegularne = true;
						splashPos = null;
					}
					else if( torpedo_y < -0.3f ){
						// The splash code reads this reduced speed to switch from rising to
						// spreading.
						if(torpFallSpeed > 0.0005f) torpFallSpeed = 0.0005f; 
					}
				}
				// torpedo v lietadle
				rotateZ(torpedo_matrix, -6.0f);
				// A fixed -6 degree tilt and 0.65 scale, applied after any drop transform, to the
				// carried and the falling torpedo alike.
				scale(torpedo_matrix,0.65f);

				// The splash rises at 0.006 per ms while the fall is fast, then sinks at 0.005 and
				// widens at 0.002 per ms.
				if(splashPos!=null){
					float width = splash.getWidth();
					float height = splash.getHeight();
					if( torpFallSpeed > 0.0005f ){
						height += 0.0060f * (float)dt;
					}
					else{
						height -= 0.0050f * (float)dt;
						width += 0.0020f * (float)dt;
					}
					
					splash.setSize(width, height);
					splash.update(creationAzim,creationPitch);
				}

			}

			// The propeller reuses the plane matrix, moves to the hub, shrinks to 0.14 and spins
			// 0.2 degrees per ms (3.2 per frame at dt = 16), resetting to 0 after passing 360.
			if(vrtula_stvorec!=null){
				vrtula_stvorec.setModelAzimMatrix(aziModelMatrix);
				vrtula_stvorec.move(vrtula_pos);
				vrtula_stvorec.scale(0.14f, 0.14f);
				vrtula_stvorec.rotateX(vrtula_rot);
				vrtula_stvorec.rotateY(90);
				
				vrtula_rot += (float)dt * 0.2f;
				if( vrtula_rot > 360.0f ) vrtula_rot = 0.0f;
			}
			
			// Written last for the sound thread.
			headAzim = creationAzim;
			pos_x = lietadlo_pos.x;
			pos_z = lietadlo_pos.z;

		}



		@Override
		public void renderSolid(ModelData model, float[] projectionMatrix, float[] viewMatrix) {
			// The argument picks the part to draw: the plane body or its torpedo; any other model
			// draws nothing.
			if( model==lietadlo_model ){
				lietadlo_model.setTransform(aziModelMatrix, Scene.getInstance()._scenePolarMatrix, projectionMatrix, viewMatrix, true);
				lietadlo_model.draw();
			}
			if( model==torpedo_model ){
				if( !torpedoRegularne ){
					torpedo_model.setTransform(torpedo_matrix, Scene.getInstance()._scenePolarMatrix, projectionMatrix, viewMatrix, true);
					torpedo_model.draw();
				}
			}
		}

		@Override
		public boolean isDestroyed() {
			// Planes report themselves as not destroyed; a pass ends by deactivating.
			return false;
		}

		@Override
		public void renderTransparent(float[] projectionMatrix,
				float[] viewMatrix) {

			// Culling is turned off so the flat propeller quad shows from both sides.
			GLES20.glDisable(GLES20.GL_CULL_FACE); //turn off backface culling

			//zrendruj fan blades
			if(vrtula_stvorec!=null) vrtula_stvorec.draw(projectionMatrix, viewMatrix);

			GLES20.glEnable(GLES20.GL_CULL_FACE); //turn on backface culling
			
			if( splashPos != null ){
				splash.draw( projectionMatrix, viewMatrix);
			}
			
		}

		public static void load(Context context) {
			// Created lazily so setOGL can rebuild after unsetOGL has nulled the statics.
			if(lietadlo_model == null){
				lietadlo_model = new ModelData("models/plane_geom.data",context);		
			}
			if(vrtula_stvorec == null ){
				vrtula_stvorec = new Square("shaders/tex.vert", "shaders/tex.frag");
			}
		}

		public static void setOGL(Context context) {
			// Runs load first because unsetOGL may have set the model and quad to null.
			load(context);
			if(lietadlo_model!=null) lietadlo_model.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/planeUV2.png");
			if(vrtula_stvorec!=null) {
				vrtula_stvorec.setTexture(TextureHelper.loadTexture(context, "textures/vrtula128.png"));
				vrtula_stvorec.setOGL(context);
			}
			
			// The splash texture and Billboard program are reloaded here and attached to the
			// existing splash.
			splashTex[0] = TextureHelper.loadTexture(context, "textures/smoke32.png");
			Billboard.loadGLSLProgram(context);
			if( splash!=null ){
				splash.setGLSLProgram(Billboard.glslProgram);
				splash.addTexture(splashTex[0]);
				splash.setColorWeights(2.7f,3.2f,3.6f,2.2f);
			}
			_voda_pod_objektom.setOGL("shaders/vodka.vert", "shaders/vodka.frag","textures/voda128.png");
		}

		/**
		 * splash stays non-null after release, so later planes do not build another one.
		 */
		public static void unsetOGL() {
			if(lietadlo_model!=null) lietadlo_model.unsetOGL();
			if(vrtula_stvorec!=null) vrtula_stvorec.unsetOGL();
			lietadlo_model = null;
			vrtula_stvorec = null;
			if( splash!=null) splash.unsetOGL();
		}

		/**
		 * These helpers wrap android.opengl.Matrix; each one post-multiplies, so later calls act
		 * in the already transformed local frame.
		 */
		protected void loadIdentity(float[] mModelMatrix){
			Matrix.setIdentityM(mModelMatrix, 0);
		}

		protected void move(float mModelMatrix[], Vector3D vector){
			Matrix.translateM(mModelMatrix, 0, vector.x,vector.y,vector.z);
		}	

		protected void rotateX(float mModelMatrix[], float angle){
			Matrix.rotateM(mModelMatrix ,0 , angle, 1.0f, 0, 0);
		}

		protected void rotateY(float mModelMatrix[], float angle){
			Matrix.rotateM(mModelMatrix ,0 , angle, 0, 1.0f, 0);
		}

		protected void rotateZ(float mModelMatrix[], float angle){
			Matrix.rotateM(mModelMatrix ,0 , angle, 0, 0, 1.0f);
		}

		protected void scale(float m[], float s){
			Matrix.scaleM(m , 0, s, s, s);
		}



		/**
		 * Stores the clip id in the static shared by all planes; on an IOException the previous id
		 * stays.
		 */
		public void loadSound(Context context){
			AssetManager assets = context.getAssets();	
			try {
				AssetFileDescriptor afd = assets.openFd("sound/spitfire7.ogg");
				Lietadlo.soundId  =  soundPool.load(afd, 1);
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}

		/**
		 * Clearing play_sound first stops a running sound thread from playing again.
		 */
		public void unloadSound(){
			play_sound = false;
			if(soundPool!=null) soundPool.unload(soundId);
		}

		/**
		 * Each call starts a new thread, which loops while play_sound is true.
		 */
		private void startSound(){
			if(soundPool==null ) return;  
			play_sound = true;
			new Thread(){

				// Delay between ears: das = (sin φ + φ) × 6.1 ms, at most about 15 ms for φ = π/2,
				// leaving about 101 ms of the loop to sleep.
				private static final double delay = 6.1f;
				private static final float playback_rate = 1.0f;
				// The far ear's volume is lowered by 0.2·sin φ.
				private static final float attenuation = 0.2f;
				int soundID;
				SoundPool soundPool;

				// Takes the pool and clip id into the thread before it starts.
				Thread initialise(SoundPool _pool, int sID){ 
					soundPool = _pool; soundID = sID ; return this;
				}

				// Plays the clip to the near ear, then after das ms plays it more quietly to the
				// far ear, then sleeps out the rest of clipLen.
				private void playSound3D(float x,float y,float angle){
					// enemy location relatively to headset
					double x1 = x , y1 = y;
					// x and y are the plane's x and z relative to the listener at the origin.
					double dist_square = x*x + y*y;
					if(dist_square==0.0) return;

					double distance = Math.log10(dist_square); // 0 - 4 
					distance = (distance < 0 ) ? 0 : distance ;
					// Volume falls with the log and the square of the distance. Example: at (0,
					// 10), dist² = 100, log = 2, volume = 1.2 - 0.62 - 0.0085 ≈ 0.57. At (-70,
					// 20), dist² = 5300 and the volume clamps to 0.
					float volume = (float)(1.2f - 0.31f * distance - 0.000085f * dist_square);

					if(volume>1.0f) volume = 1.0f;
					else if(volume<0.0f) volume = 0.0f;

					// Angle of the plane relative to the head azimuth, wrapped once into -π to π;
					// a negative value means the left side.
					double phi = Math.atan2( x1, -y1 ) - angle;
					if(phi>(float)Math.PI) phi-=2.0f*(float)Math.PI;
					else if(phi<-(float)Math.PI) phi+=2.0f*(float)Math.PI;

					//das: a delay side: left or right
					if( phi < 0.0 ){ // vlavo

						phi = -phi; 
						// Angles behind the listener are mirrored to the front: φ = 2.0 becomes π
						// - 2.0 ≈ 1.14.
						if( phi > (float)Math.PI * 0.5f ) phi = (float)Math.PI * 0.5f - (phi - (float)Math.PI * 0.5f); //derease to 90-zero ==0-90

						double delay_side = Math.sin(phi) + phi;  					
						long das = (long)(delay_side * delay);
						// soundPool.play takes the left volume before the right, so this plays on
						// the left only.
						if(play_sound && soundPool!=null ) soundPool.play(soundID, volume, 0, 0, 0, playback_rate);
						try { 
							if(das >=  0) Thread.sleep(das); 
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// decrease on right side - destination  
						volume -= attenuation * (float)Math.sin(phi);
						if(volume > 1) volume=1.0f; 
						if(volume < 0) volume=0; 
						if(play_sound && soundPool!=null ) soundPool.play(soundID, 0, volume,0, 0, playback_rate);

						long wait = clipLen - das; // in ms 
						try { 
							if(wait > 0) Thread.sleep(wait); 
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else{
						if( phi > (float)Math.PI * 0.5f ) phi = (float)Math.PI * 0.5f - (phi - (float)Math.PI * 0.5f); //derease to 90-zero ==0-90
						// vpravo
						double delay_side = Math.sin(phi) + phi;  					
						long das =   (long)(delay_side * delay);

						if(play_sound && soundPool!=null) soundPool.play(soundID, 0, volume,0, 0, playback_rate);
						try { 
							if(das >= 0) Thread.sleep(das); 
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// decrease on left side - destination  
						volume -= attenuation * (float)Math.sin(phi);
						if(volume > 1) volume=1.0f; //left side
						if(volume < 0) volume=0; //left side
						if(play_sound && soundPool!=null) soundPool.play(soundID, volume, 0, 0, 0, playback_rate);

						long wait = clipLen - das; // in ms 
						try { 
							if(wait > 0) Thread.sleep(wait); 
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void run(){
					// Reads the latest volatile position and azimuth on each pass.
					while( play_sound ){	
						playSound3D(pos_x,pos_z,headAzim);
					}
				}
			}.initialise(soundPool, soundId).start();
		}

		/**
		 * The thread stops at its next check; update starts a new one if the plane is still
		 * flying.
		 */
		public void pause(){
			this.play_sound = false;
		}
		/**
		 * startSound sets play_sound again; the propeller quad is rebuilt if unsetOGL had nulled
		 * it.
		 */
		public void unpause(){
			startSound();
			if(vrtula_stvorec == null ){
				vrtula_stvorec = new Square("shaders/tex.vert", "shaders/tex.frag");
				vrtula_stvorec.setTexture(TextureHelper.loadTexture(owner.context, "textures/vrtula128.png"));
				vrtula_stvorec.setOGL(owner.context);
			}			
		}

	}


}
