/*
 * Compiled programs come from a fixed chain of calls: readTextFileFromAsset turns an asset into
 * source text, the vertex and fragment wrappers pass that text to compileShader, and linkProgram
 * joins the two shader names it gets back. validateProgram is an optional last step that only
 * reports. Reading is the one step that throws; each GL step instead reports failure by returning
 * 0.
 */
package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads GLSL sources from assets and compiles and links them; failures are logged and give 0.
 * Needs a current GL context except for reading.
 */
public class ShaderHelper {
	private static final String TAG = "ShaderHelper";

	/**
	 * A missing asset or a read error throws a RuntimeException that wraps the IOException. It
	 * does not return 0 as the GL steps do.
	 */
	public static String readTextFileFromAsset(Context context, String fileName) {
		StringBuilder body = new StringBuilder();
		try (InputStream is = context.getAssets().open(fileName);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips the line terminators, so each one is put back as '\n'. This
				// keeps preprocessor directives on their own lines and keeps the line numbers in
				// the info log meaningful.
				body.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not open asset: " + fileName, e);
		}
		return body.toString();
	}

	public static int compileVertexShader(String shaderCode) {
		return compileShader(GLES20.GL_VERTEX_SHADER, shaderCode);
	}

	public static int compileFragmentShader(String shaderCode) {
		return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderCode);
	}

	/**
	 * Gives 0 both when no shader name can be created and when compiling fails. In the second case
	 * the shader is deleted first, so a failed compile leaves no name behind.
	 */
	private static int compileShader(int type, String shaderCode) {
		final int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			Log.e(TAG, "Could not create shader of type " + type);
			return 0;
		}
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		final int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "Compiling shader failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Only the program is deleted when linking fails. The two shader names stay with the caller,
	 * whether or not the link succeeds.
	 */
	public static int linkProgram(int vertexShader, int fragmentShader) {
		final int program = GLES20.glCreateProgram();
		if (program == 0) {
			Log.e(TAG, "Could not create program");
			return 0;
		}
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);

		final int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "Linking program failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	/**
	 * Returns nothing and logs at verbose level only. The status is 1 when the program can run in
	 * the current GL state, so the result depends on what is bound when this is called.
	 */
	public static void validateProgram(int program) {
		GLES20.glValidateProgram(program);

		final int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, status, 0);
		Log.v(TAG, "Program " + program + " validate status: " + status[0] + " "
				+ GLES20.glGetProgramInfoLog(program));
	}
}
