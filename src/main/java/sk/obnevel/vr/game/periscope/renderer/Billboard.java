/*
 * A textured quad oriented through the scene's polar matrix, with one static GLSL program shared
 * across instances. loadGLSLProgram compiles and links that program and must run under a current
 * GL context before callers read glslProgram to give it to new billboards. unloadGLSLProgram
 * deletes it. setTransform rebuilds the model-view and projection uniforms on every call from the
 * view matrix and the azimuth model matrix.
 */
package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import sk.obnevel.vr.game.periscope.scene.Scene;

public class Billboard extends Square {
	/**
	 * Zero until loadGLSLProgram links a program, and it still holds the deleted handle after
	 * unloadGLSLProgram.
	 */
	public static int glslProgram = 0;
	private static int vertexShader = 0;
	private static int fragmentShader = 0;

	public Billboard() {
		super("shaders/billboard.vert", "shaders/billboard.frag");
	}

	public void setSize(float width, float height) {
		this.sizeX = width;
		this.sizeY = height;
	}

	public float getWidth() {
		return sizeX;
	}

	public float getHeight() {
		return sizeY;
	}

	/**
	 * Overwrites texture slot 0 without deleting the handle that was there.
	 */
	public void loadTexture(String filePath, Context c) {
		// load texture
		this._texture[0] = TextureHelper.loadTexture(c, filePath);
	}

	public void addTexture(int t) {
		this._texture[0] = t;
	}

	@Override
	public void setTransform(float[] projectionMatrix, float[] viewMatrix) {
		// The model-view is the scene polar matrix times the view matrix times the azimuth model
		// matrix, in that order. The projection product and the plain azimuth model matrix each go
		// to their own uniform.
		Matrix.multiplyMM(offset_azim_modelMatrix, 0, viewMatrix, 0,
				azim_modelMatrix, 0);

		// CALCULATES ROTATION
		Matrix.multiplyMM(_ModelViewMatrix, 0, Scene.getInstance()._scenePolarMatrix, 0,
				offset_azim_modelMatrix, 0);
		GLES20.glUniformMatrix4fv(_uMMatrixLocation, 1, false, _ModelViewMatrix,
				0);

		Matrix.multiplyMM(_modelProjectionMatrix, 0, projectionMatrix, 0,
				_ModelViewMatrix, 0);

		GLES20.glUniformMatrix4fv(_uPMatrixLocation, 1, false,
				_modelProjectionMatrix, 0);
		GLES20.glUniformMatrix4fv(_uModelWMatLocation, 1, false,
				azim_modelMatrix, 0);
	}

	public static void loadGLSLProgram(Context c) {

		String vsShaderSrc;
		String fsShaderSrc;

		vsShaderSrc = ShaderHelper.readTextFileFromAsset(c,
				"shaders/billboard.vert");
		fsShaderSrc = ShaderHelper.readTextFileFromAsset(c,
				"shaders/billboard.frag");

		vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vsShaderSrc);
		fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fsShaderSrc);

		glslProgram = GLES20.glCreateProgram();

		GLES20.glAttachShader(glslProgram, vertexShader);
		GLES20.glAttachShader(glslProgram, fragmentShader);

		GLES20.glLinkProgram(glslProgram);

	}

	/**
	 * Deletes the program and both shaders; the shaders go once the program lets them go.
	 */
	public static void unloadGLSLProgram() {
		GLES20.glDeleteProgram(Billboard.glslProgram);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
	}
}
