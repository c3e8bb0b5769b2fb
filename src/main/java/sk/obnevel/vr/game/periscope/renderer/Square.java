package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

/**
 * Textured quad spanning -1..1 in x and y. All squares draw from the same two GL buffers, and
 * their shaders read the quad corner from "aPosition".
 */
public class Square {

	/**
	 * Corners in fan order. Drawn as a triangle fan with indices 0..3, they make the triangles
	 * 0-1-2 and 0-2-3.
	 */
	private static final float[] squareCoords = {
			-1.0f, 1.0f, 0.0f,   // top left
			-1.0f, -1.0f, 0.0f,  // bottom left
			1.0f, -1.0f, 0.0f,   // bottom right
			1.0f, 1.0f, 0.0f};   // top right

	/**
	 * Shorts, to match the GL_UNSIGNED_SHORT index type in glDrawElements.
	 */
	static short[] drawOrder = {0, 1, 2, 3};

	/**
	 * [0] vertex positions, [1] indices; created per GL context by setArrayBuffers.
	 */
	static int[] _modelDataBuffers = new int[2];

	/**
	 * Bound before linking in setOGL, so the static bindArrayBuffer serves every square program.
	 */
	private static final int POSITION_LOCATION = 0;

	int[] _texture = new int[1];
	/**
	 * The program in use. It may be shared through setGLSLProgram, while ownProgram is only the
	 * one setOGL built.
	 */
	int mProgram = 0;
	protected Vector3D position = new Vector3D(0.0f, 0.0f, 0.0f);
	float sizeX = 1.0f, sizeY = 1.0f;

	protected final float[] azim_modelMatrix = new float[16];
	protected final float[] offset_azim_modelMatrix = new float[16];
	protected final float[] _ModelViewMatrix = new float[16];
	protected final float[] _modelProjectionMatrix = new float[16];

	/**
	 * A location of -1 makes glUniform* a silent no-op, so a uniform that a shader lacks costs
	 * nothing.
	 */
	int _uMMatrixLocation = -1;
	int _uModelWMatLocation = -1;
	protected int _uPMatrixLocation = -1;
	private int _aPositionLocation = POSITION_LOCATION;
	private int _uColorWeightsLocation = -1;
	private final float[] colorWeights = {1.0f, 1.0f, 1.0f, 1.0f};

	private final String vertexShaderFile;
	private final String fragmentShaderFile;
	private int ownProgram = 0;
	private int vertexShader = 0;
	private int fragmentShader = 0;

	public Square(String vertexShaderFile, String fragmentShaderFile) {
		this.vertexShaderFile = vertexShaderFile;
		this.fragmentShaderFile = fragmentShaderFile;
		// Starts at identity, so move, scale and rotate act on no prior transform until update
		// resets the matrix.
		Matrix.setIdentityM(azim_modelMatrix, 0);
	}

