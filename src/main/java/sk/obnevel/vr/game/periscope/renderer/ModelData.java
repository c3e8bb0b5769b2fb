package sk.obnevel.vr.game.periscope.renderer;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import sk.obnevel.vr.game.periscope.scene.Scene;

/**
 * Loads a mesh from a text asset into direct buffers, then uploads them to GPU buffers and a
 * shader program once a GL context exists via setOGL or setOGL_noTexture.
 */
public class ModelData {
    @SuppressWarnings({"SpellCheckingInspection", "RedundantSuppression"})
    public final static int BYTES_PER_FLOAT = 4;
    @SuppressWarnings("SpellCheckingInspection")
    public final static int BYTES_PER_SHORT = 2;

    protected int _program;

    float[] verticesFA, normalsFA, texelsFA;
    short[] indicesSA;
    private ShortBuffer indicesSB;
    private FloatBuffer verticesFB, texelsFB, normalsFB;

    public float min_X, min_Y, min_Z, max_X, max_Y, max_Z;
    protected Context context;

    // OpenGL buffers for vertex positions, normals, texels and indices (drawing order)
    protected int[] _modelDataBuffers = new int[4];
    protected int[] _texture = new int[1];

    protected int _aPositionLocation;
    protected int _aNormalLocation;
    protected int _aTextureCoordinates;

    private int _uPMMatrixLocation;
    private int _uAzimModelMatLocation;
    private int _uNormalMatrixLocation;
    private int _daycoloc;
    private int _uTextureUnitLocation;
    private final float[] _modelProjectionMatrix = new float[16];  // Projection * View * Model
    private final float[] _normalMatrix = new float[9];  // Normal Matrix
    private final float[] offset_azim_modelMatrix = new float[16];
    private final float[] _ModelViewMatrix = new float[16];
    private int vertices_data_size;
    private int normals_data_size;
    private int texels_data_size;
    private int indices_data_size;
    private int indices_count;
    private String textureURL;
    private int vertexShader;
    private int fragmentShader;

    /**
     * Order matters: setShader stores textureURL, which loadTexture then reads, and the program
     * must exist before uniforms are set.
     */
    public void setOGL(String vertexShader, String fragmentShader, String textureURL) {

        setShader(vertexShader, fragmentShader, textureURL);
        loadTexture();
        setVertexBuffer();

    }

    /**
     * No texture is loaded, so _texture[0] stays 0 and bindArrayBuffer binds texture name 0.
     */
    protected void setOGL_noTexture(String vertexShader, String fragmentShader) {
        setShader(vertexShader, fragmentShader, "");
        setVertexBuffer();
    }

    /**
     * Must run on the GL thread whose context created these names; the texture and buffer arrays
     * are deleted in full.
     */
    public void unsetOGL() {

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
        GLES20.glDeleteTextures(_texture.length, _texture, 0);

        GLES20.glDeleteBuffers(_modelDataBuffers.length, _modelDataBuffers, 0);
        unloadGLSLProgram();
    }

    /**
     * readArrayFromTextFile must fill all four arrays, or the length reads below throw a
     * NullPointerException.
     */
    public ModelData(String modelURL, Context context) {
        this.context = context;
        readArrayFromTextFile(modelURL);

        // zistenie rozmerov objektu
        if (verticesFA.length > 2) {

            min_X = max_X = verticesFA[0];
            min_Y = max_Y = verticesFA[1];
            min_Z = max_Z = verticesFA[2];

            // Steps by 3 because positions are packed x, y, z; a length not divisible by 3 would
            // read past the end.
            for (int i = 3; i < verticesFA.length; i += 3) {

                float f = verticesFA[i];
                // The else-if is enough because min and max start at the same value, so a value
                // cannot set both.
                if (f > max_X) {
                    max_X = f;
                } else if (f < min_X) {
                    min_X = f;
                }

                f = verticesFA[i + 1];
                if (f > max_Y) {
                    max_Y = f;
                } else if (f < min_Y) {
                    min_Y = f;
                }

                f = verticesFA[i + 2];
                if (f > max_Z) {
                    max_Z = f;
                } else if (f < min_Z) {
                    min_Z = f;
                }
            }
        }

        // Byte sizes for glBufferData; for example 300 floats give 1200 bytes and 90 shorts give
        // 180 bytes.
        vertices_data_size = verticesFA.length * BYTES_PER_FLOAT; // FLOAT
        normals_data_size = normalsFA.length * BYTES_PER_FLOAT; // FLOAT
        texels_data_size = texelsFA.length * BYTES_PER_FLOAT;
        indices_data_size = indicesSA.length * BYTES_PER_SHORT; // SHORT
        // Index count, not bytes, is what glDrawElements takes.
        indices_count = indicesSA.length;

        // float has 4 bytes
        ByteBuffer vbb = ByteBuffer.allocateDirect(verticesFA.length * BYTES_PER_FLOAT);
        //// Use the device hardware's native byte order
        vbb.order(ByteOrder.nativeOrder());
        verticesFB = vbb.asFloatBuffer();
        verticesFB.put(verticesFA);
        // Rewinding to 0 is needed so glBufferData reads from the start rather than from the end
        // left by put.
        verticesFB.position(0);

        // float has 4 bytes
        ByteBuffer tvbb = ByteBuffer.allocateDirect(texelsFA.length * BYTES_PER_FLOAT);
        //// Use the device hardware's native byte order
        tvbb.order(ByteOrder.nativeOrder());
        texelsFB = tvbb.asFloatBuffer();
        texelsFB.put(texelsFA);
        texelsFB.position(0);

        // float has 4 bytes
        ByteBuffer nbb = ByteBuffer.allocateDirect(normalsFA.length * BYTES_PER_FLOAT);
        //// Use the device hardware's native byte order
        nbb.order(ByteOrder.nativeOrder());
        normalsFB = nbb.asFloatBuffer();
        normalsFB.put(normalsFA);
        normalsFB.position(0);

        // short has 2 bytes
        ByteBuffer ibb = ByteBuffer.allocateDirect(indicesSA.length * BYTES_PER_SHORT);
        //// Use the device hardware's native byte order
        ibb.order(ByteOrder.nativeOrder());
        indicesSB = ibb.asShortBuffer();
        indicesSB.put(indicesSA);
        indicesSB.position(0);

    }

