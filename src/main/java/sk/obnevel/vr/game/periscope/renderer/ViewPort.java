package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

/**
 * The periscope view: a window on the screen in the UI's units (screen heights, origin top left).
 * Each render phase of the scene goes into its own off-screen target of VIEW_PORT_RESOLUTION
 * pixels, and the targets are then laid into the window: water, solids over it, and the
 * additive transparent layer when phase 3 drew something.
 */
public class ViewPort {
	private static final String TAG = "ViewPort";
	private static final int LAYERS = 3;
	/**
	 * Vertical field of view in degrees.
	 */
	private static final float FIELD_OF_VIEW_Y = 18.0f;

	/**
	 * Set by Scene.render in phase 3: nonzero when the transparent layer has content.
	 */
	public static int pass3 = 0;

	/**
	 * Starts at 1, so there is never a zero viewport before setScreenViewPort runs.
	 */
	private static int screenWidth = 1, screenHeight = 1;

	// Targets and program are shared by the view ports of one GL context.
	private static final int[] framebuffers = new int[LAYERS];
	private static final int[] textures = new int[LAYERS];
	private static final int[] depthBuffers = new int[LAYERS];
	private static int targetSize;
	private static int program;
	private static int aPositionLocation, uShakeLocation, uTintLocation;

	private final float x, y, width, height;
	private final float[] projectionMatrix = new float[16];
	private final float[] waterProjectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];

	/**
	 * Needs a current GL context. The view moves the world by eye, so (0, -0.16, 0) puts the eye
	 * 0.16 above the water.
	 */
	public ViewPort(float x, float y, float width, float height, Vector3D eye, Context context) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		// The aspect ratio comes from the window's own units, so the image is not stretched when
		// laid into it.
		Matrix.perspectiveM(projectionMatrix, 0, FIELD_OF_VIEW_Y, width / height, 0.25f, 150.0f);
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(viewMatrix, 0, eye.x, eye.y, eye.z);

		// Only this class makes framebuffers, so a live name means the context is still the same.
		if (!GLES20.glIsFramebuffer(framebuffers[0]))
			setOGL(context);
	}

	public static void setScreenViewPort(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Models and billboards put the scene's polar matrix between projection and view themselves;
	 * the water plane (phase 1) does not, so its projection carries it.
	 */
	public void renderScene(Scene scene) {
		Matrix.multiplyMM(waterProjectionMatrix, 0, projectionMatrix, 0, scene._scenePolarMatrix, 0);

		// The targets are square, so every phase renders at targetSize x targetSize whatever the
		// window's shape.
		GLES20.glViewport(0, 0, targetSize, targetSize);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDisable(GLES20.GL_BLEND);
		for (int phase = 1; phase <= LAYERS; phase++) {
			// Phase n draws into target n - 1, and the layer loop below reads the same indices.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[phase - 1]);
			scene.render(phase == 1 ? waterProjectionMatrix : projectionMatrix, viewMatrix, phase);
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// UI y counts down from the top in screen heights, while GL counts up from the bottom in
		// pixels. E.g. screenHeight 720, y 0.1 and height 0.6 give bottom 0.3 * 720 = 216 and
		// height 432. x is scaled by the height too.
		GLES20.glViewport(Math.round(x * screenHeight), Math.round((1.0f - y - height) * screenHeight),
				Math.round(width * screenHeight), Math.round(height * screenHeight));
		// The layers are laid by order only, so depth left from earlier must not reject them.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		GLES20.glUseProgram(program);
		// Uses the shared quad, so Square.setArrayBuffers must have run in this context.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, Square._modelDataBuffers[0]);
		GLES20.glVertexAttribPointer(aPositionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glEnableVertexAttribArray(aPositionLocation);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, Square._modelDataBuffers[1]);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		GLES20.glUniform1f(uShakeLocation, Scenario.vibr_dsp);
		if (Scenario.alarmLight)
			GLES20.glUniform4f(uTintLocation, 1.0f, 0.35f, 0.35f, 1.0f);
		else
			GLES20.glUniform4f(uTintLocation, 1.0f, 1.0f, 1.0f, 1.0f);

		// pass3 was just set by phase 3 of the loop above, so it describes this frame.
		int layers = (pass3 != 0) ? 3 : 2;
		for (int i = 0; i < layers; i++) {
			// Layer 0, the water, goes down opaque with blending still off. Layer 1, the solids,
			// is alpha-blended over it.
			if (i == 1) {
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			} else if (i == 2) {
				// Phase 3 drew additively into a cleared target, so adding it gives the same sum.
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, Square.drawOrder.length,
					GLES20.GL_UNSIGNED_SHORT, 0);
		}

		// Back to the state set in OpenGLRenderer.onSurfaceCreated, which the UI relies on.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
	}

	private static void setOGL(Context context) {
		// Read only when targets are built, so a later change to VIEW_PORT_RESOLUTION applies only
		// in a new context.
		targetSize = GameVars.VIEW_PORT_RESOLUTION;

		GLES20.glGenFramebuffers(LAYERS, framebuffers, 0);
		GLES20.glGenTextures(LAYERS, textures, 0);
		GLES20.glGenRenderbuffers(LAYERS, depthBuffers, 0);
		for (int i = 0; i < LAYERS; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			// null data allocates the storage without filling it.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, targetSize, targetSize, 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Clamped, so the shake offset repeats the edge instead of wrapping the far side in.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffers[i]);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
					targetSize, targetSize);

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, textures[i], 0);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
					GLES20.GL_RENDERBUFFER, depthBuffers[i]);
			int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
				Log.e(TAG, "Target " + i + " is incomplete: " + status);
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		int vertexShader = ShaderHelper.compileVertexShader(
				ShaderHelper.readTextFileFromAsset(context, "shaders/viewport.vert"));
		int fragmentShader = ShaderHelper.compileFragmentShader(
				ShaderHelper.readTextFileFromAsset(context, "shaders/viewport.frag"));
		program = ShaderHelper.linkProgram(vertexShader, fragmentShader);

		aPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		uShakeLocation = GLES20.glGetUniformLocation(program, "uShake");
		uTintLocation = GLES20.glGetUniformLocation(program, "uTint");
		GLES20.glUseProgram(program);
		// Unit 0 matches glActiveTexture(GL_TEXTURE0) in renderScene.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_TextureUnit"), 0);
	}
}
