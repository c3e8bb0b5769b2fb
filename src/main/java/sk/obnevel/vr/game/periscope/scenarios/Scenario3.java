/*
 * Runs an escort mission: two warships on their own routes fire at random at a cargo ship on a
 * third route. The scenario succeeds when only the cargo ship remains, still afloat, and fails
 * when the cargo ship goes fully underwater. While the warships and the cargo ship are afloat,
 * time_duration grows. Once it passes CARGO_RESIST_DURATION, the next cannon shot starts the cargo
 * ship sinking. Particle emitters for cannon flashes and funnel smoke, and a floating text
 * message, advance in update and draw in renderTransparent. setOGL uses objects made in load, so
 * load must run first.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.IOException;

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
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Scenario3 extends Scenario {

	public static String name = "scenario_07";

	/**
	 * Milliseconds of accumulated time_duration before a shot sinks the cargo ship. It is static
	 * and not final: each such shot adds 40000, and the raised value stays for later Scenario3
	 * instances in the same process.
	 */
	private static int CARGO_RESIST_DURATION=80000;
	
	
	public static String[] hintText(Context context)
	{
		final String text[] = new String[2];
		text[0] = context.getString(R.string.hint_scenario3a);
		text[1] = context.getString(R.string.hint_scenario3b);
		return text;
	}
	
	public static Bitmap thumbnail(Context context)
	{
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario03);
	}
	
	private ModelData _lod_typ1;
	private ModelData _lod_typ2;
	private Vessel battle_ship1;
	private Vessel battle_ship2;
	private Vessel cargo_ship;
	private ModelData torpedoModel;
	private Particles castice_kanon1;
	private Particles castice_kanon2;
	private Particles cargo_smoke;
	private Billboard flame_particle;
	private Billboard smoke_particle;
	private TextTexture textTexture;
	/**
	 * Sum of elapsedMS, added once per afloat warship per frame while the cargo ship is afloat.
	 * With both warships up and 16 ms frames it grows by 32 per frame, so 80000 is reached after
	 * about 40 s.
	 */
	private int time_duration=0;
	
	/**
	 * Stays -1 until loadSounds loads the cannon sound, and also if that asset fails to open.
	 */
	private int soundId=-1;
		
	public Scenario3(GameActivity activity)
	{
		super(activity);
	}

	@Override
	public void load()
	{
		scenarioState=SCENARIO_IN_PROGRESS;
		
		if(soundPool==null)
			createSoundPool();	

		loadMusic("sound/ponorka_theme02.ogg",context);

		// The message and its arrow line become texts index 0, placed at (0, 1.3, -15); setOGL
		// gives index 0 the 0.003 scale.
		Bitmap texture = TextTexture.loadGlyphImg("textures/font.png", context);
			
		textTexture = new TextTexture(texture);
		textTexture.addLine(context.getResources().getString(R.string.message04));
		textTexture.addLine("          \\/       ");
		textTexture.setPosition(new Vector3D(0, 1.3f, -15.0f));
		texts.add(textTexture);
		
		_lod_typ1 = new ModelData("models/battleship1geom.data", context);
		battle_ship1 = new Vessel(_lod_typ1,new Route032(),soundPool,Vessel.MILITARY_LEVEL1);
		vessels.add(battle_ship1);
		battle_ship2 = new Vessel(_lod_typ1, new Route033(), soundPool, Vessel.MILITARY_LEVEL1);
		vessels.add(battle_ship2);
		
		_lod_typ2 = new ModelData("models/cargoship1geom.data",context);
		cargo_ship = new Vessel(_lod_typ2,new Route031(),soundPool,Vessel.CIVILIAN);
		vessels.add(cargo_ship);
		
		Torpedo.loadModel(context);
		torpedoModel = Torpedo.getModel();
		_voda_pod_objektom = new ModelData("models/voda_pod_lod_geom.data", context);
		_voda_pod_objektom.setOGL("shaders/vodka.vert", "shaders/vodka.frag", "textures/voda128.png");

		flame_particle =new Billboard();
		smoke_particle =new Billboard();
		
		// Cannon flash emitters sit 1.2 units to the side of each warship's position at load time,
		// kanon1 shooting toward +x and kanon2 toward -x. Their positions are not updated later in
		// this file.
		castice_kanon1 = new Particles(10, new Vector3D(battle_ship1.position.x+1.2f,0.25f,battle_ship1.position.z+0.3f),
				new Vector3D(0.0008f,0.0001f, 0.0002f), flame_particle);
		castice_kanon1.length=600;
		castice_kanon1.spread=0.00005f;
		castice_kanon2 = new Particles(10, new Vector3D(battle_ship2.position.x-1.2f,0.25f,battle_ship2.position.z+0.4f),
				new Vector3D(-0.0008f,0.0001f, 0.0002f), flame_particle);
		castice_kanon2.length=600;
		castice_kanon2.spread=0.00005f;
		
		// Funnel smoke rises straight up; its position is re-set from the cargo ship every frame
		// in update.
		cargo_smoke = new Particles(10, cargo_ship.position, new Vector3D(0.0f,0.001f,0.0f),
				smoke_particle);
		cargo_smoke.length=750;
		cargo_smoke.spread = 0.00035f;
		
		startMusic();
	}
	
	@Override
	public void update(long elapsedMS,float azimut,float polara, UniformGrid uniformGrid)
	{
		if(scenarioState!=SCENARIO_IN_PROGRESS)
			return;

        castice_kanon1.update(elapsedMS, azimut, polara);
        castice_kanon2.update(elapsedMS, azimut, polara);
        cargo_smoke.update(elapsedMS, azimut, polara);

        // A trvanie strictly between 200 and 1000 is pushed back to 2000, keeping the smoke
        // running. Clamping to exactly 200 once the ship sinks falls outside that window, so the
        // smoke is no longer refilled.
        if (cargo_smoke.trvanie > 200 && cargo_smoke.trvanie < 1000)
            cargo_smoke.trvanie = 2000;

        if (cargo_ship.position.y < -0.3f) {
            if (cargo_smoke.trvanie > 200) {
                cargo_smoke.trvanie = 200;
            }
        } else {
            // Smoke is restarted only when trvanie is negative, which renderTransparent also
            // treats as idle, and once time_duration exceeds 45.
            if (cargo_smoke.trvanie < 0 && time_duration > 45)
                cargo_smoke.start(2000, azimut, polara);
        }
        cargo_smoke.updatePos(cargo_ship.position.x, cargo_ship.position.y, cargo_ship.position.z);


        beginUpdate(elapsedMS, azimut, polara, uniformGrid);


        int vesselCount = vessels.size();
        pocet_nepriatel_lodi = 0;
        for (int i = 0; i < vesselCount; i++) {
            Vessel aktual = vessels.get(i);
            aktual.update(elapsedMS, azimut, polara, uniformGrid);

            // Only vessels using the warship model count as enemies and advance time_duration.
            if (aktual.model == _lod_typ1) {
                if (!aktual.potapamSa)
                    pocet_nepriatel_lodi++;

                if (!aktual.potapamSa && !cargo_ship.potapamSa)
                    time_duration += elapsedMS;
            }

            if (aktual.podVodou) {
                vessels.remove(i);
                vesselCount--;
                i--;

                // The cargo ship going fully underwater fails the scenario.
                if (aktual.model==_lod_typ2)
                    finishScenario(SCENARIO_FAILURE);

                //ak ostala iba nepotapajuca sa nakladna lod, hrac vyhrava
                if (vesselCount == 1 && vessels.get(0).model==_lod_typ2) {
                    // Success also requires that the remaining cargo ship is not in the middle of
                    // sinking.
                    if (!vessels.get(0).potapamSa)
                        finishScenario(SCENARIO_SUCCEEDED);
                }
            }
        }

        if (!GameVars.VR_MODE) {
            //aktualizuj pocet lodi v rozhranie
            UserInterface ui = UserInterface.getInstance();
            if (ui.enemyCountDisplay != null)
                ui.enemyCountDisplay.nastav_pocet(pocet_nepriatel_lodi, 0, 0);
        }


        //bojove lode nahodne strielaju na nakladnu lod
        double rand = Math.random();
        // Each frame has a 5% chance of a shot: values below 0.025 fire from battle_ship1 and the
        // rest of the range fires from battle_ship2. A ship fires only while both it and the cargo
        // ship are afloat.
        if (rand < 0.05) {
            if (rand < 0.025) {
                if (battle_ship1 != null)
                    if (!battle_ship1.potapamSa && !cargo_ship.potapamSa) {
                        castice_kanon1.start(300, azimut, polara);
                        GameActivity.playSound3D(battle_ship1.position, azimut, soundId, soundPool);//sound of cannon fire

                        // Past the threshold, the shot starts the cargo ship sinking. potapanie is
                        // the shooter's offset from the cargo ship, projected by the cargo's Y
                        // rotation, times -0.0000035. For example, a shooter 10 units along +x at
                        // angle 0 gives 10 × -0.0000035 = -0.000035. The threshold then rises by
                        // 40000.
                        if(time_duration > CARGO_RESIST_DURATION)
                            if(cargo_ship!=null) {
                                cargo_ship.potapamSa=true;
                                cargo_ship.potapanie = (float) ((battle_ship1.position.x-cargo_ship.position.x) *Math.cos(cargo_ship.uholOkoloY)
                                        -(battle_ship1.position.z-cargo_ship.position.z) *Math.sin(cargo_ship.uholOkoloY))*(-0.0000035f);
                                CARGO_RESIST_DURATION+=40000;
                            }
                    }
            } else {
                if (battle_ship2 != null)
                    if (!battle_ship2.potapamSa && !cargo_ship.potapamSa) {
                        castice_kanon2.start(300, azimut, polara);
                        GameActivity.playSound3D(battle_ship2.position, azimut, soundId, soundPool);//sound of cannon fire

                        if(time_duration > CARGO_RESIST_DURATION)
                            if(cargo_ship!=null) {
                                cargo_ship.potapamSa=true;
                                cargo_ship.potapanie = (float) ((battle_ship2.position.x-cargo_ship.position.x) *Math.cos(cargo_ship.uholOkoloY)
                                        -(battle_ship2.position.z-cargo_ship.position.z) *Math.sin(cargo_ship.uholOkoloY))*(-0.0000035f);
                                CARGO_RESIST_DURATION+=40000;
                            }
                    }
            }
        }


        // Text billboards are updated each frame with the current view angles.
        int textCount = texts.size();
        for (int j = 0; j < textCount; j++)
            texts.get(j).update(azimut, polara);

        synchronized (torpedos) {
            int torpedoCount = torpedos.size();

            for (int j = 0; j < torpedoCount; j++) {
                Torpedo aktual = torpedos.get(j);
                aktual.runCollisionTest(uniformGrid, this);
            }
        }
	}
	
	@Override
	public void renderSolid(float[] projectionMatrix,float[] viewMatrix)
	{
		// Vessels are drawn in two passes, one per model, so each hull buffer is bound only once;
		// torpedo water patches are drawn only when torpedoes exist.
		int vesselCount=vessels.size();
		
		//typ 1
		_lod_typ1.bindArrayBuffer();		
		for(int i=0;i<vesselCount;i++)
		{
			Vessel aktual = vessels.get(i);
			if(aktual.model==_lod_typ1)
				aktual.renderObject(projectionMatrix,viewMatrix);
		}
		
		//typ 2
		_lod_typ2.bindArrayBuffer();
		for(int i=0;i<vesselCount;i++)
		{
			Vessel aktual = vessels.get(i);
			if(aktual.model==_lod_typ2)
				aktual.renderObject(projectionMatrix,viewMatrix);
		}

		int torpedoCount=torpedos.size();
		if(torpedoCount>0)
		{
			torpedoModel.bindArrayBuffer();
			for(int j=0;j<torpedoCount;j++)
				torpedos.get(j).renderObject(projectionMatrix,viewMatrix);

			_voda_pod_objektom.bindArrayBuffer();
			for(int j=0;j<torpedoCount;j++)
				torpedos.get(j).renderWater(projectionMatrix,viewMatrix);
		}
	}

	@Override
	public int renderTransparent(float[] projectionMatrix,float[] viewMatrix)
	{
		int lengthBoom=booms.size();
		int textCount  = texts.size();
		// Returns 0 without touching GL state only when there are no explosions and no texts, and
		// all three emitters have a negative trvanie.
		if(lengthBoom==0 && textCount==0 && castice_kanon1.trvanie<0 && castice_kanon2.trvanie< 0 && cargo_smoke.trvanie<0)
			return 0;

		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

		Square.bindArrayBuffer();

		// With the depth test set to always pass, later draws cover earlier ones: emitters first,
		// then explosions, then text on top.
		castice_kanon1.render(projectionMatrix,viewMatrix);
		castice_kanon2.render(projectionMatrix,viewMatrix);
		cargo_smoke.render(projectionMatrix,viewMatrix);

		for(int i=0;i<lengthBoom;i++)//boomy
		{
			Boom a = booms.get(i);
			if(a!=null)
				a.render(projectionMatrix,viewMatrix);
		}

		for(int ii=0;ii<textCount;ii++)//text
		{
			TextTexture aktual = texts.get(ii);
			aktual.draw(projectionMatrix,viewMatrix);
		}

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		
		return 1;
	}

	@Override
	public void setOGL()
	{
		Square.setArrayBuffers();
		_lod_typ1.setOGL("shaders/lod.vert","shaders/lod.frag","textures/battleship1.png");
		_lod_typ2.setOGL("shaders/lod.vert","shaders/lod.frag","textures/cargo_diffuse256.png");
		_voda_pod_objektom.setOGL("shaders/vodka.vert","shaders/vodka.frag","textures/voda128.png");
		
		Torpedo.setOGL(context);

		for(int ii=0;ii<texts.size();ii++)
		{
			TextTexture aktual=texts.get(ii);
			aktual.setOGL(context);
			// The first text line gets scale 0.003 and every later one gets 0.004.
			if(ii==0)
				aktual.createTexture(0.003f);

			if(ii>=1)
				aktual.createTexture(0.004f);
		}
		
		booms.clear();

		// Particle billboards receive their textures here. The cargo smoke gets size 7 and the
		// smoke alpha weight is 0.6.
		flame_particle.setOGL(context);
		flame_particle.addTexture(TextureHelper.loadTexture(context,"textures/particle.png"));
		smoke_particle.setOGL(context);
		smoke_particle.addTexture(TextureHelper.loadTexture(context,"textures/smoke32.png"));
		cargo_smoke.setSize(7);
        smoke_particle.setColorWeights(1.0f,1.0f,1.0f,0.6f);
		gameActivity.activeScene.setSkyDome(context,"textures/skydom256.png");
	}
	
	@Override
	public void loadSounds()
	{
		Boom.loadSound(soundPool, context);
		Torpedo.loadSound(soundPool, context);
		
	    AssetManager assetManager = context.getAssets();
	    AssetFileDescriptor descriptor;
		// Loads the cannon sound from assets; if opening the asset fails, the stack trace is
		// printed and soundId stays -1.
		try 
	    {
			 descriptor=assetManager.openFd("sound/cannon_edited2.ogg");
			 soundId = soundPool.load(descriptor,1);
			 descriptor.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		loadClickSound();
	}
	
	@Override
	public void unloadSound()
	{
		// Returns early when no sound pool exists, so nothing is unloaded.
		if(soundPool==null)
			return;
		
		Boom.unloadSound(soundPool);
		Torpedo.unloadSound(soundPool);
		
		soundPool.unload(soundId);
		unloadClickSound();
	}
	
	@Override
	public void unsetOGL()
	{
		// Releases the text textures, both hull models and the particle billboards before the base
		// class releases the rest.
		for(int ii=0;ii<texts.size();ii++)
		{
			TextTexture aktual = texts.get(ii);
	        aktual.unsetOGL();
		}

		_lod_typ1.unsetOGL();
		_lod_typ2.unsetOGL();
		flame_particle.unsetOGL();
		smoke_particle.unsetOGL();

		super.unsetOGL();
	} 

}
