/*
 * Models a torpedo and its launching. Each instance turns a heading angle into a unit direction on
 * x and z. While active, update() moves it along that direction and raises it from below the
 * surface, and once inactive it sinks. Each frame it rebuilds the model matrix and puts its box
 * into the grid, so runCollisionTest can match it against vessels, other torpedoes and the
 * scenario's own position. The static part turns the one-shot GameVars.TORPEDO_LAUNCH flag into
 * single, triple or tandem salvos, with a reload delay between them. loadModel and loadSound must
 * run first: a launch is refused while the model is null, and sounds play by the stored ids.
 */
package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.opengl.Matrix;
import android.os.Vibrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.rozhranie.Headset;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Torpedo extends GameObject {
	/**
	 * Shared by every torpedo and loaded on first need; unsetOGL clears it, and torpedoLaunch
	 * fires nothing until it is loaded again.
	 */
	private static ModelData model;
	/**
	 * Unit heading in the x-z plane; index 0 scales x and index 1 scales z in update().
	 */
	private float dirVec[] = new float[2];
	/**
	 * Milliseconds spent rising; it grows only while active and below 3333.
	 */
	private float time = 0F;
	/**
	 * Reused on every runCollisionTest call and cleared at its start, so the list a caller got is
	 * overwritten by the next call.
	 */
	private ArrayList<GameObject> actualColliders = new ArrayList<GameObject>();
	
	/**
	 * Counts of special salvos left; the status display shows each count divided by 10.
	 */
	public static short launch_mode_tandem;
	public static short launch_mode_triple;
	
	public static final int ENEMY = 0, ALLY = 1;
	public int affiliation; //inimitelne = 0, spojenecke = 1
	
	public boolean active = true;	
	public int make_damage;

	/**
	 * Cleared on each launch and set once the reload sound has played, so the sound plays once per
	 * reload.
	 */
	private static boolean reloadSoundPlayed;
	
	/**
	 * Example: angle 0 gives dirVec (1, -0), moving along +x. Allied torpedoes move 0.0026 per ms
	 * and enemy ones half that, 0.0013. All start at y = -0.15, below the surface.
	 */
	public Torpedo(float uholOkoloY, Context context, int AFFILIATION, Vibrator vibrator) {
		super(modelLoadCheck(context));
		affiliation = AFFILIATION;
		make_damage = 100;
		this.uholOkoloY = uholOkoloY;
		dirVec[0] = (float) Math.cos(uholOkoloY);
		dirVec[1] = (float) -Math.sin(uholOkoloY);
		velocity = 0.0026F;
		if (affiliation == ENEMY) {
			velocity *= 0.5F;
		}		
		position.y = -0.15F;
		
		// A 50 ms vibration, only outside VR mode and only when vibration is enabled.
		if (!GameVars.VR_MODE && GameVars.vibrate && vibrator != null) {
			vibrator.vibrate(50);
		}

	}
		
	/**
	 * Lets the constructor hand a loaded model to super() before any field is set.
	 */
	private static ModelData modelLoadCheck(Context context) {
		if (model == null) loadModel(context);
		return model;
	}
	
	public static void loadModel(Context context) {
		if (model == null) {
			model = new ModelData("models/torpedo_geom.data", context);
		}
	}
	
	public static ModelData getModel() {
		return model;
	}

	public static void setOGL(Context context)
	{
		if (model != null) {
			model.setOGL("shaders/lod.vert", "shaders/lod.frag", "textures/torpedo256.png");
		}
		Boom.setOGL(context);
	}
	
	/**
	 * Clears the model as well as its GL state, so the next Torpedo loads the file again through
	 * modelLoadCheck.
	 */
	public static void unsetOGL() {
		if (model != null) {
			model.unsetOGL();
		}
		model = null;
		Boom.unsetOGL();
	}

	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}
	
	public void setVelocity(float x) {
		velocity = x;
	}

	@Override
	public void addWater(ModelData _voda)
	{
		// Water scales come from the shared model's bounds, so the model must be loaded before
		// this call.
		waterScaleY = Math.abs(model.min_Y)/0.1F;
		waterScaleX = model.max_X*1.2F;
		waterScaleZ = model.max_Z*3F;//lebo je to rotovane na ose "y" o "uholOkoloY" z povodnej osi "x"
		waterYoffset = -0.1F;
		
		_box.setWater(_voda);
	}

	@Override
	public void update(long elapsed, float uholOkoloObjectu, float scene_polarZ, UniformGrid grid) {
		if (active) {
			if (time < 3333) {
			
				// Rising is linear: at time 0, y = -0.15, and at 2615 ms, 0.000065*2615 - 0.15 ≈
				// 0.02, which matches the clamp, so the path has no jump.
				if (time < 2615) {
					position.y = 0.000065F*(time)-0.15F;
				} else {
					position.y =  0.02F;
				}				
				
				// The water offset also rises, from -0.2 at time 0 to about -0.01 at 3333 ms, the
				// value the else branch then holds.
				waterYoffset = 0.000057F*(time)-0.2F;
				
				// Time is added after it is used, so the last rising step can pass 3333 by up to
				// one frame.
				time += elapsed;
			} else {
				position.y =  0.02F;
				waterYoffset = -0.01F;
			}
		} else {
			// Sink speed per ms is 0.0001 + 0.1*y*(y+0.04). Example: at y = 0.02 it is 0.0001 +
			// 0.00012 = 0.00022, and between y = -0.04 and 0 the second term is negative, so the
			// sinking slows.
			position.y -= elapsed*(0.0001F + position.y*(0.1F*(position.y+0.04F)));
		}
		// Horizontal motion goes on whether or not the torpedo is active.
		position.x += velocity * elapsed * dirVec[0];
		position.z += velocity * elapsed * dirVec[1];
		
		// The matrix rotates by the viewing angle, then translates, then turns to the heading. A
		// sinking torpedo also tilts by 100*(y - 0.04) degrees, -2 at y = 0.02.
		loadIdentity();
		rotateY(Headset.radToDeg(uholOkoloObjectu));
		move(position);
		rotateY(Headset.radToDeg(uholOkoloY));
		if (!active) {
			rotateZ(100F*(position.y-0.04F));
		}
		_box.update(elapsed);
		
		grid.insertObject(_box);
		
		if (_box._voda != null) {
			// The water matrix changes only when water was set through addWater.
			Matrix.translateM(waterAziModelMatrix, 0, 0.0F, waterYoffset, 0.0F);
			Matrix.scaleM(waterAziModelMatrix, 0, waterScaleX, waterScaleY, waterScaleZ);
		}
	}
	
