/*
 * Draws a textured quad behind the scene, with its horizontal scale derived from the screen's
 * width-to-height ratio; initBackground must run before renderBackground.
 */
package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

public class Background2D extends Square {

	private float[] matrix = new float[16];

	private float ratio = 0.54f;

	public Background2D(float width, float height) {
		super("shaders/tex.vert", "shaders/tex.frag");

		ratio = width / height;
	}

	public void renderBackground() {
		// Only the depth buffer is cleared, and the identity matrix is passed as both projection
		// and view, so no camera transform applies.
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

		this.bindArrayBuffer();
		this.draw(matrix, this.matrix);
	}

	public void initBackground(Context context) {

		setTexture(TextureHelper.loadTexture(context,
				"textures/bcg256xx.png"));
		setArrayBuffers();

		setOGL(context);

		float ratio_x = 1.9f;
		float ratio_y = 1.0f;

		Matrix.setIdentityM(this.matrix, 0);
		setModelAzimMatrix(matrix);

		// The ratio is capped at 1.9 so the horizontal scale 1.9 / ratio never drops below 1. For
		// example, a 16:9 screen with ratio 1.78 gets about 1.07.
		if (this.ratio > 1.9f)
			this.ratio = 1.9f;

		scale(ratio_x / ratio, ratio_y);
	}
}
