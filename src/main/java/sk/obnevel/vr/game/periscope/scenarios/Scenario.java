/*
 * Runs one game level. It holds the level's elements, torpedoes and explosions and advances them
 * each frame. It resolves mine and torpedo collisions, tracks submarine damage and score, and on
 * the end of the level stores medals and total score in GameVars.achievements. Each update call
 * runs beginUpdate (launch and move torpedoes, expire booms), then updates, prunes and counts
 * elements, detonates mines, lets ships steer around other elements, and finishes with endUpdate
 * for torpedo hits. load creates the sound pool that loadSounds needs, setOGL/unsetOGL and
 * loadSounds/unloadSound pair up, and music is one static MediaPlayer shared by every instance.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.overlays.GameScreenOverlay;
import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.renderer.TextTexture;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scene.CargoShip;
import sk.obnevel.vr.game.periscope.scene.Element;
import sk.obnevel.vr.game.periscope.scene.EnemyShip1;
import sk.obnevel.vr.game.periscope.scene.GameObject;
import sk.obnevel.vr.game.periscope.scene.Mina;
import sk.obnevel.vr.game.periscope.scene.PowerUpBox;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;

public class Scenario {
	
	/**
	 * One-shot signal between threads: take sets the flag and wakes a waiter, release blocks until
	 * the flag is set and then clears it, so each take lets one release through. The total-score
	 * counting thread calls take when its count ends.
	 */
	public class Semaphore{
		
		/**
		 * Guarded by the instance monitor; a take done before anyone calls release stays recorded,
		 * so the signal is not lost.
		 */
		private boolean signal = false;

	   	private synchronized void take() {
	      	this.signal = true;
	      	this.notify();
	   	}

	   	/**
	   	 * Waits in a loop because wait can return without a notify; the flag is cleared on the way
	   	 * out so the next release blocks until the next take.
	   	 */
	   	public synchronized void release() throws InterruptedException{
	      	while(!this.signal) wait();
	      	this.signal = false;
	   	}
	}


	/**
	 * Values stored in scenarioState; finishScenario writes its argument there and unpause
	 * restarts music only while the state is SCENARIO_IN_PROGRESS.
	 */
	public static final short SCENARIO_FAILURE	   	= -1;
	public static final short SCENARIO_IN_PROGRESS 	= 0;
	public static final short SCENARIO_SUCCEEDED 	= 1;
	/**
	 * Raised by addScore; finishScenario folds it into TOTAL_SCORE and sets it back to 0.
	 */
	public        int level_score		        	= 0;
	/**
	 * Screen shake offset written by the shake thread in makeDamage, alternating 0.01 and -0.01
	 * and ending at 0; static, so it persists across instances and the constructor resets it.
	 */
	public static float vibr_dsp                    = 0;

	public short scenarioState;

	/**
	 * Health shown is (100 - subm_damage) / 100, so 30 damage shows 0.7; makeDamage schedules
	 * failure on the call that first takes it to 100 or more.
	 */
	public        short subm_damage = 0;
	/**
	 * finishScenario awards the accuracy medal when hit_no equals launched_torp.
	 */
	public        short hit_no = 0;
    public        short launched_torp = 0;
	/**
	 * On for about 0.9 s per blink while the alarm thread runs, off between blinks and after an
	 * interrupt.
	 */
	public static boolean alarmLight;
    public SoundPool soundPool;
    /**
     * Ids returned by SoundPool.load; they stay -1 if loading fails.
     */
    int alarmSoundID  = -1;
    int clickSoundID = -1;
    /**
     * Bit OR-ed into the per-scenario medal mask kept in achievements, so earlier medals are kept.
     */
    public static final int ACCURACY_MEDAL 	= 1;

    public Context       context = null;
	public Semaphore     semaphore = new Semaphore();
	protected GameActivity gameActivity = null;
	
	/**
	 * Every element updated by update; an element is removed as soon as isDestroyed returns true.
	 * torpedos and booms are locked on themselves wherever they are read or changed, since other
	 * threads add to booms.
	 */
	ArrayList<Vessel> vessels           = new ArrayList<Vessel>();
	public ArrayList<Torpedo> torpedos   = new ArrayList<Torpedo>();
	public ArrayList<Boom> booms   = new ArrayList<Boom>();
	ArrayList<TextTexture> texts      = new ArrayList<TextTexture>();
	ArrayList<Element> elements      = new ArrayList<Element>();

	/**
	 * Enemy ship, cargo ship, mine and sinking counts are rebuilt from elements in every update;
	 * the enemy torpedo count is rebuilt in beginUpdate.
	 */
	protected short pocet_nepriatel_lodi 	= 0;
	protected short pocet_civilnych_lodi 	= 0;
	protected short pocet_min 				= 0;
	protected short pocet_potapajuc_civ_lodi = 0;
	protected short pocet_potapajuc_nepr_lodi = 0;
	protected short pocet_nepriatel_torped   = 0;

	/**
	 * Non-null only while the score transfer animation runs; interruptTotalScoreCounter clears it.
	 */
	private Thread totalScoreThread = null;
	/**
	 * Replaced on every makeDamage call after the previous one is interrupted.
	 */
	Thread alarmThread = null;
    public Vibrator vibrator;

	// vybuchy posadky pri poskodeni ponorky
	private Boom bm1;
	private Boom bm2;
	private Boom bm3;

	protected ModelData torpedoModelData;
	/**
	 * Static water model shared across instances; load creates it and setOGL/unsetOGL handle its
	 * GL resources.
	 */
	protected static ModelData  _voda_pod_objektom;

    private FirebaseAnalytics mFirebaseAnalytics;
	
	
	/**
	 * Static state survives from the previous level, so the torpedo launch timer, alarm light and
	 * shake offset are reset here. With subm_damage still 0 the health display starts full outside
	 * VR mode.
	 */
	Scenario(GameActivity ga){
		gameActivity = ga;
		context = ga.getApplicationContext();
		Torpedo.timeSinceLaunch = 3000L;
		alarmLight = false;
		vibr_dsp = 0.0f;
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

		//nastavit ui - livu
		if (!GameVars.VR_MODE)
			UserInterface.getInstance().statusDisplay.updateStatusInShader(UserInterface.StatusDisplay.HEALTH_STATUS, (100-subm_damage)/100.0f);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}
	
	
	/**
	 * Outside VR mode the on-screen score is refreshed on each call.
	 */
	public void addScore(int score) {
		level_score += score;
		if (!GameVars.VR_MODE)
			UserInterface.getInstance().scoreDisplay.setValue(level_score);
	}


    /**
     * Collision queries return GameObjects, so this maps an element to the object the grid knows;
     * callers match colliders back to elements by identity. Any other type, and null, gives null.
     */
    protected GameObject elemToGameObj(Element e){
		if (e instanceof PowerUpBox)
			return ((PowerUpBox)e).object;
		else if (e instanceof EnemyShip1)
		    return ((EnemyShip1)e).getVessel();
		else if (e instanceof Mina)
		    return ((Mina)e).mina_obj;
        else if (e instanceof CargoShip)
            return ((CargoShip)e).getVessel();
		return null;
	}
	
	