	/**
	 * Must run once per GL context before any square or ViewPort draws, because names from a lost
	 * context are invalid. Calling it again in a live context without deleteArrayBuffers leaks the
	 * earlier pair.
	 */
	public static void setArrayBuffers() {
		FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(squareCoords.length * ModelData.BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(squareCoords);
		// glBufferData reads from the buffer's position, which put left at the end.
		vertexBuffer.position(0);

		ShortBuffer indexBuffer = ByteBuffer.allocateDirect(drawOrder.length * ModelData.BYTES_PER_SHORT)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(drawOrder);
		indexBuffer.position(0);

		GLES20.glGenBuffers(2, _modelDataBuffers, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, squareCoords.length * ModelData.BYTES_PER_FLOAT, vertexBuffer,
				GLES20.GL_STATIC_DRAW);

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _modelDataBuffers[1]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, drawOrder.length * ModelData.BYTES_PER_SHORT, indexBuffer,
				GLES20.GL_STATIC_DRAW);

		// Only the array buffer is unbound. The element buffer stays bound, and every draw here
		// binds it again anyway.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Binds the shared quad for code that then draws with glDrawElements itself, e.g. Particles.
	 */
	public static void bindArrayBuffer() {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);
		// The fixed location 0 is only right for programs linked with aPosition bound to 0, as
		// setOGL does.
		GLES20.glVertexAttribPointer(POSITION_LOCATION, 3, GLES20.GL_FLOAT, false, 0, 0);
		GLES20.glEnableVertexAttribArray(POSITION_LOCATION);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _modelDataBuffers[1]);
	}

	public static void deleteArrayBuffers() {
		// glDeleteBuffers skips the name 0, so a second call is harmless.
		GLES20.glDeleteBuffers(2, _modelDataBuffers, 0);
		_modelDataBuffers[0] = 0;
		_modelDataBuffers[1] = 0;
	}

	public static int loadShader(int type, String shaderCode) {
		if (type == GLES20.GL_VERTEX_SHADER)
			return ShaderHelper.compileVertexShader(shaderCode);
		return ShaderHelper.compileFragmentShader(shaderCode);
	}

	/**
	 * Builds this square's program from the shader assets given to the constructor.
	 */
	public void setOGL(Context context) {
		// A missing asset throws. A failed compile gives 0, which is still attached and shows up
		// in the link log.
		vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				ShaderHelper.readTextFileFromAsset(context, vertexShaderFile));
		fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
				ShaderHelper.readTextFileFromAsset(context, fragmentShaderFile));

		ownProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(ownProgram, vertexShader);
		GLES20.glAttachShader(ownProgram, fragmentShader);
		// Must come before glLinkProgram, because attribute bindings take effect only at link
		// time.
		GLES20.glBindAttribLocation(ownProgram, POSITION_LOCATION, "aPosition");
		GLES20.glLinkProgram(ownProgram);

		final int[] status = new int[1];
		GLES20.glGetProgramiv(ownProgram, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link is only logged. The program is kept, and its location lookups give -1.
		if (status[0] == 0)
			Log.e("Square", vertexShaderFile + " + " + fragmentShaderFile + ": "
					+ GLES20.glGetProgramInfoLog(ownProgram));

		setGLSLProgram(ownProgram);
	}

	/**
	 * Deletes the texture, and the program only if setOGL built it (a shared one stays).
	 */
	public void unsetOGL() {
		// The square owns whatever texture setTexture gave it. A name shared with other squares is
		// deleted for them too. Deleting the name 0 is skipped by GL.
		GLES20.glDeleteTextures(1, _texture, 0);
		_texture[0] = 0;

		if (ownProgram != 0) {
			GLES20.glDeleteProgram(ownProgram);
			GLES20.glDeleteShader(vertexShader);
			GLES20.glDeleteShader(fragmentShader);
			// A shared program set after setOGL stays in mProgram.
			if (mProgram == ownProgram)
				mProgram = 0;
			ownProgram = vertexShader = fragmentShader = 0;
		}
	}

	public void setTexture(int texture) {
		this._texture[0] = texture;
	}

	/**
	 * Uses the given program and looks its locations up; a name the shaders lack gives -1.
	 */
	public void setGLSLProgram(int program) {
		mProgram = program;
		_aPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		_uPMatrixLocation = GLES20.glGetUniformLocation(program, "uProjModelMatrix");
		_uMMatrixLocation = GLES20.glGetUniformLocation(program, "uModelViewMatrix");
		_uModelWMatLocation = GLES20.glGetUniformLocation(program, "uModelWorldMatrix");
		_uColorWeightsLocation = GLES20.glGetUniformLocation(program, "uColorWeights");

		GLES20.glUseProgram(program);
		// glUniform* writes to the program in use, hence glUseProgram first. The sampler reads
		// unit 0, which draw activates.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_TextureUnit"), 0);
		GLES20.glUniform4fv(_uColorWeightsLocation, 1, colorWeights, 0);
	}

	/**
	 * RGBA factors for the texture colour. Sent at once when a program exists, because
	 * Particles draws without draw(); draw sends them again for programs shared by squares.
	 */
	public void setColorWeights(float r, float g, float b, float a) {
		colorWeights[0] = r;
		colorWeights[1] = g;
		colorWeights[2] = b;
		colorWeights[3] = a;
		// With no program the weights are only stored, and setGLSLProgram sends them later.
		if (mProgram != 0) {
			GLES20.glUseProgram(mProgram);
			GLES20.glUniform4fv(_uColorWeightsLocation, 1, colorWeights, 0);
		}
	}

	public void setPosition(Vector3D position) {
		this.position = position;
	}

	/**
	 * Copies the matrix, so move, scale and rotate don't change the caller's array.
	 */
	public void setModelAzimMatrix(float[] matrix) {
		// matrix needs at least 16 elements.
		System.arraycopy(matrix, 0, azim_modelMatrix, 0, 16);
	}

	/**
	 * These post-multiply, so they act in the quad's local frame. The next update discards them.
	 */
	public void move(Vector3D v) {
		Matrix.translateM(azim_modelMatrix, 0, v.x, v.y, v.z);
	}

	public void scale(float x, float y) {
		Matrix.scaleM(azim_modelMatrix, 0, x, y, 1.0f);
	}

	public void rotateX(float degrees) {
		Matrix.rotateM(azim_modelMatrix, 0, degrees, 1.0f, 0.0f, 0.0f);
	}

	public void rotateY(float degrees) {
		Matrix.rotateM(azim_modelMatrix, 0, degrees, 0.0f, 1.0f, 0.0f);
	}

	/**
	 * Places the quad at position in the periscope's frame, turned back by both angles so that
	 * after the scene's polar matrix it lies parallel to the screen. Angles in radians.
	 */
	public void update(float azimut, float polara) {
		// Net effect: position turned by the azimuth about y, with the quad only tilted by -polara
		// about x. E.g. azimut pi/2 and position (0, 0, -5) place it at (-5, 0, 0).
		float azimDeg = (float) Math.toDegrees(azimut);

		// Discards move, scale, rotate and setModelAzimMatrix.
		Matrix.setIdentityM(azim_modelMatrix, 0);
		Matrix.rotateM(azim_modelMatrix, 0, azimDeg, 0.0f, 1.0f, 0.0f);
		Matrix.translateM(azim_modelMatrix, 0, position.x, position.y, position.z);
		Matrix.rotateM(azim_modelMatrix, 0, -azimDeg, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(azim_modelMatrix, 0, -(float) Math.toDegrees(polara), 1.0f, 0.0f, 0.0f);
		Matrix.scaleM(azim_modelMatrix, 0, sizeX, sizeY, 1.0f);
	}

	/**
	 * projection * scene polar * view * model, as ModelData builds it for the scene's models.
	 */
	protected void setTransform(float[] projectionMatrix, float[] viewMatrix) {
		// multiplyMM(r, a, b) gives a * b, so the model transform applies first and the projection
		// last.
		Matrix.multiplyMM(offset_azim_modelMatrix, 0, viewMatrix, 0, azim_modelMatrix, 0);
		Matrix.multiplyMM(_ModelViewMatrix, 0, Scene.getInstance()._scenePolarMatrix, 0,
				offset_azim_modelMatrix, 0);
		Matrix.multiplyMM(_modelProjectionMatrix, 0, projectionMatrix, 0, _ModelViewMatrix, 0);

		// Goes to the program in use, so callers must have bound mProgram first, as draw does.
		GLES20.glUniformMatrix4fv(_uPMatrixLocation, 1, false, _modelProjectionMatrix, 0);
		GLES20.glUniformMatrix4fv(_uMMatrixLocation, 1, false, _ModelViewMatrix, 0);
		// The world matrix is the model matrix alone, without view or polar.
		GLES20.glUniformMatrix4fv(_uModelWMatLocation, 1, false, azim_modelMatrix, 0);
	}

	public void draw(float[] projectionMatrix, float[] viewMatrix) {
		GLES20.glUseProgram(mProgram);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);
		// -1 when the shaders lack aPosition. Enabling -1 would raise a GL error.
		if (_aPositionLocation >= 0) {
			GLES20.glVertexAttribPointer(_aPositionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
			GLES20.glEnableVertexAttribArray(_aPositionLocation);
		}
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _modelDataBuffers[1]);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
		// Sent on every draw, because a program shared by several squares keeps only the last
		// weights set.
		GLES20.glUniform4fv(_uColorWeightsLocation, 1, colorWeights, 0);

		setTransform(projectionMatrix, viewMatrix);

		GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);
	}
}
