/*
 * Animates one explosion as two billboards, a flash and a smoke puff, at a fixed point, and plays
 * its sound once. The static setOGL loads the shared textures and billboard program, and loadSound
 * loads the shared sound. Both must run before a Boom is built, because the constructor copies the
 * current handles. Each update advances a timeline that resizes the billboards, and render draws
 * both of them.
 */
package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.opengl.GLES20;

import java.io.IOException;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Boom {

	private Billboard explosion;
	private Billboard smoke;

	private SoundPool soundPool;

	private long time = 0;
	/**
	 * Shared by every Boom; it stays -1 until loadSound succeeds.
	 */
	static int soundId = -1;
	private boolean playSound = true;
	private Vector3D position;

	public boolean active = true;

	private static int[] smokeTex = new int[1];
	private static int[] explTex = new int[1];

	public Boom(float posX, float posY, float posZ, SoundPool soundPool) {
		this.position = new Vector3D(posX, posY, posZ);
		explosion = new Billboard();
		explosion.setPosition(this.position);
		explosion.setGLSLProgram(Billboard.glslProgram);
		explosion.addTexture(explTex[0]);

		smoke = new Billboard();
		// The smoke sits 0.1% farther from the origin in x and z than the flash, so a boom at x
		// 100 puts its smoke at x 100.1.
		smoke.setPosition(new Vector3D(posX + position.x * 0.001f,
				posY, posZ + position.z * 0.001f));
		smoke.setGLSLProgram(Billboard.glslProgram);
		smoke.addTexture(smokeTex[0]);

		this.soundPool = soundPool;
	}

	public static void reloadTexture(Context c) {
		smokeTex[0] = TextureHelper.loadTexture(c, "textures/smoke256.png");

		explTex[0] = TextureHelper.loadTexture(c,
				"textures/explosion256.png");
	}

	public static void unsetOGL() {
		GLES20.glDeleteTextures(1, smokeTex, 0);
		GLES20.glDeleteTextures(1, explTex, 0);
		Billboard.unloadGLSLProgram();
	}

	public void render(float projectionMatrix[], float viewMatrix[]) {
		explosion.draw(projectionMatrix, viewMatrix);
		smoke.draw(projectionMatrix, viewMatrix);
	}

	public static void setOGL(Context c) {
		reloadTexture(c);
		Billboard.loadGLSLProgram(c);
	}

	public void update(long dt, float viewAngleX, float viewAngleY) {

		// scale
		if (time < 400) {
			// Size follows (time / 400)^4, which grows slowly and then fast: 0.0625 at time 200
			// and 1 at time 400.
			float ss = (float) time / 400.0f;
			ss *= ss;
			ss *= ss;
			explosion.sizeY = ss;
			explosion.sizeX = ss;
			smoke.sizeY = ss;
			smoke.sizeX = ss;
		} else if (time < 600) {
			// set maximum scale
			explosion.sizeY = 1;
			explosion.sizeX = 1;
			smoke.sizeX = smoke.sizeX + (float) dt * 0.0005f;
			smoke.sizeY = smoke.sizeY + (float) dt * 0.001f;
		} else if (time < 800) {
			// decrease explosion
			float ss = (float) (600 - time) / 200;
			explosion.sizeX = explosion.sizeY = 1.0f - ss * ss;
			smoke.sizeX = smoke.sizeX + (float) dt * 0.001f;
			smoke.sizeY = smoke.sizeY + (float) dt * 0.0015f;
		} else if (time <= 3000) {
			// hide explosion
			explosion.sizeY = 0;
			explosion.sizeX = 0;
			smoke.sizeX = smoke.sizeX + (float) dt * 0.0005f;
			smoke.sizeY = smoke.sizeY + (float) dt * 0.0015f;
			smoke.position.y -= (float) dt * 0.0015f;
		}

		// remove explosion
		if (time > 3000) {
			active = false;
		} else {
			this.explosion.update(viewAngleX, viewAngleY);
			this.smoke.update(viewAngleX, viewAngleY);
			time += dt;
		}

		// The sound plays on the first update only, placed from the explosion position and the
		// horizontal view angle.
		if (playSound) {
			playSound = false;
			GameActivity.playSound3D(this.position, viewAngleX, soundId,
					soundPool);
		}

	}

	// <editor-fold defaultstate="collapsed" desc="Sound">
	public static void loadSound(SoundPool sp, Context c) {
		AssetFileDescriptor asset;
		AssetManager assets = c.getAssets();
		try {
			asset = assets.openFd("sound/vybuch.ogg");
			soundId = sp.load(asset, 1);
			asset.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void unloadSound(SoundPool sp) {
		if (sp != null)
			sp.unload(soundId);
	}
	// </editor-fold>
}
