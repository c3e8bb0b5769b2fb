/*
 * Manages one civilian cargo ship: a Vessel that follows a Route, plus smoke from the point of
 * damage and an optional water model under the hull. The hull model and smoke billboard are static
 * and shared by every instance. load must run before any constructor, because the constructors
 * read both. setOGL must run after load and before rendering, and unsetOGL releases both. Each
 * frame, update advances the vessel, then moves, extends, shortens or starts the smoke, and
 * renderSolid draws the hull or the water according to which shared model is being rendered.
 */
package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;
import android.media.SoundPool;

import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.renderer.Billboard;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Particles;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.scenarios.Route;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class CargoShip extends Element {
	
	protected static ModelData _nakladna_lod; 
	
	private static Billboard smoke;
	private Particles smoke_particles;
	/**
	 * Besides holding the delay thread, a non-null value marks that smoke was already started; it
	 * is never reset, so smoke starts at most once per ship.
	 */
	private Thread start_smoke_delay = null;
	/**
	 * Signed distance of the smoke along the hull's axis, measured from the ship's centre.
	 */
	private float smk_pos_in_shp;
	private Vessel _lod1;
	public boolean je_rozvlnena_voda_podObj;
	private ModelData _voda_pod_objektom;
	private SoundPool soundPool;
	
	/**
	 * Zisti ci sa dana objekt potapa
	 * @return true ak objekt zacal potopu
	 */
	public boolean SaPotapa() {
		return _lod1.potapamSa;
	}
		
	/**
	 * Nastavi poziciu dymu z vstupnych parametrov
	 * @param hit_X globalna pozicia X kde ma poskodena lod dym
	 * @param hit_Z globalna pozicia Z kde ma poskodena lod dym
	 */
	public void updateSmokePos(float hit_X, float hit_Z) {
		
		float deltaX = hit_X - _lod1.position.x;
		float deltaZ = hit_Z - _lod1.position.z;
		
		// Projects the hit offset onto the hull axis (cos, -sin) and pulls it 15% toward the
		// centre; e.g. angle 0 and a hit 2 units along +x gives 1.7.
		smk_pos_in_shp = (float) (Math.cos(_lod1.uholOkoloY) * deltaX - 
				Math.sin(_lod1.uholOkoloY) * deltaZ) * 0.85f;
	}
	
	/**
	 * Only positive damage moves the smoke point; once life reaches zero or below, the ship sinks
	 * from the hit position.
	 */
	public void makeDamage(float hit_X, float hit_Z, int damage) {
		_lod1.life -= damage;

		if (damage > 0) {
			updateSmokePos(hit_X, hit_Z);
		}

		if (_lod1.life <= 0) {
			_lod1.potopLod(hit_X, hit_Z);
		}
	}

	public Vessel getVessel() {
		return _lod1;
	}

	/**
	 * Vrati model objektu
	 * @return ModelData
	 */
	public static ModelData getModelData() {
		return _nakladna_lod;
	}
	
	/**
	 * Zviaze bufery array a element array zo suboru modelu objektu
	 */
	public static void bindArrayBuffer() {
		if (_nakladna_lod != null) {
			_nakladna_lod.bindArrayBuffer();
		}
	}
	
	public void addWater(){
		if (je_rozvlnena_voda_podObj && (_voda_pod_objektom != null)) {
			_lod1.addWater(_voda_pod_objektom);
		}
	}

	/**
	 * Vytvori herny objekt nakladna lod
	 * @param scen - verejne objekty
	 * @param route - route po ktorej sa Element pohybuje
	 */
	public CargoShip(SoundPool _soundPool, Scenario scen, Route route) {
		super(scen);
		soundPool = _soundPool;
		
		_lod1 = new Vessel (_nakladna_lod, route, soundPool, Vessel.CIVILIAN);
		// Uses 32 particles when the viewport resolution is above 512 and 8 otherwise; billboards
		// are larger (8 versus 4) at the lower resolution.
		int particles = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 32 : 8;


		smoke_particles = new Particles(particles, _lod1.position,
				new Vector3D(0.0f, 0.0012f, 0.0f), smoke);
		smoke_particles.spread = 0.00035f;
		float smoke_size = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 4f : 8f;
		smoke_particles.setSize(smoke_size);
		
		je_rozvlnena_voda_podObj = false;
		_voda_pod_objektom = null;
	}

	/**
	 * Vytvori herny objekt nakladna lod s vodou pod objektom
	 * @param scen - verejne objekty
	 * @param route - route po ktorej sa Element pohybuje
	 * @param voda - model vody pre objekt
	 */
	public CargoShip(SoundPool _soundPool, Scenario scen, Route route, ModelData voda) {
		super(scen);
		soundPool = _soundPool;
		
		_lod1 = new Vessel (_nakladna_lod, route, soundPool, Vessel.CIVILIAN);
		int particles = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 32 : 8;
		
		
		smoke_particles = new Particles(particles, _lod1.position,
				new Vector3D(0.0f, 0.0012f, 0.0f), smoke);
		smoke_particles.spread = 0.00035f;
		float smoke_size = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 4f : 8f;
		smoke_particles.setSize(smoke_size);
		
		je_rozvlnena_voda_podObj = true;
		_voda_pod_objektom = voda;
	}

	@Override
	public boolean isDestroyed() {
		return _lod1.podVodou;
	}

	@Override
	public void update(long elapsedMS, float scene_aziY, float scene_polarZ, UniformGrid uGrid) {

		_lod1.update(elapsedMS, scene_aziY, scene_polarZ, uGrid);
				
		// A negative trvanie is treated as smoke not running; otherwise the emitter is re-placed
		// on the hull axis at height 0.18, so the smoke follows the ship as it moves and turns.
		if (smoke_particles.trvanie >= 0) {
			float smokeX = (float)Math.cos(_lod1.uholOkoloY) * smk_pos_in_shp;
			float smokeZ = (float)-Math.sin(_lod1.uholOkoloY) * smk_pos_in_shp;
			smoke_particles.updatePos(_lod1.position.x + smokeX, 0.18f, _lod1.position.z + smokeZ);
			smoke_particles.update(elapsedMS, scene_aziY, scene_polarZ);
		}
		// While trvanie is between 200 and 1000 it is raised back to 2000, which keeps the smoke
		// going; the strict bound skips the 200 clamp set below.
		if (smoke_particles.trvanie > 200 && smoke_particles.trvanie < 1000) {
			smoke_particles.trvanie = 2000;
		}

		// Once the hull is below -0.2, trvanie is capped at 200, so the smoke fades out and the
		// refresh above no longer applies.
		if (_lod1.position.y < -0.2f) {
			if (smoke_particles.trvanie > 200) {
				smoke_particles.trvanie = 200;
			}
		} else {
			if (smoke_particles.trvanie < 0 && _lod1.isDamaged() && start_smoke_delay == null) {

				float smokeX = (float)Math.cos(_lod1.uholOkoloY) * smk_pos_in_shp;
				float smokeZ = (float)-Math.sin(_lod1.uholOkoloY) * smk_pos_in_shp;
				smoke_particles.updatePos(_lod1.position.x + smokeX, 0.18f, _lod1.position.z + smokeZ);

				// ----- spusti Thread na start particles (dym) s oneskorenim
						
				start_smoke_delay = new Thread(new Runnable() {

					private float azimut;
					private float polara;

					public Runnable init(float _azimut, float _polara) {
						azimut = _azimut;
						polara = _polara;
						return this;
					}

					@Override
					public void run() {
			        	try {
							Thread.sleep(600);
						} catch (InterruptedException e1) {e1.printStackTrace();}
						smoke_particles.start(2000, azimut, polara);
					}}.init(scene_aziY, scene_polarZ));
				
				start_smoke_delay.start();
			}
		}
	}

	@Override
	public void renderSolid(ModelData renderModel, float[] projectionmatrix, float[] viewmatrix) {
		// Called once per shared model; reference equality decides whether to draw the hull or
		// this ship's water.
		if (renderModel == _nakladna_lod) {
			_lod1.renderObject(projectionmatrix, viewmatrix);	
		}
		if (renderModel == _voda_pod_objektom) {
			if (je_rozvlnena_voda_podObj) {
				_lod1.renderWater(projectionmatrix, viewmatrix);
			}
		}
	}
	
	@Override
	public void renderTransparent(float[] projectionmatrix, float[] viewmatrix) {

		smoke_particles.render(projectionmatrix, viewmatrix);
	}
	
	/**
	 * Must run before any CargoShip is constructed.
	 */
	public static void load(Context context) {
		smoke = new Billboard();
		_nakladna_lod = new ModelData("models/cargoship1geom.data", context);
	}

	public static void setOGL(Context context) {
		// Requires load first; the smoke is tinted grey with weights of 0.55 and alpha 0.6.
		_nakladna_lod.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/cargo_diffuse256.png");
		// BILLBOARD
		smoke.setOGL(context);
		smoke.addTexture(TextureHelper.loadTexture(context, "textures/smoke32.png"));
		smoke.setColorWeights(0.55f, 0.55f, 0.55f, 0.6f);
	}

	public static void unsetOGL() {
		_nakladna_lod.unsetOGL();
		smoke.unsetOGL();
	}
}