//----================----================----================----================----================
	public void load(){
		// The pool is created only once, so calling load again keeps the loaded sounds; loadSounds
		// depends on this pool existing.
		if (soundPool == null)
			createSoundPool();
		
		// iba pre samotne torpedo model natiahnut k nemu textury
		Torpedo.loadModel(context);
		torpedoModelData = Torpedo.getModel();
		
		_voda_pod_objektom = new ModelData( "models/voda_pod_lod_geom.data", context);
		// Reset so unpause can restart music and the level counts as running.
		scenarioState = SCENARIO_IN_PROGRESS;

		UserInterface.getInstance().scoreDisplay.setValue(0);

        // Logs a scenario_state event with state loading; finishScenario logs succeeded or failed
        // under the same event name.
        Bundle bundle = new Bundle();
        bundle.putString("scenario", gameActivity.scenario);
        bundle.putString("state", "loading");
        mFirebaseAnalytics.logEvent("scenario_state", bundle);
	}



	public void update(long millis, float azimut, float polara, UniformGrid uniGrid){
		// najskor update pre scenar
		beginUpdate(millis, azimut, polara, uniGrid);
		
		//prechadzat cez element sekvencno
		Element el;
		// The count is cached and lowered on each removal; the later mine and avoidance loops
		// reuse it, which matches the list because they remove nothing.
		int elemCount = elements.size();
		pocet_nepriatel_lodi = 0;
		pocet_civilnych_lodi = 0;
		pocet_min 			 = 0;
		pocet_potapajuc_civ_lodi = 0;
		pocet_potapajuc_nepr_lodi = 0;

		//update a odstranovanie
		for(int i = 0; i < elemCount; i++){
			el = elements.get(i);
			// Null entries are skipped and neither updated, removed nor counted.
			if (el == null)
				continue;
			el.update(millis, azimut, polara, uniGrid);
			
			// odstranit element ?
			if (el.isDestroyed()){
				// Removal shifts later elements left, so i and the count step back: removing index
				// 2 of 5 leaves 4 elements and index 2 is checked again.
				elements.remove(i);
				elemCount--;
				i--;
			}
			else {
				// The three type checks are independent ifs. Sinking ships stay in the totals; the
				// enemy display subtracts the sinking enemies.
				if (el instanceof EnemyShip1){
					pocet_nepriatel_lodi++;
					if (((EnemyShip1) el).SaPotapa())
						pocet_potapajuc_nepr_lodi++;
				} if (el instanceof CargoShip){
                    pocet_civilnych_lodi++;
                    if (((CargoShip) el).SaPotapa())
                        pocet_potapajuc_civ_lodi++;
                }if (el instanceof Mina){
					pocet_min++;
				}
			}

		}

		// Shows enemies that are not sinking, enemy torpedoes counted in beginUpdate, and mines.
		if (!GameVars.VR_MODE) {
			UserInterface ui = UserInterface.getInstance();
			if (ui.enemyCountDisplay != null)
				ui.enemyCountDisplay.nastav_pocet(pocet_nepriatel_lodi - pocet_potapajuc_nepr_lodi, pocet_nepriatel_torped, pocet_min);
		}

		//min pre vsetky sposoby detonacie
		for(int i = 0; i < elemCount; i++) {
			Element el1 = elements.get(i);
			
			//aktivne a plávajúce miny
			if (el1 instanceof Mina){
				Mina mina = ((Mina)el1);
				// Only mines that are active and afloat can detonate against what they touch.
				if (!mina.isActiveAndAfloat())
					continue;
				
				// Each collider is matched to an element by walking the whole list, so the cost
				// grows with colliders times elements.
				ArrayList<GameObject> colliders = mina.returnColliders(uniGrid);

				for (int j = 0; j < colliders.size(); j++) {
					//proti comu kolidovala
					for (int u = 0; u < elements.size(); u++) {
						Element el2 = elements.get(u);

						if (elemToGameObj(el2) == colliders.get(j)) {
                            if (el2 instanceof PowerUpBox) {
                                el2.isDestroyed();
                            }

                            // Enemy ships take damage at the mine's x and z with 0 as the third
                            // argument, while cargo ships below get 100; each case also detonates
                            // the mine.
                            if (el2 instanceof EnemyShip1 && !el2.isDestroyed()) {

								((EnemyShip1) el2).makeDamage(mina.mina_obj.position.x, mina.mina_obj.position.z, 0);
								mina.detonate();
							}

                            if (el2 instanceof CargoShip && !el2.isDestroyed()) {

                                ((CargoShip) el2).makeDamage(mina.mina_obj.position.x, mina.mina_obj.position.z, 100);
                                mina.detonate();
                            }

                            // A mine touching another live mine detonates as well.
                            if (el2 instanceof Mina && !el2.isDestroyed()) {
								mina.detonate();
							}

						}
					}
				}
			}
		}


		// update pre vsetky potencialne nebezpecenstva kolizie s lodou
		for(int i = 0; i < elemCount; i++) {
			// Each ship is offered every element's game object, including its own and null for
			// types elemToGameObj does not map.
			el = elements.get(i);
			if (el instanceof EnemyShip1){
				Vessel vessel = ((EnemyShip1)el).getVessel();
				for (int j = 0; j < elemCount; j++) {
					vessel.avoidObj(elemToGameObj(elements.get(j)), uniGrid, millis);
				}
			}
            if (el instanceof CargoShip){
                Vessel vessel = ((CargoShip)el).getVessel();
                for (int j = 0; j < elemCount; j++) {
                    vessel.avoidObj(elemToGameObj(elements.get(j)), uniGrid, millis);
                }
            }
		}

		
		//end update
		endUpdate(uniGrid);
	}



    /**
     * Runs under the torpedos lock for the whole pass. Power-up boxes activate only for ally
     * torpedoes. A mine hit switches the torpedo off and gives 50 points when the player launched
     * it. Ship hits here only move the smoke position; runCollisionTest also receives this
     * scenario.
     */
    protected void endUpdate(UniformGrid uniGrid){
		synchronized(torpedos){
			int torpNumb = torpedos.size();
			for (int i = 0; i < torpNumb; i++){
				Torpedo torp = torpedos.get(i);

				//test kolizie
				ArrayList<GameObject> colliders = torp.runCollisionTest(uniGrid,this);
				// ak nastala kolizia
				//proti comu kolidovala
				for (int j = 0; j < colliders.size(); j++) {
					for (int u = 0; u < elements.size(); u++){
						Element el2 = elements.get(u);
						if (elemToGameObj(el2) == colliders.get(j) ){

                            if (el2 instanceof PowerUpBox && !el2.isDestroyed()) {
                                if (torp.affiliation == Torpedo.ALLY) ((PowerUpBox)el2).activate(soundPool, this);
                            }
							
							if (el2 instanceof Mina && !el2.isDestroyed()) {
							    //vypni torpedo
								torp.active = false;
							    ((Mina)el2).hit();
                                //torpedo spustil hrac
								if (torp.affiliation == Torpedo.ALLY)
									addScore(50);
							}
							
							if (el2 instanceof EnemyShip1 && !el2.isDestroyed()){
								((EnemyShip1)el2).updateSmokePos(torp.position.x, torp.position.z);
							}

                            if (el2 instanceof CargoShip && !el2.isDestroyed()){
                                ((CargoShip)el2).updateSmokePos(torp.position.x, torp.position.z);
                            }

						}//if coliders
					}//koniec cyklu elementov
				}//koniec cyklu kolizii
				
			}// koniec cyklu torpeda
		}// synchronized
	}//end update
	

	
	
	/**
	 * Torpedo.torpedoLaunch runs first, so a torpedo it launches is updated in the same frame.
	 */
	protected void beginUpdate(long time, float azimut, float polara, UniformGrid uniGrid){
		Boom bm;

        Torpedo.torpedoLaunch(time, _voda_pod_objektom, this);

		synchronized(torpedos){
			int arrDim = torpedos.size();
			pocet_nepriatel_torped = 0;
			for (int i = 0; i < arrDim; i++){
				Torpedo torp = torpedos.get(i);
				// Enemy torpedoes are counted before the bounds check, so one that leaves this
				// frame still counts once.
				if (torp.affiliation == Torpedo.ENEMY) pocet_nepriatel_torped++;
				torp.update(time, azimut, polara, uniGrid);

				// Bounds: z below -80, x beyond ±80, or y below -1 removes the torpedo; for
				// example x = 81 removes it, x = 79 keeps it. i and the size step back like in
				// update.
				if (torp.position.z < -80.0f || torp.position.x > 80.0f || torp.position.x < -80.0f || torp.position.y < -1.0f) {
					torpedos.remove(i);
					i--;
                    arrDim--;
				}
			}
		}

		// Inactive explosions are removed; null entries are skipped and left in place.
		synchronized(booms){
			int arrDim = booms.size();
			for (int i = 0; i < arrDim; i++){
                bm = booms.get(i);
				if (bm != null){
                    bm.update(time, azimut, polara);

                    if (!bm.active){
                        booms.remove(i);
                        arrDim--;
                        i--;
                    }
                }

			}
		}

	}



    /**
     * Empty render hooks; renderTransparent returns 0.
     */
    public void renderSolid(float[] pM, float[] vM){

    }

    public int renderTransparent(float[] pM, float[] vM){

        return 0;
    }



	/**
	 * Builds GL resources for the shared square, the water model and torpedoes, and drops any
	 * pending explosions when GL state is rebuilt.
	 */
	public void setOGL(){
		Square.setArrayBuffers();
		
    	_voda_pod_objektom.setOGL("shaders/vodka.vert", "shaders/vodka.frag", "textures/voda128.png");

        booms.clear();

        Torpedo.setOGL(context);

	}
	
	/**
	 * Undoes setOGL, with the square buffers deleted last.
	 */
	public void unsetOGL(){
		Torpedo.unsetOGL();
		_voda_pod_objektom.unsetOGL();

		Square.deleteArrayBuffers();
	}


	/**
	 * Needs soundPool, which load creates; the click sound is used by the score counter and the
	 * alarm sound by the alarm thread.
	 */
	public void loadSounds(){
		Torpedo.loadSound(soundPool, context);
		Boom.loadSound(soundPool, context);
        loadAlarmSound();
        loadClickSound();
	}
	
	/**
	 * unloadAlarmSound also interrupts the alarm thread before its sound is unloaded.
	 */
	public void unloadSound(){
		Torpedo.unloadSound(soundPool);
		Boom.unloadSound(soundPool);
        unloadAlarmSound();
        unloadClickSound();
	}
	

    public void pause() {
        pauseMusic();
        // The alarm thread keeps sleeping while this flag is set, so blinks wait for unpause.
        GameVars.gamePaused = true;
    }

    /**
     * An interrupt makes the counting thread add the rest of the level score at once and stop.
     * Returns whether a counter was running; the thread also calls this itself when done, which
     * clears the field.
     */
    public boolean interruptTotalScoreCounter() {
        if (totalScoreThread != null) {
            totalScoreThread.interrupt();
            totalScoreThread = null;

            return true;
        }
        return false;
    }

    public void unpause() {
        if (scenarioState == Scenario.SCENARIO_IN_PROGRESS)
            startMusic();
        GameVars.gamePaused = false;
    }


	public void finishScenario(short result){
        // Stopping the alarm thread here ends blinking once the level is decided.
        scenarioState = result;

        if (alarmThread != null){
            alarmThread.interrupt();
        }

        //uspech
        if (scenarioState == SCENARIO_SUCCEEDED){
            // nacitaj progres
            if (null == GameVars.achievements) {

                // Achievements are read from SharedPreferences only when absent from GameVars; bad
                // JSON falls back to an empty object.
                SharedPreferences settings = context.getSharedPreferences(GameVars.MyPREFERENCES, Context.MODE_PRIVATE);
                    try {
                        GameVars.achievements = new JSONObject(settings.getString("achievements", "{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        GameVars.achievements = new JSONObject();
                    }
            }

            //zisti, ci zasluzi medailu za presnost
            int medal = 0;
            // Holds whenever every launched torpedo hit, including when none were launched (0
            // equals 0).
            if (hit_no == launched_torp)
                medal = ACCURACY_MEDAL;

            JSONArray medals;
            try {
                medals = GameVars.achievements.getJSONArray("medals");
            }catch (JSONException ex) {
                medals = new JSONArray();
            }

            // Medals are stored per scenario at index scenario_number - 1; a missing entry reads
            // as 0, and OR keeps old bits, so stored 0 with medal 1 becomes 1.
            int scenario_medals = 0;
            try {
                scenario_medals = medals.getInt(gameActivity.scenario_number-1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            scenario_medals |= medal;


            try {
                medals.put(gameActivity.scenario_number-1,scenario_medals);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                GameVars.achievements.put("medals", medals);
            } catch (JSONException e){
                e.printStackTrace();
            }

            //uloz skore
            // nacitaj progres
            int last_total_score = 0;
            // A missing TOTAL_SCORE leaves the total at 0.
            try {
                last_total_score = (Integer)GameVars.achievements.get("TOTAL_SCORE");
            } catch (JSONException e) {
            }

            //zobraz medalu v grafickom okne
            gameActivity.gameScreenTextOverlay.showView(GameScreenOverlay.MISSION_COMPLETED, medal);

            // postupne prepocitavanie skore levelu do celkoveho skore
            totalScoreThread = new Thread() {
                private int levelScore;
                private int totalScore;

                public Thread init(int _levelScore, int _totalScore){
                    levelScore = _levelScore;
                    totalScore = _totalScore;
                    return this;
                }

                @Override
                public void run() {
                    // Steps shrink as the level score falls: above 100 it moves 50, above 50 moves
                    // 10, above 20 moves 5, otherwise 1, once per 90 ms with a click. For example
                    // 180, 130, 80, 70, 60, 50, 45 and so on.
                    while (levelScore >= 0){
                        //ukazuj level skore
                        UserInterface.getInstance().scoreDisplay.setValue(levelScore);

                        //ukazuj totalne skore
                        gameActivity.gameScreenTextOverlay.totalScoreView.redrawCanvas(totalScore);

                        try {
                            Thread.sleep(90);
                        } catch (InterruptedException e) {
                            // On interrupt the remaining level score is added in one step, both
                            // displays show the final values and the loop stops.
                            e.printStackTrace();
                            totalScore = totalScore + levelScore;
                            levelScore = 0;

                            UserInterface.getInstance().scoreDisplay.setValue(levelScore);

                            //ukazuj totalne skore
                            gameActivity.gameScreenTextOverlay.totalScoreView.redrawCanvas(totalScore);
                            break;
                        }
                        if (levelScore > 100){
                            levelScore -= 50;
                            totalScore += 50;
                        }else if (levelScore > 50){
                            levelScore -= 10;
                            totalScore += 10;
                        }else if (levelScore > 20){
                            levelScore -= 5;
                            totalScore += 5;
                        }else{
                            levelScore -= 1;
                            totalScore += 1;
                        }

                        soundPool.play(clickSoundID, 0.9f, 0.9f, 0, 0, 1.8f);
                    }

                    // Signals waiters on semaphore that counting is over and clears
                    // totalScoreThread.
                    semaphore.take();
                    interruptTotalScoreCounter();
                }
            }.init(level_score, last_total_score);
            totalScoreThread.start();

            //oprav totalne skore
            last_total_score += level_score;
            level_score = 0;

            //ak je to dokonceny level a existuje dalsi, odomkni ho
            if (gameActivity.scenario_number == GameVars.max_scenario_unlocked
                && GameVars.max_scenario_unlocked < GameVars.MAX_SCENARIO_NUMBER) {
                // Unlocks the next scenario only when this one is the highest unlocked and another
                // exists.
                GameVars.max_scenario_unlocked++;
            }


            // GameVars.achievements is changed in memory here; this method does not write it back
            // to SharedPreferences.
            try {
                GameVars.achievements.put("TOTAL_SCORE", last_total_score);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putString("scenario", gameActivity.scenario);
            bundle.putString("state", "succeeded");
            mFirebaseAnalytics.logEvent("scenario_state", bundle);
        } else {
            //zobraz zlyhanie v grafickom okne
            gameActivity.gameScreenTextOverlay.showView(GameScreenOverlay.MISSION_FAILED, 0);

            // Failure shows the failed view with no medal and logs the failed state.
            Bundle bundle = new Bundle();
            bundle.putString("scenario", gameActivity.scenario);
            bundle.putString("state", "failed");
            mFirebaseAnalytics.logEvent("scenario_state", bundle);
        }
    }

    /**
     * Uses the builder form; createOldSoundPool is the deprecated constructor form with the same
     * 48 streams.
     */
    protected void createSoundPool(){
        createNewSoundPool();
    }


    protected void createNewSoundPool(){

        // Game usage and sonification content type, with up to 48 sounds playing at once.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(48)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool(){
        soundPool = new SoundPool(48, AudioManager.STREAM_MUSIC, 0);
    }

    void loadClickSound()
    {
        // Any exception is printed and clickSoundID keeps its previous value.
        try {
            AssetFileDescriptor descriptor = context.getAssets().openFd("sound/click.ogg");
            clickSoundID = soundPool.load(descriptor, 1);
            descriptor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void unloadClickSound()
    {
        if (soundPool != null) {
            soundPool.unload(clickSoundID);
        }
    }



    void loadAlarmSound()
    {
        AssetManager assm = context.getAssets();

        // Only IOException is caught here, unlike loadClickSound.
        try {
            AssetFileDescriptor descriptor = assm.openFd("sound/beep2.ogg");
            alarmSoundID = soundPool.load(descriptor, 1);
            descriptor.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void unloadAlarmSound()
    {
        // Interrupted first so the thread stops playing a sound that is being unloaded.
        if (alarmThread != null) {
            alarmThread.interrupt();
        }
        if (soundPool != null) {
            soundPool.unload(alarmSoundID);
        }
    }


    /**
     * Adds damage, and on the hit that brings it to 100 or more schedules failure 2 s later. It
     * also starts the alarm blinking, a screen shake and three crew explosions.
     */
    public void makeDamage(int damage){

        subm_damage += damage;

        //porazka ???
        if (subm_damage >= 100 && subm_damage - damage < 100){
            // Example: 90 + 20 gives 110 with the previous value 90 below 100, so failure is
            // scheduled; a further +10 gives 120 from 110 and schedules nothing. shutdown still
            // lets the delayed task run, since delayed tasks run after shutdown by default.
            final ScheduledExecutorService schExServ = Executors.newSingleThreadScheduledExecutor();

            schExServ.schedule(new Runnable() {
                @Override
                public void run() {
                    finishScenario(SCENARIO_FAILURE);
                }
            }, 2, TimeUnit.SECONDS);

            schExServ.shutdown();

        }

        //nastavit ui - livu
        if (!GameVars.VR_MODE)
            UserInterface.getInstance().statusDisplay.updateStatusInShader(UserInterface.StatusDisplay.HEALTH_STATUS, (100-subm_damage)/100.0f);


        // One blink per 10 damage: for example, 25 damage gives blinks at 25, 15 and 5, i.e. 3
        // blinks of about 1.8 s each. Each call stops the previous thread, starts a new one and
        // replaces the field.
        if (alarmThread != null) alarmThread.interrupt();
        alarmThread = new Thread() {
            private int dmg;
            SoundPool soundPool;

            Thread init(SoundPool soundPool,  int _damage){
                this.soundPool = soundPool;
                this.dmg = _damage;
                return this;
            }

            @Override
            public void run() {
                while (dmg > 0) {

                    // The catch blocks below set the interrupt flag again, so this check sees an
                    // interrupt that arrived during sleep, turns the light off and stops.
                    if (Thread.currentThread().isInterrupted()){
                        dmg = 0;
                        alarmLight = false;
                        break;
                    }

                    // While the game is paused it keeps sleeping in 900 ms steps, so the next
                    // blink waits for unpause.
                    do {
                        try {
                            sleep(900);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    } while (GameVars.gamePaused);

                    //zapni svetlo
                    alarmLight = true;

                    //prehraj zvuk
                    soundPool.play(alarmSoundID, 0.35f, 0.35f, 0, 0, 0.6f);

                    //zmenši dobu horenia
                    dmg -= 10;

                    //zvuk bude rozpipkavaný
                    try {
                        sleep(900);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    alarmLight = false;
                }
            }
        }.init(soundPool, damage);

        alarmThread.start();

        //vibruj ponorku
        new Thread(){
            @Override
            public void run() {
                // Waits 0.5 s, vibrates the device for 300 ms when allowed and outside VR mode,
                // then flips the offset nine times with sleeps of 60 to 68 ms (576 ms in all) and
                // ends at 0.
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                vibr_dsp = 0.01f;
                if (GameVars.vibrate && !GameVars.VR_MODE)
                    vibrator.vibrate(300);

                for (int i = 0; i < 9; i++ ){
                    try {
                        sleep(i+60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i%2 == 1) vibr_dsp = 0.01f;
                    else vibr_dsp = -0.01f;
                }
                vibr_dsp = 0.0f;
            }
        }.start();


        //spusti explogovanie na charaktere - posadke
        bm1 = new Boom(0.0f, 0.02f, -0.5f, soundPool);
        // All three explosions sit 0.5 from the origin, since 0.3535² × 2 ≈ 0.25: one straight
        // ahead and two at 45° to each side.
        bm2 = new Boom(0.3535f, 0.01f, -0.3535f, soundPool);
        bm3 = new Boom(-0.3535f, 0.01f, -0.3535f, soundPool);

        // Fires after 1 ms on the timer thread and cancels the timer. The fields are read when it
        // runs, so a later makeDamage may already have replaced them. The booms are added one by
        // one under the booms lock so beginUpdate picks them up on a following frame.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();

                if (bm1 == null || bm2 == null || bm3 == null) {
                    return;
                }
                synchronized (booms) {
                    booms.add(bm1);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (booms) {
                    booms.add(bm2);
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (booms) {
                    booms.add(bm3);
                }
            }
        }, 1);

    }



    /**
     * One player for all instances; loadMusic replaces it and every failure leaves it null.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Data comes from the asset's offset and length, and prepare runs synchronously. On any
     * exception the player is released, leaving it null so startMusic and pauseMusic do nothing.
     */
    public static void loadMusic(String name, Context con) {
        if (mediaPlayer != null)
            releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();

        AssetFileDescriptor descriptor;
        try {
            descriptor = con.getAssets().openFd(name);

            mediaPlayer.reset();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);

        } catch (Exception e) {
            releaseMediaPlayer();
        }
    }

    /**
     * An exception during pause releases the player.
     */
    public static void pauseMusic() {
        if (mediaPlayer != null){
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                releaseMediaPlayer();
            }
        }
    }

    /**
     * An exception during start releases the player.
     */
    public static void startMusic() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                releaseMediaPlayer();
            }
        }
    }

    /**
     * Setting the field to null makes a second call, and later start or pause calls, do nothing.
     */
    public static void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

}