//=========================STATIC PART===============================================================
	
	// Launch and reload params start
	public static long timeSinceLaunch = 3000;
	/**
	 * timeSinceLaunch starts equal to this delay, so the first launch needs no wait.
	 */
	public static final int launchDelay = 3000;
	// Launch and reload params end
	
	/**
	 * Odpaly torpedo v smere prvku v matici
	 * 
	 * @param elapsed
	 *            long - vacsinou cas od predchadzajuceho renderu
	 * @param modelData
	 *            ModelData
	 * @param actual_scenario
	 *            Scenario
	 */
	public static void torpedoLaunch(long elapsed,
			ModelData modelData, Scenario actual_scenario) {
		
		// The flag is cleared even when reload blocks the shot, so a press during reload is
		// dropped rather than queued.
		if (GameVars.TORPEDO_LAUNCH) {
			GameVars.TORPEDO_LAUNCH = false;
			float uholOkoloY = Scene.getInstance().azimut; // vypali smerom kam je
															// periskop natoceny
			if (timeSinceLaunch >= launchDelay && model != null
					&& modelData != null) {
				timeSinceLaunch = 0;
				reloadSoundPlayed = false;
				// A triple salvo comes before a tandem one: three torpedoes spread ±0.06 rad.
				// launched_torp grows by 3 at once, though two of them enter the list later.
				if (launch_mode_triple > 0) {
					// The azimut becomes a heading of PI/2 minus azimut. Example: azimut 0 gives
					// PI/2, so dirVec is (0, -1) and the torpedo runs along -z.
					float uhol = (float) (Math.PI / 2) - uholOkoloY; 
					Torpedo torpedo = new Torpedo(uhol, actual_scenario.context, ALLY, actual_scenario.vibrator);
					torpedo.addWater(modelData);
					actual_scenario.torpedos.add(torpedo);
					if (actual_scenario.soundPool != null) actual_scenario.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
					actual_scenario.launched_torp += 3;
					
					final Torpedo torpedo2 = new Torpedo(uhol + 0.06f, actual_scenario.context, ALLY, actual_scenario.vibrator);
					torpedo2.addWater(modelData);
					final Torpedo torpedo3 = new Torpedo(uhol - 0.06f, actual_scenario.context, ALLY, actual_scenario.vibrator);
					torpedo3.addWater(modelData);
					
					launch_mode_triple--;
					
					if (!GameVars.VR_MODE) UserInterface.getInstance().statusDisplay.updateStatusInShader(UserInterface.StatusDisplay.TRIPLE_TORPEDO_STATUS, launch_mode_triple/10f);
					
					// Waits 900 ms, keeps waiting in 900 ms steps while the game is paused, then
					// adds the two side torpedoes.
					new Thread(){

						private Scenario s;
						private Torpedo t2, t3;
					
						private Thread init(Scenario s, Torpedo t2, Torpedo t3) {
							this.s = s;
							this.t2 = t2; this.t3 = t3;
							return this;
						}
					
						@Override
						public void run() {
							do {
								try {
									sleep(900);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} while (GameVars.gamePaused);
							
							// Locked because this runs off the render thread; the first torpedo
							// was added directly on the caller's thread.
							synchronized(s.torpedos) { s.torpedos.add(t2);
								if (s.soundPool != null) s.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
								s.torpedos.add(t3); }
						}
					}.init(actual_scenario, torpedo2, torpedo3).start();
					
					// If tandem is also available, two more triple salvos follow. The -1000 start
					// makes the reload take 4000 ms.
					if (launch_mode_tandem > 0) {
						launch_mode_tandem--;
						if (!GameVars.VR_MODE) UserInterface.getInstance().statusDisplay.updateStatusInShader(UserInterface.StatusDisplay.TANDEM_TORPEDO_STATUS, launch_mode_tandem/10f);
						timeSinceLaunch = -1000;
						
						// For i = 1 and 2 the task starts i*100 ms later, then sleeps i*6 steps of
						// 250 ms, 1.5 s and 3 s, each step held while paused. It adds t1, and 900
						// ms later t2 and t3.
						for (int i = 1; i < 3; i++) {
							Torpedo torpedo4 = new Torpedo(uhol, actual_scenario.context, ALLY, actual_scenario.vibrator);
							torpedo4.addWater(modelData);
							actual_scenario.launched_torp += 3;
							final Torpedo torpedo5 = new Torpedo(uhol + 0.06f, actual_scenario.context, ALLY, actual_scenario.vibrator);
							torpedo5.addWater(modelData);
							final Torpedo torpedo6 = new Torpedo(uhol - 0.06f, actual_scenario.context, ALLY, actual_scenario.vibrator);
							torpedo6.addWater(modelData);
							
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								
								private Scenario s;
								private Torpedo t1, t2, t3;
								private int loop_index;
								private final long delay = 1500;
								private TimerTask init(Scenario s, Torpedo t1, Torpedo t2, Torpedo t3, int loop_index) {
									this.s = s;
									this.t1 = t1; this.t2 = t2; this.t3 = t3;
									this.loop_index = loop_index;
									return this;
								}
								
								@Override
								public void run() {
									// Cancelling inside run ends this one-shot timer's thread once
									// the task has begun.
									timer.cancel();
									
									//aby sa zhlukli ked je pauza
									for (int i = 0; i < loop_index*6; i++) {
										do {
											try {Thread.sleep(250L);}
													catch (InterruptedException e1) {e1.printStackTrace();}
										} while (GameVars.gamePaused);
									}
									
									synchronized(s.torpedos) { 
										s.torpedos.add(t1);
									}
									if (s.soundPool != null) s.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
									
									try {
										Thread.sleep(900L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									synchronized(s.torpedos) { s.torpedos.add(t2);
											if (s.soundPool != null) s.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
											s.torpedos.add(t3); }
																		
								}
							}.init(actual_scenario, torpedo4, torpedo5, torpedo6, i), i*100);
						}
					}
				} else if (launch_mode_tandem > 0 && launch_mode_triple <= 0) { 
					float uhol = (float) (Math.PI / 2) - uholOkoloY;
					Torpedo torpedo = new Torpedo(uhol, actual_scenario.context, ALLY, actual_scenario.vibrator);
					torpedo.addWater(modelData);
					actual_scenario.torpedos.add(torpedo);
					if (actual_scenario.soundPool != null) actual_scenario.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
					actual_scenario.launched_torp += 3;
					final Torpedo torpedo2 = new Torpedo(uhol, actual_scenario.context, ALLY,actual_scenario.vibrator);
					torpedo2.addWater(modelData);
					final Torpedo torpedo3 = new Torpedo(uhol, actual_scenario.context, ALLY,actual_scenario.vibrator);
					torpedo3.addWater(modelData);
					timeSinceLaunch = -1000;
					launch_mode_tandem--;
					if (!GameVars.VR_MODE) UserInterface.getInstance().statusDisplay.updateStatusInShader(UserInterface.StatusDisplay.TANDEM_TORPEDO_STATUS, launch_mode_tandem/10f);
					
					new Thread(){

						private Scenario s;
						private Torpedo t2, t3;
					
						private Thread init(Scenario s, Torpedo t2, Torpedo t3) {
							this.s = s;
							this.t2 = t2; this.t3 = t3;
							return this;
						}
					
						@Override
						public void run() {
							do {
								try {
									sleep(1600);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} while (GameVars.gamePaused);
							
							synchronized(s.torpedos) { s.torpedos.add(t2); }
							if (s.soundPool != null) s.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
							
							try {
								sleep(1600);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							synchronized(s.torpedos) { s.torpedos.add(t3); }
							if (s.soundPool != null) s.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
						}
					}.init(actual_scenario, torpedo2, torpedo3).start();
				} else {
					// Single shot: one torpedo, and launched_torp grows by 1.
					Torpedo torpedo = new Torpedo((float) (Math.PI / 2)
							- uholOkoloY, actual_scenario.context, ALLY, actual_scenario.vibrator);
					torpedo.addWater(modelData);
					actual_scenario.torpedos.add(torpedo);
					if (actual_scenario.soundPool != null) actual_scenario.soundPool.play(soundId, 1, 1, 0, 0, 0.7f);
					actual_scenario.launched_torp++;
				}

			}
		}
		
		// Counts the reload. The launch button resets when the delay is reached. The reload sound
		// plays once past delay minus 1000: 2000 ms after a normal launch, or 3000 ms after a
		// -1000 start.
		if (timeSinceLaunch < launchDelay) {
			timeSinceLaunch += elapsed;
			if (timeSinceLaunch >= launchDelay && !GameVars.VR_MODE) {
				UserInterface.getInstance().resetLnchButton();
			}
			if (!reloadSoundPlayed && timeSinceLaunch > launchDelay-1000) {
				playReloadSound(actual_scenario.soundPool);
				reloadSoundPlayed = true;
			}
		}
	}
	
	public static void playReloadSound(SoundPool soundPool) {
		if (soundPool != null) soundPool.play(reloadSoundId, 0.9F, 0.9F, 0, 0, 1.2F);
	}
	
	static int soundId = -1;
	static int reloadSoundId = -1;

	/**
	 * If an asset fails to open, the exception is printed and the ids stay unchanged, -1 before
	 * any load.
	 */
	public static void loadSound(SoundPool soundPool, Context context) {
		AssetManager assetManager = context.getAssets();
		try (AssetFileDescriptor launch = assetManager.openFd("sound/torpedo_launch.ogg");
				AssetFileDescriptor reload = assetManager.openFd("sound/torpedo_reload.ogg")) {
			soundId = soundPool.load(launch, 1);
			reloadSoundId = soundPool.load(reload, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ids go back to -1 even when there is no pool to unload them from.
	 */
	public static void unloadSound(SoundPool soundPool) {
		if (soundPool != null) {
			soundPool.unload(soundId);
			soundPool.unload(reloadSoundId);
		}
		soundId = -1;
		reloadSoundId = -1;
	}

	public ArrayList<GameObject> runCollisionTest(UniformGrid grid, Scenario m) {
		actualColliders.clear();
		
		Vector3D myPosition = position;
		
		// An enemy torpedo that surfaces (y > 0) within a radius of sqrt(7) ≈ 2.65 of the origin
		// in x-z does 50 damage and stops. Because it is now inactive, the grid test and the boom
		// below are skipped.
		if (this.affiliation == ENEMY && active && myPosition.z*myPosition.z + myPosition.x*myPosition.x < 7 && myPosition.y > 0) {
			active = false;
			m.makeDamage(50);
		}
		
		// The grid test only runs above y = -0.088, which a rising torpedo reaches after about 954
		// ms (0.062 / 0.000065).
		if (active && myPosition.y > -0.088F) {
			final List<GameObject> cols = getPotentialColliders(grid);

			for (int i = 0; i < cols.size(); i++) {
				final GameObject objekt = cols.get(i);
				if (inCollision(objekt)) {
					actualColliders.add(objekt);
					// After a hit the loop still checks the remaining colliders, because active is
					// tested only before the loop.
					if (objekt instanceof Vessel) {
						active = false;
						
						Vessel _loď = (Vessel)objekt;
						// A vessel that is already sinking is not hit again and adds no score.
						// Type CIVILIAN is hit but never counted or scored.
						if (!_loď.potapamSa) {
							_loď.zasah(this);
							if (_loď.type != Vessel.CIVILIAN) {
								m.hit_no++;
								if (_loď.type == Vessel.MILITARY_LEVEL1) {
									m.addScore(10);
								}
								if (_loď.type == Vessel.MILITARY_LEVEL2) {
									m.addScore(30);
								}
							}
						}
						
						

					} else if (objekt instanceof Torpedo) {
						Torpedo torp = (Torpedo)objekt;
						// Both torpedoes stop; score and hit count grow only when the two are on
						// opposite sides.
						active = false;
						torp.active = false;
						if ((this.affiliation == Torpedo.ALLY && torp.affiliation == Torpedo.ENEMY)||
							(this.affiliation == Torpedo.ENEMY && torp.affiliation == Torpedo.ALLY)) 
						{
							m.hit_no++;
							m.addScore(100);
						}
						
						Timer timer = new Timer();
						final Vector3D pos1 = position, pos2 = torp.position;
						// Both Booms are built in init on the calling thread from the captured
						// positions, and added to the list 1 ms later, 3 ms apart.
						timer.schedule(new TimerTask() {			
							private Scenario actual_scenario;
							private Boom boom1, boom2;					

							public TimerTask init(Scenario s) {
								this.actual_scenario = s;
								boom1 = new Boom(pos1.x, -0.01F, pos1.z+0.19F, actual_scenario.soundPool);
								boom2 = new Boom(pos2.x, 0.04F, pos2.z+0.21F, actual_scenario.soundPool);
								return this;
							}
							@Override
							public void run() {
								timer.cancel();
								synchronized (actual_scenario.booms) { 
								actual_scenario.booms.add(boom1);
								}
								try {Thread.sleep(3L);}catch (InterruptedException e) {e.printStackTrace();}
								
								synchronized (actual_scenario.booms) { 
									actual_scenario.booms.add(boom2);
								}
							}
						}.init(m), 1);

					}
				}
			}
			
			// Any hit in this pass leaves one explosion at the torpedo's current position.
			if (!active) {
				m.booms.add(new Boom(position.x, position.y, position.z, m.soundPool));
			}
		}

		return actualColliders;
	}
	

}
