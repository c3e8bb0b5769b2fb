/*
 * Runs a mission with one warship: load builds a military vessel on Route02, the torpedo model and
 * the under-object water mesh, then starts the theme music. Each update advances that vessel,
 * counts the ones not yet sinking, drops any that are fully underwater, and reports success once
 * none are left; it then collision-tests every torpedo. renderSolid draws hulls, torpedoes and
 * water patches, and renderTransparent draws explosions. setOGL uses models created in load, so
 * load must run first.
 */
package sk.obnevel.vr.game.periscope.scenarios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.R;
import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scene.Torpedo;
import sk.obnevel.vr.game.periscope.scene.Vessel;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;

public class Scenario2	extends Scenario
{

	public static String name = "scenario_02";
	
	/**
	 * Returns the two hint strings from string resources, hint a at index 0 and hint b at index 1.
	 */
	public static String[] hintText(Context context)
	{
		final String text[] = new String[2];
		text[0] = context.getString(R.string.hint_scenario2a);
		text[1] = context.getString(R.string.hint_scenario2b);
		return text;
	}
	
	public static Bitmap thumbnail(Context context)
	{
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.scr_scenario02);
	}
	
	/**
	 * One hull model is shared by every vessel here, so renderSolid binds its buffer once before
	 * drawing all of them.
	 */
	private ModelData _lod_typ1;		
	private ModelData torpedoModel;

	public Scenario2(GameActivity activity)
	{
		super(activity);
	}

	@Override
	public void load()
	{		
		// update returns at once unless the state is in progress, so this must be set before the
		// first update.
		scenarioState=SCENARIO_IN_PROGRESS;
	
		// Creates the sound pool only when there is none, so an existing pool is reused.
		if(soundPool==null)
			createSoundPool();
		
 		loadMusic("sound/ponorka_theme02.ogg",context);
		
		_lod_typ1		= new ModelData("models/battleship1geom.data",context);
		Vessel novy = new Vessel(_lod_typ1,new Route02(),soundPool,Vessel.MILITARY_LEVEL1);
		vessels.add(novy);		
		
		Torpedo.loadModel(context);
		torpedoModel=Torpedo.getModel();
		
		_voda_pod_objektom	= new ModelData("models/voda_pod_lod_geom.data",context);
		_voda_pod_objektom.setOGL("shaders/vodka.vert","shaders/vodka.frag","textures/voda128.png");
				
		startMusic();
	}
	
	@Override
	public void update(long elapsedMS,float azimut,float polara, UniformGrid uniformGrid)
	{
			if(scenarioState!=SCENARIO_IN_PROGRESS)
				return;
			
			beginUpdate(elapsedMS,azimut,polara,uniformGrid);
			
			int vesselCount=vessels.size();
			// Recounted from zero each frame; a vessel that is sinking but still afloat no longer
			// counts as an enemy.
			pocet_nepriatel_lodi=0;
			for(int i=0;i<vesselCount;i++)
			{
				Vessel aktual = vessels.get(i);

				if(!aktual.potapamSa)
					pocet_nepriatel_lodi++;
				
				aktual.update(elapsedMS,azimut,polara,uniformGrid);

				// Removing index i and stepping i back keeps the next vessel from being skipped.
				// With two vessels, removing index 0 shifts the second one to index 0, and i
				// becomes -1, so the loop revisits 0.
				if(aktual.podVodou)
				{
					vessels.remove(i);					
					vesselCount--;
					i--;
					
					// Success is declared when the last vessel has gone fully underwater.
					if(vesselCount==0)
						finishScenario(SCENARIO_SUCCEEDED);					
				}
			}

			if(!GameVars.VR_MODE)
			{
				//aktualizuj pocet lodi v rozhranie
				UserInterface ui = UserInterface.getInstance();
				if(ui.enemyCountDisplay!=null)
					ui.enemyCountDisplay.nastav_pocet(pocet_nepriatel_lodi,0,0);
			}
		
			// The torpedo list is iterated under its own monitor, so code that also synchronizes
			// on it cannot change it during the loop.
			synchronized(torpedos)
			{
				for(int i=0;i<torpedos.size();i++)
				{
					Torpedo aktual = torpedos.get(i);
					aktual.runCollisionTest(uniformGrid,this);
				}
			}
	}

	@Override
	public void renderSolid(float[] projectionMatrix,float[] viewMatrix)
	{	
		// Hulls are drawn with one buffer bind. Torpedoes follow only if any exist. Then the water
		// mesh is bound once for the torpedo and vessel water patches.
		int vesselCount=vessels.size();
		
		_lod_typ1.bindArrayBuffer();
		for(int i=0;i<vesselCount;i++)
			vessels.get(i).renderObject(projectionMatrix,viewMatrix);
		
		int torpedoCount=torpedos.size();
		if(torpedoCount>0)
		{
			torpedoModel.bindArrayBuffer();
			for(int j=0;j<torpedoCount;j++)
				torpedos.get(j).renderObject(projectionMatrix,viewMatrix);
		}
		
		_voda_pod_objektom.bindArrayBuffer();
		for(int j=0;j<torpedoCount;j++)
			torpedos.get(j).renderWater(projectionMatrix,viewMatrix);
		
		vesselCount=vessels.size();
		for(int i=0;i<vesselCount;i++)
			vessels.get(i).renderWater(projectionMatrix,viewMatrix);
	}

	@Override
	public int renderTransparent(float[] projectionMatrix,float[] viewMatrix)
	{
		int lengthBoom=booms.size();
		// Returns 0 without touching GL state when there are no explosions, and 1 after drawing.
		if(lengthBoom==0)
			return 0;
		
		// Depth testing always passes and blending is on while the sprites draw. Both are restored
		// to GL_LEQUAL and disabled before returning.
		GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		GLES20.glEnable(GLES20.GL_BLEND);
		Square.bindArrayBuffer();
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		for(int boomIndex=0;boomIndex<lengthBoom;boomIndex++)
		{
			Boom a = booms.get(boomIndex);
			// Null entries in the explosion list are skipped.
			if(a!=null)
				a.render(projectionMatrix,viewMatrix);
		}

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);

		return 1;
	}
	
	@Override
	public void setOGL()
	{
		// Rebuilds GPU resources (square buffers, hull and water shaders and textures, torpedo
		// resources) and attaches the water mesh to each vessel.
		Square.setArrayBuffers();		
		_lod_typ1.setOGL("shaders/lod.vert","shaders/lod.frag","textures/battleship1.png");		
		_voda_pod_objektom.setOGL("shaders/vodka.vert","shaders/vodka.frag","textures/voda128.png");
		
		Torpedo.setOGL(context);
		int vesselCount=vessels.size();
		for(int i=0;i<vesselCount;i++)
		{
			Vessel aktual = vessels.get(i);
			aktual.addWater(_voda_pod_objektom);
		}
		
		// Explosions from before the GL context was rebuilt are discarded.
		booms.clear();
		
		gameActivity.activeScene.setSkyDome(context,"textures/skydom256.png");
	}
	
	@Override
	public void loadSounds()
	{
		// Loads the same sound set on the shared pool that unloadSound releases.
		Boom.loadSound(soundPool,context);
		Torpedo.loadSound(soundPool,context);		
		Vessel.loadSound(soundPool,context);
		loadClickSound();
	}
		
	@Override
	public void unloadSound()
	{
		Boom.unloadSound(soundPool);
		Torpedo.unloadSound(soundPool);
		Vessel.unloadSound(soundPool);
		unloadClickSound();
	}		

	@Override
	public void unsetOGL()
	{
		// Null guard covers a call made before load created the hull; the rest is left to the base
		// class.
		if(_lod_typ1!=null)
		_lod_typ1.unsetOGL();
		
		super.unsetOGL();
	} 
}
