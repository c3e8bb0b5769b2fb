package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;
import android.media.SoundPool;

import java.util.ArrayList;

import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.renderer.Billboard;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Particles;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.scenarios.Route;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class EnemyShip1 extends Element {
	
	private static Billboard smoke;
	private Particles smoke_particles;
	private Thread start_smoke_delay = null;
	private float smk_pos_in_shp;
	private Vessel _lod1;
	public boolean je_rozvlnena_voda_podObj;
	private ModelData _voda_pod_objektom;
	private SoundPool soundPool;
	private ArrayList<Torpedo> torpedos;
	private float waterOffsetIfStop = 0f;
	
	protected static ModelData _bojova_lod_typ1;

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
		
		// Same projection as in CargoShip: heading-rotated hit offset along the hull, scaled to
		// 85%.
		smk_pos_in_shp = (float) (Math.cos(_lod1.uholOkoloY) * deltaX - 
				Math.sin(_lod1.uholOkoloY) * deltaZ) * 0.85f;
	}

	public Vessel getVessel() {
		return _lod1;
	}

	/**
	 * Funkcia urobi skody na nepriatelskej lodi.
	 * Zmeni staus poskodenia lode a ak zivot klesne na 0 alebo menej, potopi lod.
	 * Nastavi poziciu dymu podla miesta zasahu.
	 */
	public void makeDamage(float hit_X, float hit_Z, int damage) {
		// Life may go negative; any value at or below zero starts sinking on every later hit too.
		_lod1.life -= damage;

		if (damage > 0) {
			updateSmokePos(hit_X, hit_Z);
		}

		if (_lod1.life <= 0) {
			_lod1.potopLod(hit_X, hit_Z);
		}
	}
	
	/**
	 * Vrati model objektu
	 * @return ModelData
	 */
	public static ModelData getModelData() {
		return _bojova_lod_typ1;
	}
	
	/**
	 * Zviaze bufery array a element array zo suboru modelu objektu
	 */
	public static void bindArrayBuffer() {
		if (_bojova_lod_typ1 != null) {
			_bojova_lod_typ1.bindArrayBuffer();
		}
	}
	
	/**
	 * Vypusti torpedo z nepriatelskej lode
	 */
	public Torpedo launchTorpedo() {
		// Startovacia pozicia torpeda v osi X (95% pozicie lode)
		float newX_torpeda = _lod1.position.x * 0.95f;
		// Startovacia pozicia torpeda v osi Z (95% pozicie lode)
		float newZ_torpeda = _lod1.position.z * 0.95f;

		// Spocita natocenie v samopohybe torpeda
		float aziAngle = (float) Math.atan2(newZ_torpeda, -newX_torpeda);

		// The torpedo is added to the shared scenario list, so the scenario owns its update and
		// removal.
		Torpedo t = new Torpedo(aziAngle, owner.context, Torpedo.ENEMY, null);
		t.setPosition(newX_torpeda, -0.15f, newZ_torpeda);
		torpedos.add(t);
		
		if (_voda_pod_objektom != null) {
			t.addWater(_voda_pod_objektom);
		}
		return t;
	}
	
	/**
	 * Vypusti minu z nepriatelskej lode
	 * @param target - vektor, od ktoreho sa odcita startovacia pozicia miny
	 * @param silaVetra - sila vetra
	 */
	public Mina launchMine(Vector3D target, float silaVetra) {
		// min_X is the hull's lower X bound; 90% of it along the heading puts the mine near that
		// end of the ship.
		float min_length = _lod1.model.min_X;
		Vector3D mine_start_pos = new Vector3D((float)Math.cos(_lod1.uholOkoloY), 0f, -(float)Math.sin(_lod1.uholOkoloY));
		// Skalovanie podla hranice lode min_X
		mine_start_pos.scale(min_length * 0.9f);
		mine_start_pos.add(_lod1.position);
		// Mines start below the surface regardless of ship height.
		mine_start_pos.y = -0.4f;

		// Odcita startovaciu poziciu miny od prijatej velocity
		target.y = 0f;
		target.add(-mine_start_pos.x, 0f, -mine_start_pos.z);
		
		return new Mina(owner, mine_start_pos, target, silaVetra);
	}
	
	public void addWater(){
		if (je_rozvlnena_voda_podObj && (_voda_pod_objektom != null)) {
			_lod1.addWater(_voda_pod_objektom);
		}
	}

	/**
	 * Vytvori herny objekt bojova lod
	 * @param scen - verejne objekty
	 * @param route - route po ktorej sa Element pohybuje
	 */
	public EnemyShip1(SoundPool _soundPool, Scenario scen, Route route) {
		super(scen);
		soundPool = _soundPool;
		
		// Battleships are created with MILITARY_LEVEL2 passed to Vessel where cargo ships pass CIVILIAN.
		_lod1 = new Vessel (_bojova_lod_typ1, route, soundPool, Vessel.MILITARY_LEVEL2);
		int particles = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 32 : 8;


		smoke_particles = new Particles(particles, _lod1.position,
				new Vector3D(0.0f, 0.0012f, 0.0f), smoke);
		smoke_particles.spread = 0.0002f;
		float smoke_size = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 4f : 8f;
		smoke_particles.setSize(smoke_size);
		
		je_rozvlnena_voda_podObj = false;
		_voda_pod_objektom = null;
		torpedos = scen.torpedos;
	}

	/**
	 * Vytvori herny objekt bojova lod s vodou pod objektom
	 * @param scen - verejne objekty
	 * @param route - route po ktorej sa Element pohybuje
	 * @param voda - model vody
	 */
	public EnemyShip1(SoundPool _soundPool, Scenario scen, Route route, ModelData voda) {
		super(scen);
		soundPool = _soundPool;
		
		_lod1 = new Vessel (_bojova_lod_typ1, route, soundPool, Vessel.MILITARY_LEVEL2);
		int particles = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 32 : 8;


		smoke_particles = new Particles(particles, _lod1.position,
				new Vector3D(0.0f, 0.0012f, 0.0f), smoke);
		smoke_particles.spread = 0.0002f;
		float smoke_size = (GameVars.VIEW_PORT_RESOLUTION > 512) ? 4f : 8f;
		smoke_particles.setSize(smoke_size);
		
		je_rozvlnena_voda_podObj = true;
		_voda_pod_objektom = voda;
		// Remembers the water offset Vessel chose so slow-speed lowering is relative to it rather
		// than accumulating.
		waterOffsetIfStop = getVessel().waterYoffset;
		
		torpedos = scen.torpedos;
	}
	
	@Override
	public boolean isDestroyed() {
		return _lod1.podVodou;
	}

	@Override
	public void update(long elapsedMS, float scene_aziY, float scene_polarZ, UniformGrid uGrid) {
		
		_lod1.update(elapsedMS, scene_aziY, scene_polarZ, uGrid);

		if (smoke_particles.trvanie >= 0) {
			float smokeX = (float)Math.cos(_lod1.uholOkoloY) * smk_pos_in_shp;
			float smokeZ = (float)-Math.sin(_lod1.uholOkoloY) * smk_pos_in_shp;
			smoke_particles.updatePos(_lod1.position.x + smokeX, 0.18f, _lod1.position.z + smokeZ);
			smoke_particles.update(elapsedMS, scene_aziY, scene_polarZ);
		}
		// Same smoke lifetime rules as CargoShip: refill to 2000 afloat, cap at 200 once sunk
		// below -0.2.
		if (smoke_particles.trvanie > 200 && smoke_particles.trvanie < 1000) {
			smoke_particles.trvanie = 2000;
		}

		if (_lod1.position.y < -0.2f) {
			if (smoke_particles.trvanie > 200) {
				smoke_particles.trvanie = 200;
			}
		} else {
			// One delayed smoke start per ship; the handle is never cleared.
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
		
		// Pri malej rychlosti lode sa voda pod lodou posunie nizsie
		if (je_rozvlnena_voda_podObj) {
			Vessel v = getVessel();
			// Speed scaled by 1000; under 0.08 the water drops linearly, e.g. 0 gives offset
			// -0.25, 0.04 gives -0.125, relative to waterOffsetIfStop.
			float vel = v.speed * 1000f;
			if (vel < 0.08f) {
				v.waterYoffset = waterOffsetIfStop + vel * 3.125f - 0.25f;
			}
		}
	}

	@Override
	public void renderSolid(ModelData renderModel, float[] projectionmatrix, float[] viewmatrix) {
		
		// Identity checks select which shared model pass this ship draws in.
		if (renderModel == _bojova_lod_typ1){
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
	 * Call before constructing ships; the billboard and model are static and shared.
	 */
	public static void load(Context context) {
		smoke = new Billboard();
		
		//  Bojova lod typ1
		_bojova_lod_typ1 = new ModelData("models/battleship1geom.data", context);

	}

	public static void setOGL(Context context) {
		// LOD TYP1
		_bojova_lod_typ1.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/battleship1.png");
		
		// BILLBOARD
		smoke.setOGL(context);
		smoke.addTexture(TextureHelper.loadTexture(context, "textures/smoke32.png"));
		// Darker smoke than cargo ships (0.4 vs 0.55 grey).
		smoke.setColorWeights(0.4f, 0.4f, 0.4f, 0.6f);
	}
	
	public static void unsetOGL() {
		_bojova_lod_typ1.unsetOGL();
		smoke.unsetOGL();	
	}


}