    private void loadTexture() {

        // textureURL must already be set by setShader.
        _texture[0] = TextureHelper.loadTexture(context, textureURL);
    }

    /**
     * The shader handles must still be the ones created by the last setShader call.
     */
    private void unloadGLSLProgram() {
        GLES20.glDeleteProgram(_program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    // Shaders
    private void setShader(String vertexShader, String fragmentShader, String textureURL) {

        String vertexShaderCode = ShaderHelper.readTextFileFromAsset(context, vertexShader);
        String fragmentShaderCode = ShaderHelper.readTextFileFromAsset(context, fragmentShader);

        // Handles are kept so unloadGLSLProgram can delete them later.
        this.vertexShader = ShaderHelper.compileVertexShader(vertexShaderCode);
        this.fragmentShader = ShaderHelper.compileFragmentShader(fragmentShaderCode);
        _program = ShaderHelper.linkProgram(this.vertexShader, this.fragmentShader);

        ShaderHelper.validateProgram(_program);
        // The program must be current for glUniform1i to apply to it; it is unbound again after
        // the uniforms are set.
        GLES20.glUseProgram(_program);

        _uPMMatrixLocation = GLES20.glGetUniformLocation(_program, "u_Matrix");
        _uAzimModelMatLocation = GLES20.glGetUniformLocation(_program, "u_azimModelMatrix");
        _uNormalMatrixLocation = GLES20.glGetUniformLocation(_program, "u_NormalMatrix");
        _uTextureUnitLocation = GLES20.glGetUniformLocation(_program, "u_TextureUnit");
        _aPositionLocation = GLES20.glGetAttribLocation(_program, "a_Position");
        _aNormalLocation = GLES20.glGetAttribLocation(_program, "a_Normal");
        _aTextureCoordinates = GLES20.glGetAttribLocation(_program, "a_TextureCoordinates");
        _daycoloc = GLES20.glGetUniformLocation(_program, "day_time");

        // The sampler reads texture unit 0, which matches GL_TEXTURE0 in bindArrayBuffer.
        GLES20.glUniform1i(_uTextureUnitLocation, 0);
        // The day colour is fixed when the shader is set up, so a later change in Scene needs
        // setShader to run again.
        GLES20.glUniform1i(_daycoloc, Scene.getInstance().getDayColorID());
        GLES20.glUseProgram(0);

        this.textureURL = textureURL;
    }

    /**
     * Slots 0 to 2 hold positions, normals and texels, and slot 3 holds indices; bindArrayBuffer
     * and draw depend on this order.
     */
    private void setVertexBuffer() {
        // Generate a buffer handles given the number of buffers ...
        GLES20.glGenBuffers(4, _modelDataBuffers, 0);

        // Now bind the buffer to memory ...
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);
        // Pass the vertex data into the buffer object memory ...
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices_data_size, verticesFB, GLES20.GL_STATIC_DRAW);

        // Now bind the buffer to memory ...
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[1]);
        // Pass the normal data into the buffer object memory ...
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, normals_data_size, normalsFB, GLES20.GL_STATIC_DRAW);

        // Now bind the buffer to memory ...
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[2]);
        // Pass the texel data into the buffer object memory ...
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texels_data_size, texelsFB, GLES20.GL_STATIC_DRAW);

        // Now bind the buffer to memory ...
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _modelDataBuffers[3]);
        // Pass the index data into the buffer object memory ...
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices_data_size, indicesSB, GLES20.GL_STATIC_DRAW);
    }

    /**
     * Leaves the program current and the attributes enabled, so it must come before setTransform,
     * whose uniform uploads target the current program, and before draw.
     */
    public void bindArrayBuffer() {

        GLES20.glUseProgram(_program);

        // Now bind the buffer to memory ...
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);
        // Prepare the vertices
        GLES20.glVertexAttribPointer(
                _aPositionLocation,
                3,
                GLES20.GL_FLOAT,
                false,
                0, 0);
        // Enable the verticesarray for the shader
        GLES20.glEnableVertexAttribArray(_aPositionLocation);

        // Now bind the buffer to memory ...
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[1]);
        // Prepare the normals
        GLES20.glVertexAttribPointer(
                _aNormalLocation,
                3,
                GLES20.GL_FLOAT,
                false,
                0, 0);
        // Enable the normals array for the shader
        GLES20.glEnableVertexAttribArray(_aNormalLocation);

        // Now bind the buffer to memory ...
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[2]);
        // Prepare the texels
        GLES20.glVertexAttribPointer(
                _aTextureCoordinates,
                2,
                GLES20.GL_FLOAT,
                false,
                0, 0);
        GLES20.glEnableVertexAttribArray(_aTextureCoordinates);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);

    }

    // upper-left 3x3 part of the model view matrix
    private void recalculateNormal(float[] _modelViewMatrix) {

        for (int i = 0; i < 9; i++) {
            // i + i / 3 skips the fourth column of the column-major 4x4; for example i=3 reads 4
            // and i=8 reads 10.
            _normalMatrix[i] = _modelViewMatrix[i + i / 3];
        }
    }

    /**
     * The result is P * scenePolar * view * azim; the normal matrix keeps its last value when
     * modelViewChanged is false.
     */
    public void setTransform(float[] azimModelMatrix, float[] scenePolarMatrix, float[] projectionMatrix, float[] viewMatrix, boolean modelViewChanged) {

        Matrix.multiplyMM(offset_azim_modelMatrix, 0, viewMatrix, 0, azimModelMatrix, 0);

        // Generate the model view matrix - multiply the model matrix by the view matrix
        Matrix.multiplyMM(_ModelViewMatrix, 0, scenePolarMatrix, 0, offset_azim_modelMatrix, 0);

        // Generate the projection matrix - multiply the model view matrix by the projection matrix
        Matrix.multiplyMM(_modelProjectionMatrix, 0, projectionMatrix, 0, _ModelViewMatrix, 0);

        // Calculate the normal matrix from the model view matrix
        if (modelViewChanged) recalculateNormal(_ModelViewMatrix);

        GLES20.glUniformMatrix4fv(_uPMMatrixLocation, 1, false, _modelProjectionMatrix, 0);
        GLES20.glUniformMatrix3fv(_uNormalMatrixLocation, 1, false, _normalMatrix, 0);
        GLES20.glUniformMatrix4fv(_uAzimModelMatLocation, 1, false, azimModelMatrix, 0);
    }

    /**
     * Indices are unsigned shorts, so a mesh can address at most 65536 vertices.
     */
    public void draw() {
        // draw VBO
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _modelDataBuffers[3]);

        // Draw the triangles using the indices in the index buffer
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, indices_count,
                GLES20.GL_UNSIGNED_SHORT, 0);
    }

    /**
     * Format: non-empty comment lines start with '#', then count-prefixed blocks of vertices,
     * normals, texels and indices, one value per line.
     */
    public void readArrayFromTextFile(String assetPath) {

        final AssetManager assetManager = context.getAssets();
        InputStreamReader inputreader;
        BufferedReader buffreader;
        String line;

        try (InputStream inputStream = assetManager.open(assetPath)) {
            inputreader = new InputStreamReader(inputStream);
            buffreader = new BufferedReader(inputreader);

            // An empty line makes charAt(0) throw; another count line after the blocks replaces
            // all four arrays.
            while ((line = buffreader.readLine()) != null) {

                // preskocentie riadkov s komentarom
                if (line.charAt(0) == '#') {
                    continue;
                }

                verticesFA = new float[Integer.parseInt(line)];
                for (int i = 0; i < verticesFA.length; i++) {
                    line = buffreader.readLine();
                    verticesFA[i] = Float.valueOf(line);
                }

                normalsFA = new float[Integer.parseInt(buffreader.readLine())];
                for (int i = 0; i < normalsFA.length; i++) {
                    line = buffreader.readLine();
                    normalsFA[i] = Float.valueOf(line);
                }

                texelsFA = new float[Integer.parseInt(buffreader.readLine())];
                for (int i = 0; i < texelsFA.length; i++) {
                    line = buffreader.readLine();
                    texelsFA[i] = Float.valueOf(line);
                }

                indicesSA = new short[Integer.parseInt(buffreader.readLine())];
                for (int i = 0; i < indicesSA.length; i++) {
                    line = buffreader.readLine();
                    indicesSA[i] = Short.parseShort(line);
                }

            }
        } catch (IOException e) {
            // Only open and read errors are wrapped; number format errors propagate unchanged.
            throw new RuntimeException("Could not open " + assetPath, e);
        }

    }

    public int getProgram() {
        return _program;
    }
}
