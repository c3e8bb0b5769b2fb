/*
 * Builds and draws a flat on-screen overlay with OpenGL ES 2.0, and turns touches into
 * launch-button presses and smoothed look deltas. One shared quad is uploaded once into a vertex
 * buffer and an index buffer. Each element places that quad with its own model matrix and an
 * orthographic projection whose x runs from 0 to width/height and y from 0 to 1. Three elements
 * build their own shader programs and switch back to the main program after drawing. render
 * depends on setOGL and setScreenResolution having run with the GL context current. processTouch
 * tracks one look pointer and stores per-move deltas, which the two getters smooth and expire by
 * time, while a background thread toggles a volatile flag that makes parts of the enemy counter
 * blink.
 */
package sk.obnevel.vr.game.periscope.rozhranie;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.ShaderHelper;
import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;

/**
 * Singleton holding the overlay elements in draw order. The static fields are shared with the
 * inner element classes: the quad data, the buffer names and the position handle. Those classes
 * also read the outer projection matrix and program directly.
 */
public class UserInterface {

    /**
     * Model-space quad spanning -1..1 on x and y, so a UIelement scales it by half its width and
     * height.
     */
    static float squareCoords[] = {
            -1.0f,  1.0f, 0.0f,   // top left
            -1.0f, -1.0f, 0.0f,   // bottom left
            1.0f, -1.0f, 0.0f,   // bottom right
            1.0f,  1.0f, 0.0f }; // top right

    /**
     * Indices into squareCoords; every draw call here issues drawOrder.length indices from the
     * element buffer bound in render.
     */
    protected static short drawOrder[] = {0, 1, 2, 0, 2, 3};

    /**
     * Direct buffers in native order that serve only as the source for the glBufferData uploads in
     * setOGL; each constructor run rebuilds them.
     */
    private static FloatBuffer vertexBuffer;
    private static ShortBuffer drawListBuffer;
    /**
     * GL names of the vertex buffer (slot 0) and index buffer (slot 1), filled by glGenBuffers in
     * setOGL; every draw passes offset 0 and so depends on these being bound.
     */
    protected static int[] _modelDataBuffers = new int[2];
    private static int mPositionHandle;
    /**
     * Main texture program; each subclass render makes it current again, so the loops in render
     * continue with it.
     */
    protected int mProgram;
    protected int _uPMatrixLocation;
    private int _uTextureUnitLocation;

    /**
     * Created lazily by getInstance and cleared by looseInstance.
     */
    private static UserInterface single_instance = null;

    /**
     * Surface size from setScreenResolution; processTouch divides both touch axes by scrHeight,
     * and these defaults apply only until the first resolution call.
     */
    private int scrWidth = 480;
    private int scrHeight = 320;

    // všetky elementy rozhrania, ktore si pamatuje
    ArrayList<UIelement> elements;
    /**
     * Filled by setScreenResolution and all zeros before that, so setScreenResolution must precede
     * rendering.
     */
    private final float[] _viewPortProjectionMatrix = new float[16];
    /**
     * Scratch product of projection and model, shared by every element's render; its content is
     * valid only between the multiply and the upload right after it.
     */
    private final float[] _modelProjectionMatrix = new float[16];

    // zobrazujem tlačidlo pre vypalenie torpéda
    boolean torpedoLnchBtn = true;
    /**
     * Index 0 is the unpressed image and index 1 the pressed one, on the same rectangle; exactly
     * one is visible, and pressLnchButton and resetLnchButton swap them.
     */
    private final UIelement[] torpedoBtn = new UIelement[2];

    public StatusDisplay statusDisplay;

    /**
     * Last per-move deltas written by processTouch: pixels divided by 40000 and negated. Both are
     * set to 0 when the tracked pointer lifts.
     */
    private float delta_touch_azimut = 0;
    private float delta_touch_polar = 0;
    /**
     * Set on each tracked move, and cleared by the getters once the last move is at least
     * deltaTimeMs old, so a finger held still stops contributing.
     */
    private boolean valid_delta_polar = false;
    private boolean valid_delta_azimut = false;
    /**
     * Volatile so a write from processTouch is seen by whichever thread calls the getters.
     */
    private volatile long finger_register_time = 0;
    /**
     * Smoothing weight: each getter call moves its running value 30 percent of the way toward the
     * latest delta.
     */
    private static final float alpha = 0.3f;    // exponenciálne vyrovnávanie
    /**
     * Running smoothed values kept between calls; finger up does not reset them.
     */
    private float old_delta_touch_azimut = 0;
    private float old_delta_touch_polar = 0;
    /**
     * Slot 3 is 1 only while a pointer that missed the button is tracked, so a second finger never
     * replaces the first.
     */
    private int[] touchState = new int[4];    // 0,1 = x, y pozícia prsta, 2 = id prsta, 3 = platnost záznamu

    private UIelement zamerMierka;
    public NumberDisplay scoreDisplay;
    public EnemyCountDisplay enemyCountDisplay;

    /**
     * Builds the list in the order render walks it: the two button states, zamerMierka, the status
     * panel, the score and the enemy counter. No GL objects are made here; setOGL must follow with
     * the context current.
     */
    private UserInterface() {
        elements = new ArrayList<>(2);

        // Initialize the buffers as direct buffers in native byte order for OpenGL
        ByteBuffer vbb = ByteBuffer.allocateDirect(squareCoords.length * ModelData.BYTES_PER_FLOAT);
        // Native order is needed because GL reads these bytes directly during the glBufferData
        // upload.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        ((Buffer) vertexBuffer).position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * ModelData.BYTES_PER_SHORT);    // (# of coordinate values * 2 bytes per short)
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        ((Buffer) drawListBuffer).position(0);

        // torpedoLnchBtn starts true, so both button elements are always created.
        if (torpedoLnchBtn) {
            // Top-left at x 0.65 and y 0.75 from the top, 0.25 square, so it covers x 0.65..0.9
            // over the bottom quarter of the screen height.
            torpedoBtn[0] = new UIelement(0.65f, 0.75f, 0.25f, 0.25f);
            torpedoBtn[1] = new UIelement(0.65f, 0.75f, 0.25f, 0.25f);
            torpedoBtn[1].visible= false;
            elements.add(torpedoBtn[0]);
            elements.add(torpedoBtn[1]);
        }

        // Transparent, so render draws it in the blended second pass.
        zamerMierka = new UIelement(0.595f, 0.25f, 0.35f, 0.35f);
        zamerMierka.transparent = true;
        elements.add(zamerMierka);

        // Opaque, so it draws in render's first pass, using its own shader.
        statusDisplay = new StatusDisplay(0.14f, 0.75f, 0.51f, 0.25f);

        // Eight digit cells over a total width of 0.44, so each cell is 0.055 wide.
        scoreDisplay = new NumberDisplay(8, 0.56f, 0.009f, 0.44f, 0.081f);
        // x 1.15 lies past the unit square; on a 1920x1080 surface the projection spans x 0..1.78,
        // so the counter, ending at 1.45, still fits.
        enemyCountDisplay = new EnemyCountDisplay(1.15f, 0.75f, 0.3f, 0.25f);

        elements.add(statusDisplay);
        elements.add(scoreDisplay);
        elements.add(enemyCountDisplay);
    }


    /**
     * Returns the button to its unpressed image; does nothing if it is already unpressed or either
     * element is missing.
     */
    public void resetLnchButton() {
        if(!torpedoLnchBtn) return;
        if ((this.torpedoBtn[0] == null) || this.torpedoBtn[0].visible) return;
        if (this.torpedoBtn[1] == null) return;

        this.torpedoBtn[0].visible = true;
        this.torpedoBtn[1].visible = false;
    }

    /**
     * Ignored while the game is paused. Otherwise it shows the pressed image and raises
     * GameVars.TORPEDO_LAUNCH; nothing in this class clears that flag.
     */
    public void pressLnchButton() {
        if(GameVars.gamePaused) return;

        if(torpedoLnchBtn) {
            if ((this.torpedoBtn[0] != null) && (this.torpedoBtn[1] != null)) {
                this.torpedoBtn[0].visible = false;
                this.torpedoBtn[1].visible = true;
            }
        }
        GameVars.TORPEDO_LAUNCH = true;
    }

    /**
     * Returns the look change for a frame of deltaTimeMs: the smoothed delta times the frame time,
     * or 0 once the last move has expired. Example with old 0, delta -0.002 and 16 ms: the
     * smoothed value becomes -0.0006 and the result -0.0096.
     */
    public float getDelta_touch_polar(long deltaTimeMs) {
        if (!this.valid_delta_polar) return 0;
        this.old_delta_touch_polar = delta_touch_polar * alpha + old_delta_touch_polar * (1.0f - alpha);
        double deltaTime = System.currentTimeMillis() - finger_register_time;
        // The expiry test runs after the value is updated, so the call that finds the move stale
        // still returns a value and only later calls return 0.
        valid_delta_polar = deltaTime < deltaTimeMs;

        return deltaTimeMs * old_delta_touch_polar;
    }

    /**
     * Same smoothing and expiry as getDelta_touch_polar, for horizontal movement; both read
     * finger_register_time, but each keeps its own validity flag.
     */
    public float getTouchDeltaAzim(long deltaTimeMs) {
        if (!valid_delta_azimut) return 0;
        this.old_delta_touch_azimut = delta_touch_azimut * alpha + old_delta_touch_azimut * (1.0f - alpha);

        double deltaTime = System.currentTimeMillis() - finger_register_time;
        valid_delta_azimut = deltaTime < deltaTimeMs;
        return deltaTimeMs * old_delta_touch_azimut;
    }


    /**
     * A down on the launch button fires it and is not tracked. Other downs start tracking only if
     * no pointer is tracked yet. Moves update the deltas for the tracked pointer alone, and its up
     * or a cancel ends tracking.
     */
    public void processTouch(MotionEvent event ) {
        int action = event.getActionMasked();

        if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = event.getActionIndex();
            int id = event.getPointerId(index);
            // Adds the primary pointer's raw-minus-local offset to this pointer's local position,
            // giving screen coordinates for any pointer index.
            int x = (int) (event.getX(index) + event.getRawX() - event.getX());
            int y = (int) (event.getY(index) + event.getRawY() - event.getY());

            // Both axes divide by the height because element rectangles are in units of screen
            // height, matching the projection's x range of width/height. Example on 1920x1080: a
            // touch at 1500,900 becomes 1.39,0.83, outside the button.
            float norm_x = (float) x / scrHeight;
            float norm_y = (float) y / scrHeight;

            if (torpedoLnchBtn && this.torpedoBtn[0] != null) {
                if (torpedoBtn[0].isPointIn(norm_x, norm_y)) {
                    pressLnchButton();
                    return;
                } else if(touchState[3] == 0) {
                    // zapamatame pointer, ktory nehitne tlačidlo, na ovládanie dozoru
                    touchState[0] = x;
                    touchState[1] = y;
                    touchState[2] = id;
                    touchState[3] = 1;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Only the registered pointer is followed. The stored x,y advance to the new position
            // each time, so each delta covers one event.
            if(touchState[3] == 1) {  // u mňa 1 ak našiel register
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    if (id == touchState[2]) {
                        int x = (int) (event.getX(i) + event.getRawX() - event.getX());
                        int y = (int) (event.getY(i) + event.getRawY() - event.getY());

                        int x_delta = x - touchState[0];
                        int y_delta = y - touchState[1];

                        // Example: moving 80 pixels right gives -0.002.
                        delta_touch_azimut = -x_delta / 40000.0f;
                        delta_touch_polar = -y_delta / 40000.0f;

                        touchState[0] = x;
                        touchState[1] = y;

                        valid_delta_azimut = true;
                        valid_delta_polar = true;
                        // Stamps the move for the expiry test in the getters.
                        finger_register_time = System.currentTimeMillis();

                        return;
                    }
                }
            }

        } else if( action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL ) {
            // For ACTION_UP the action index is 0, the last remaining pointer.
            int id = event.getPointerId(event.getActionIndex());

            // Only the tracked pointer's lift ends tracking. The validity flags stay set, so the
            // getters keep easing the smoothed values toward the zeroed deltas until the window
            // passes.
            if(id == touchState[2]) {
                touchState[3] = 0;
                delta_touch_azimut = 0;
                delta_touch_polar = 0;
            }
        }
    }

    /**
     * The first call builds all elements, which also starts the enemy counter's pulse thread.
     */
    public static UserInterface getInstance() {
        if (single_instance == null)
            single_instance = new UserInterface();

        return single_instance;
    }

    /**
     * Drops the reference so the next getInstance builds a new instance; GL resources are released
     * only through unsetOGL.
     */
    public static void looseInstance() {
        single_instance = null;
    }

    /**
     * Needs the GL context current. It uploads the shared quad, builds the main program and sets
     * its sampler to unit 0, loads the textures, and lets the three custom elements build their
     * programs. The font texture is loaded once and handed to both number displays.
     */
    public void setOGL(Context context) {
        /// Vytvori buffer pre pozicie vertexov
        GLES20.glGenBuffers(2, _modelDataBuffers, 0);

        // bind pozicie vertexov
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);
        // Static usage, because the quad never changes after upload.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, squareCoords.length * ModelData.BYTES_PER_FLOAT, vertexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _modelDataBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, drawOrder.length * ModelData.BYTES_PER_SHORT, drawListBuffer, GLES20.GL_STATIC_DRAW);

        // --- texture shader ---
        String vertexShaderSrc = ShaderHelper.readTextFileFromAsset(context, "shaders/tex.vert");
        String fragmentShaderSrc = ShaderHelper.readTextFileFromAsset(context, "shaders/tex.frag");
        int vertexShader = Square.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
        int fragmentShader = Square.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);
        mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);                  // creates OpenGL ES program executables
        GLES20.glUseProgram(mProgram);                   // use the program

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition" );
        _uPMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uProjModelMatrix");
        _uTextureUnitLocation = GLES20.glGetUniformLocation(mProgram, "u_TextureUnit");

        // The sampler reads texture unit 0, which render activates before drawing.
        GLES20.glUniform1i(_uTextureUnitLocation,  0);

        if(torpedoLnchBtn && (torpedoBtn[0] != null) && (torpedoBtn[1] != null)) {
            torpedoBtn[0].setTexture(TextureHelper.loadTexture(context, "textures/buttom512.png"));
            torpedoBtn[1].setTexture(TextureHelper.loadTexture(context, "textures/buttom_light512.png"));
        }

        zamerMierka.setTexture(TextureHelper.loadTexture(context, "textures/mierka2.png"));

        statusDisplay.setOGL(context, "textures/status_display512.png");

        final int font_texture_id = TextureHelper.loadTexture(context, "textures/font.png");
        scoreDisplay.setOGL(context, font_texture_id);

        enemyCountDisplay.setOGL(context, font_texture_id);

    }

    /**
     * Deletes the texture named in each listed element, then both shared buffers.
     */
    public void unsetOGL() {
        for(int i=0; i < elements.size(); i++) {
            GLES20.glDeleteTextures(1, elements.get(i).texture, 0);     // delete texture
        }
        GLES20.glDeleteBuffers(_modelDataBuffers.length, _modelDataBuffers, 0);
    }

    /**
     * Draws in two passes over list order: opaque visible elements first, then transparent visible
     * ones with blending on and the depth test forced to pass. Binding both shared buffers here is
     * what lets every element's draw use offset 0.
     */
    public void render() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _modelDataBuffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _modelDataBuffers[1]);

        GLES20.glUseProgram(mProgram);

        // Offset 0 refers to the vertex buffer bound above; subclasses repeat this setup for their
        // own program's attribute location.
        GLES20.glVertexAttribPointer( mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray( mPositionHandle );

        // najprv nepriehladne elementy, priehladne az v druhom prechode
        boolean bool_transparent = false;
        for(int i=0; i < elements.size(); i++) {
            UIelement square = elements.get(i);
            // The transparency flag is also raised by hidden elements, so the second pass can run
            // and draw nothing.
            if(square.visible && !square.transparent)
                square.render();
            else if (!bool_transparent && square.transparent)
                bool_transparent = true;
        }

        if (bool_transparent) {
            // GL_ALWAYS lets these elements pass the depth test regardless of earlier depth
            // writes; the function is set back to LEQUAL after the pass.
            GLES20.glDepthFunc(GLES20.GL_ALWAYS);
            GLES20.glEnable(GLES20.GL_BLEND);

            for(int i=0; i < elements.size(); i++) {
                UIelement square = elements.get(i);
                if(square.visible && square.transparent)
                    square.render();
            }

            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        }

        GLES20.glDisableVertexAttribArray(mPositionHandle);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Stores the size for touch normalisation and rebuilds the projection. Example 1920x1080: x
     * maps 0..1.78, y 0..1 and depth 0..10, so elements at z -0.5 lie inside.
     */
    public void setScreenResolution(int width, int height) {
        this.scrWidth = width;
        this.scrHeight = height;

        Matrix.orthoM(_viewPortProjectionMatrix, 0, 0f, (float) width / height, 0f, 1f, 0f, 10f);
    }

    /**
     * Maps a character to a cell index of the font texture. Subtracting 33 puts digits '0'..'9' at
     * 15..24. Indices up to 62 pass through, larger ones are folded by the fixed table below, and
     * any value the table does not list is returned unchanged.
     */
    static public int find_index_in_glyph(char ch) {
        int index = ch-33;

        if (index > 62) {
            if (index == 160) index = 63;
            if (index == 163) index = 64;
            if (index == 168) index = 65;
            if (index == 172) index = 66;
            // A run of consecutive codes shifts as a block: 178..184 become 67..73.
            if (index > 177 && index < 185) index -= 111;
            if (index == 185) index = 69;
            if (index == 235) index = 70;
            if (index == 237) index = 71;
            if (index == 280) index = 72;
            if (index == 284) index = 73;
            if (index == 294) index = 74;
            if (index == 319) index = 75;
            if (index == 323) index = 76;
            if (index == 348) index = 77;
            if (index == 188) index = 78;
            if (index == 128) index = 79;
            if (index == 158) index = 49;
            if (index == 176) index = 79;

        }
        return index;
    }


    /**
     * Textured rectangle in overlay units, with x to the right and y down from the top-left, both
     * in screen heights. It is drawn with the main program and the shared quad.
     */
    class UIelement {

        /**
         * One-element array so it can be passed straight to glDeleteTextures.
         */
        int[] texture = new int[1];

        protected float width, height;
        protected float x, y;
        protected final float[] _modelMatrix = new float[16];

        public boolean visible = true;
        public boolean transparent = false;

        public UIelement(float x, float y, float width, float height) {
            this.width = width;
            this.height = height;

            this.x = x;
            this.y = y;

            Matrix.setIdentityM(_modelMatrix, 0);
            // Centres the quad and flips y, since the GL origin is at the bottom: a top of y and a
            // height of h put the centre at 1 - y - h/2.
            Matrix.translateM(_modelMatrix, 0, x + width / 2.0f, 1.0f - y - height / 2.0f, -0.5f);
            // Halved because the quad spans 2 units. Example for the launch button: centre
            // 0.775,0.125 and scale 0.125.
            Matrix.scaleM(_modelMatrix, 0, width / 2.0f, height / 2.0f, 1.0f);
        }

        protected void setTexture(final int texture_id) {
            this.texture[0] = texture_id;
        }

        /**
         * Inclusive bounds test in the same top-down units as the constructor, so touches must be
         * divided by the screen height first.
         */
        public boolean isPointIn(final float x_screen, final float y_screen) {
            if(x_screen > (x + width) || x_screen < x) return false;
            if(y_screen < y || y_screen > (y + height)) return false;
            return true;
        }

        /**
         * Assumes the main program is current and the shared buffers and attribute are set up, as
         * the outer render arranges.
         */
        public void render() {

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);


            Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _modelMatrix, 0);
            GLES20.glUniformMatrix4fv(_uPMatrixLocation, 1, false, _modelProjectionMatrix, 0);

            GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);
        }

        public void unsetOGL() {
            GLES20.glDeleteTextures(1, texture, 0);     // delete texture
        }
    }


    /**
     * Status panel with its own fragment shader, fed three float uniforms. The values are cached
     * in fields so setOGL can upload them again whenever it runs.
     */
    public class StatusDisplay extends UIelement {

        /**
         * Selectors for updateStatusInShader; any other value updates no uniform.
         */
        public static final int HEALTH_STATUS = 0;
        public static final int TRIPLE_TORPEDO_STATUS = 1;
        public static final int TANDEM_TORPEDO_STATUS = 2;

        private int shaderProgram;
        private int _uTextureUnitLoc;
        private int _uPMatrixLoc;

        private int mHealthLoc;
        /**
         * Cached uniform values; health starts at 1 and the torpedo values at 0.
         */
        private float health_status_val = 1.0f;

        private int mTriTorpLoc;
        private float triple_torp_status_val = 0;

        private int mTanTorpLoc;
        private float tandem_torp_status_val = 0;

        private int mPositionLoc;

        public StatusDisplay(float x, float y, float width, float height) {
            super(x, y, width, height);
            this.transparent = false;
        }

        /**
         * Builds the panel program and uploads the cached uniforms while that program is current.
         * It then loads the texture with nearest filtering, and must run with the GL context
         * current.
         */
        public void setOGL(Context context, final String texture_filename) {
            String vertexShaderSrc = ShaderHelper.readTextFileFromAsset(context, "shaders/tex.vert");
            String fragmentShaderSrc = ShaderHelper.readTextFileFromAsset(context, "shaders/status_disp.frag");

            int vertexShader = Square.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
            int fragmentShader = Square.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);

            shaderProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
            GLES20.glAttachShader(shaderProgram, vertexShader);   // add the vertex shader to program
            GLES20.glAttachShader(shaderProgram, fragmentShader); // add the fragment shader to program
            GLES20.glLinkProgram(shaderProgram);                  // creates OpenGL ES program executables
            GLES20.glUseProgram(shaderProgram);                   // use the program

            mPositionLoc = GLES20.glGetAttribLocation(shaderProgram, "aPosition" );
            _uPMatrixLoc = GLES20.glGetUniformLocation(shaderProgram, "uProjModelMatrix");
            _uTextureUnitLoc = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");
            GLES20.glUniform1i(_uTextureUnitLoc,  0);

            mHealthLoc = GLES20.glGetUniformLocation(shaderProgram, "health");
            GLES20.glUniform1f(mHealthLoc, this.health_status_val);

            mTriTorpLoc = GLES20.glGetUniformLocation(shaderProgram, "triTorp");
            GLES20.glUniform1f(mTriTorpLoc, this.triple_torp_status_val);

            mTanTorpLoc = GLES20.glGetUniformLocation(shaderProgram, "tandemTorp");
            GLES20.glUniform1f(mTanTorpLoc, this.tandem_torp_status_val);

            this.setTexture(TextureHelper.loadTexture(context, texture_filename));

            // Bound only to set filtering, then unbound so later texture calls leave this one
            // alone.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture[0]);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }


        /**
         * Repeats the attribute setup because this location belongs to its own program; it relies
         * on the shared buffers the outer render bound.
         */
        public void render() {
            GLES20.glUseProgram(shaderProgram);
            GLES20.glVertexAttribPointer( mPositionLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(mPositionLoc);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

            Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _modelMatrix, 0);
            GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length,	GLES20.GL_UNSIGNED_SHORT, 0);

            GLES20.glUseProgram(mProgram);      // restore standard main texture shader
        }

        /**
         * Uniforms apply to the current program, so this makes the panel program current first and
         * leaves it current; it needs the GL context.
         */
        public void updateStatusInShader(final int status, final float float_value) {
            GLES20.glUseProgram(shaderProgram);

            if (status == HEALTH_STATUS) {
                this.health_status_val = float_value;
                GLES20.glUniform1f(mHealthLoc, float_value);
            }

            if (status == TRIPLE_TORPEDO_STATUS) {
                triple_torp_status_val = float_value;
                GLES20.glUniform1f(mTriTorpLoc, float_value);
            }

            if (status == TANDEM_TORPEDO_STATUS) {
                GLES20.glUniform1f(mTanTorpLoc, float_value);
                tandem_torp_status_val = float_value;
            }
        }

    }


    /**
     * Fixed-width number drawn one glyph per cell with its own program, whose texture matrix picks
     * a font cell. The element's width is one cell, and render steps along the row for each digit.
     */
    public class NumberDisplay extends UIelement {
        private int shaderProgram;
        private int _uTextureUnitLoc;
        private int _uPMatrixLoc;
        private int _uTextureMatrixLoc;
        private int mPositionLoc;

        public float scale = 1.0f;
        /**
         * After the constructor's setValue(0) this is always at least digit_no characters long.
         */
        private String value = "";
        private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
        private final float[] _textureMatrix = new float[16];
        private final float[] _translatedMatrix = new float[16];
        private final float[] _translationModelMatrix = new float[16];
        /**
         * One font cell in texture coordinates, so the font is read as 10 columns by 8 rows.
         */
        final float dx = 0.1f;
        final float dy = 0.125f;
        /**
         * Two local quad units equal one cell width, so each digit starts where the previous one
         * ended.
         */
        private static final float x_translation = 2.0f;

        private int digit_no = 8;

        public NumberDisplay(int pocet_slotov, float x, float y, float width, float height) {
            // The width handed to UIelement is per cell.
            super(x, y, width / pocet_slotov, height);
            this.digit_no = pocet_slotov;
            this.transparent = true;
            Matrix.setIdentityM(_textureMatrix, 0);
            Matrix.setIdentityM(_translationModelMatrix, 0);

            this.setValue(0);
        }

        /**
         * Pads with leading zeros to digit_no characters and keeps longer numbers whole; render
         * then draws only the first digit_no characters. Example with 8 slots: 1234 becomes
         * 00001234.
         */
        public void setValue(final int value) {
            rwLock.writeLock().lock();
            try {
                this.value = Integer.toString(value);

                while (this.value.length() < this.digit_no) {
                    this.value = "0" + this.value;
                }
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        /**
         * Uses a vertex shader that takes uTextureMatrix. The font texture id comes from the
         * caller, which loads it once.
         */
        public void setOGL(Context context, final int font_texture_id) {
            String vertexShaderSrc = ShaderHelper.readTextFileFromAsset(context, "shaders/texture.vert");
            String fragmentShaderSrc = ShaderHelper.readTextFileFromAsset(context, "shaders/tex.frag");

            int vertexShader = Square.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
            int fragmentShader = Square.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);

            shaderProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
            GLES20.glAttachShader(shaderProgram, vertexShader);   // add the vertex shader to program
            GLES20.glAttachShader(shaderProgram, fragmentShader); // add the fragment shader to program
            GLES20.glLinkProgram(shaderProgram);                  // creates OpenGL ES program executables
            GLES20.glUseProgram(shaderProgram);                   // use the program

            mPositionLoc = GLES20.glGetAttribLocation(shaderProgram, "aPosition" );
            _uPMatrixLoc = GLES20.glGetUniformLocation(shaderProgram, "uProjModelMatrix");
            _uTextureMatrixLoc = GLES20.glGetUniformLocation(shaderProgram, "uTextureMatrix");
            _uTextureUnitLoc = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");
            GLES20.glUniform1i(_uTextureUnitLoc,  0);
            this.setTexture(font_texture_id);
        }

        /**
         * Draws digit_no quads from the same model matrix, each shifted further along and sampling
         * its own font cell.
         */
        public void render() {
            GLES20.glUseProgram(shaderProgram);
            GLES20.glVertexAttribPointer( mPositionLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(mPositionLoc);

            // Resets the per-digit offset so each frame starts at the first cell.
            Matrix.setIdentityM(_translationModelMatrix, 0);

            // The read lock stops setValue, which may run on another thread, from swapping the
            // string halfway through a read of the characters: all digits of a frame come from
            // the one string read here.
            final String value;
            rwLock.readLock().lock();
            try {
                value = this.value;
            } finally {
                rwLock.readLock().unlock();
            }
            for (int index = 0; index < this.digit_no; index++) {
                // Example '7': 55 - 33 = 22, so column 2 and row 7 - 2 = 5.
                int digit_i = UserInterface.find_index_in_glyph(value.charAt(index));
                final int digit_i_col = digit_i % 10;
                final int digit_i_row = 7 - (digit_i / 10);       // riadky v texture fontu su invertovane

                Matrix.setIdentityM(_textureMatrix, 0);
                // 0.02 is (dx - 0.6*dx)/2, which centres the 60-percent-wide sample inside the
                // 0.1-wide cell.
                Matrix.translateM(_textureMatrix, 0, digit_i_col*dx + 0.020000001f, digit_i_row*dy, 0);    // posun aby znak bol v strede bunky
                Matrix.scaleM(_textureMatrix, 0, 0.6f*dx, dy, 0);

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

                // Model times offset, so the shift is in the quad's local units before the model
                // scale applies.
                Matrix.multiplyMM(_translatedMatrix, 0, _modelMatrix, 0, _translationModelMatrix, 0);
                Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _translatedMatrix, 0);

                GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
                GLES20.glUniformMatrix4fv(_uTextureMatrixLoc, 1, false, _textureMatrix, 0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length,	GLES20.GL_UNSIGNED_SHORT, 0);
                // Post-multiplied, so the offsets add up: digit k sits 2k units, or k cells, to
                // the right.
                Matrix.translateM(_translationModelMatrix, 0, x_translation, 0, 0);
            }
            GLES20.glUseProgram(mProgram);      // restore standart main texture shader
        }
    }



    /**
     * Up to three stacked rows, one for each of display_ship_icon, display_torpedo_icon and
     * display_mine_icon that is set. Each row has an icon, a second glyph and a two-digit number.
     * A background thread toggles a flag that makes the torpedo and mine parts blink.
     */
    public class EnemyCountDisplay extends UIelement {
        private int shaderProgram;
        private int _uTextureUnitLoc;
        private int _uPMatrixLoc;
        private int _uTextureMatrixLoc;
        private int mPositionLoc;

        /**
         * Started in the constructor and stopped only by the interrupt in unsetOGL.
         */
        private Thread flashing_pulse_thread = null;
        private final MyBoolean flashing_pulse_ON = new MyBoolean(false);
        private final float[] _textureMatrix = new float[16];
        private final float[] _translatedMatrix = new float[16];
        private final float[] _transformationModelMatrix = new float[16];

        /**
         * Two-digit numbers for rows 1 to 3. They are not in the outer element list and are drawn
         * only from this render.
         */
        private NumberDisplay slot1_pre_cislo;
        private NumberDisplay slot2_pre_cislo;
        private NumberDisplay slot3_pre_cislo;

        /**
         * Set by nastav_pocet; render packs the shown rows upward, so a hidden category leaves no
         * gap.
         */
        private boolean display_ship_icon = false;
        private boolean display_torpedo_icon = false;
        private boolean display_mine_icon = false;

        /**
         * Last counts, used only to skip unchanged updates.
         */
        private int pocet_lodi = 0;
        private int pocet_torped = 0;
        private int pocet_min = 0;

        public EnemyCountDisplay(float x, float y, float width, float height) {
            // The model quad is one row, a third of the given height; for example, 0.25 gives rows
            // 0.083 tall.
            super(x, y, width, height / 3.0f);

            this.transparent = true;

            // Pulse loop: flag on for 300 ms, off for 100 ms, until the thread is interrupted.
            this.flashing_pulse_thread = new Thread(new Runnable() {
                MyBoolean my_bool_reference;

                public Runnable init(MyBoolean my_bool_reference) {
                    this.my_bool_reference = my_bool_reference;
                    return this;
                }

                @Override
                public void run() {
                    while(!Thread.currentThread().isInterrupted()) {
                        my_bool_reference.setValue(true);
                        try {
                            Thread.sleep(300);
                        } catch (final InterruptedException ignored) {
                            // Restoring the interrupt status lets the loop test end the thread. If
                            // the first sleep is cut short, the flag is set false, the second
                            // sleep throws at once and the loop exits.
                            Thread.currentThread().interrupt();
                        }
                        my_bool_reference.setValue(false);
                        try {
                            Thread.sleep(100);
                        } catch (final InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }.init(this.flashing_pulse_ON));

            this.flashing_pulse_thread.start();

            Matrix.setIdentityM(_textureMatrix, 0);
            Matrix.setIdentityM(_transformationModelMatrix, 0);

            // Each row's number starts 0.01 below the top of its third. height here is the
            // constructor parameter, not the reduced field.
            slot1_pre_cislo = new NumberDisplay(2 ,x, y + 0.01f, 0.06f, 0.07f);
            slot2_pre_cislo = new NumberDisplay(2, x, y + 0.01f + height/3.0f, 0.06f, 0.07f);
            slot3_pre_cislo = new NumberDisplay(2, x, y + 0.01f + 2.0f*height/3.0f, 0.06f, 0.07f);
        }

        /**
         * Stops the pulse thread and deletes the icon texture.
         */
        public void unsetOGL() {
            this.flashing_pulse_thread.interrupt();
            GLES20.glDeleteTextures(1, texture, 0);

        }

        /**
         * Builds the slot programs first, then its own, which stays current afterwards.
         */
        public void setOGL(Context context, final int font_texture_id) {
            slot1_pre_cislo.setOGL(context, font_texture_id);
            slot2_pre_cislo.setOGL(context, font_texture_id);
            slot3_pre_cislo.setOGL(context, font_texture_id);

            String vertexShaderSrc = ShaderHelper.readTextFileFromAsset(context,"shaders/texture.vert");
            String fragmentShaderSrc = ShaderHelper.readTextFileFromAsset(context,"shaders/tex.frag");

            int vertexShader = Square.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
            int fragmentShader = Square.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);

            shaderProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(shaderProgram, vertexShader);
            GLES20.glAttachShader(shaderProgram, fragmentShader);
            GLES20.glLinkProgram(shaderProgram);               
            GLES20.glUseProgram(shaderProgram);              

            mPositionLoc = GLES20.glGetAttribLocation(shaderProgram, "aPosition" );
            _uPMatrixLoc = GLES20.glGetUniformLocation(shaderProgram, "uProjModelMatrix");
            _uTextureMatrixLoc = GLES20.glGetUniformLocation(shaderProgram, "uTextureMatrix");
            _uTextureUnitLoc = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");
            GLES20.glUniform1i(_uTextureUnitLoc,  0);

            this.setTexture(TextureHelper.loadTexture(context, "textures/pocet_indikator_ikon512.png"));
        }

        /**
         * Returns at once if all three counts are unchanged. Otherwise each positive count takes
         * the next free slot in ship, torpedo, mine order. Example (0, 3, 2): the ship row is
         * hidden, slot 1 shows 03 and slot 2 shows 02.
         */
        public void nastav_pocet(int lode, int torpedy, int miny) {
            if ((pocet_lodi == lode) && (pocet_torped == torpedy) && (pocet_min == miny)) return;

            // Counts the slots assigned so far, which picks the slot for the next positive count.
            int indikovatel_siad_zobraz_slot = 0;
            if (lode > 0) {
                display_ship_icon = true;
                indikovatel_siad_zobraz_slot++;
                slot1_pre_cislo.setValue(lode);
            } else {
                display_ship_icon = false;
            }

            if (pocet_lodi != lode) {
                pocet_lodi = lode;
            }

            if (torpedy > 0) {
                display_torpedo_icon = true;
                indikovatel_siad_zobraz_slot++;
                // The counter is 1 or 2 here, so torpedoes take slot 2 after a ship and slot 1
                // without one.
                if (indikovatel_siad_zobraz_slot > 1) {
                    slot2_pre_cislo.setValue(torpedy);
                } else if (indikovatel_siad_zobraz_slot > 0) {
                    slot1_pre_cislo.setValue(torpedy);
                }
            } else {
                display_torpedo_icon = false;
            }

            if (pocet_torped != torpedy) {
                pocet_torped = torpedy;
            }

            if (miny > 0) {
                display_mine_icon = true;
                indikovatel_siad_zobraz_slot++;
                // With three rows filled, mines use slot 3; with fewer they move up.
                if (indikovatel_siad_zobraz_slot > 2) {
                    slot3_pre_cislo.setValue(miny);
                } else if (indikovatel_siad_zobraz_slot > 1) {
                    slot2_pre_cislo.setValue(miny);
                } else if (indikovatel_siad_zobraz_slot > 0) {
                    slot1_pre_cislo.setValue(miny);
                }
            } else {
                display_mine_icon = false;
            }

            if (pocet_min != miny) {
                pocet_min = miny;
            }

        }

        /**
         * Draws the icon column, then the second glyph column, then the numbers. After each shown
         * row, _transformationModelMatrix steps down by -2 local units, one row. Torpedo and mine
         * parts draw only while the pulse flag is on, so they blink; the ship parts stay steady.
         */
        public void render() {

            // With every row hidden, the program switch below is skipped too, so the main program
            // stays current.
            if(!this.display_mine_icon && !this.display_ship_icon && !this.display_torpedo_icon) return;

            GLES20.glUseProgram(shaderProgram);
            GLES20.glVertexAttribPointer(mPositionLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(mPositionLoc);

            // Each frame starts from the top row.
            Matrix.setIdentityM(_transformationModelMatrix, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

            if (this.display_ship_icon) {
                Matrix.setIdentityM(_textureMatrix, 0);
                Matrix.scaleM(_textureMatrix, 0, 3.0f / 3.0f, 0.40f, 0);

                // Shifts right 0.6 and scales by 0.8 and 1.25 in local units for this icon. The
                // lines after the draw undo both in reverse order, then step one row down.
                Matrix.translateM(_transformationModelMatrix, 0, 0.6f, 0, 0);

                Matrix.scaleM(_transformationModelMatrix, 0, 0.8f, 1.25f, 1);

                Matrix.multiplyMM(_translatedMatrix, 0, _modelMatrix, 0, _transformationModelMatrix, 0);
                Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _translatedMatrix, 0);

                GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
                GLES20.glUniformMatrix4fv(_uTextureMatrixLoc, 1, false, _textureMatrix, 0);

                GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);

                Matrix.scaleM(_transformationModelMatrix, 0, 1.25f, 0.8f, 1);
                Matrix.translateM(_transformationModelMatrix, 0, -0.6f, 0, 0);
                Matrix.translateM(_transformationModelMatrix, 0, 0, -2, 0);
            }

            if (this.display_torpedo_icon) {
                Matrix.setIdentityM(_textureMatrix, 0);
                Matrix.translateM(_textureMatrix, 0, 0.2f, 0.45f, 0);
                Matrix.scaleM(_textureMatrix, 0, 3.0f / 20.0f, 0.5f, 0);

                // 3/18.75 is 0.16 of the row width; the scale after the draw, 18.75/3 = 6.25,
                // restores it.
                Matrix.scaleM(_transformationModelMatrix, 0, 3.0f / 18.75f, 1, 1);
                Matrix.multiplyMM(_translatedMatrix, 0, _modelMatrix, 0, _transformationModelMatrix, 0);
                Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _translatedMatrix, 0);

                GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
                GLES20.glUniformMatrix4fv(_uTextureMatrixLoc, 1, false, _textureMatrix, 0);

                // Drawn only while the pulse flag is on, so this icon blinks at the thread's
                // 300/100 ms rhythm.
                if (this.flashing_pulse_ON.getValue()) GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);

                Matrix.scaleM(_transformationModelMatrix, 0, 18.75f / 3.0f, 1, 1);
                Matrix.translateM(_transformationModelMatrix, 0, 0, -2, 0);
            }

            // Last row, so its shift and scale are not undone; the matrix is reset right after.
            if (this.display_mine_icon) {
                Matrix.setIdentityM(_textureMatrix, 0);
                Matrix.translateM(_textureMatrix, 0, 0.4f, 0.4f, 0);
                Matrix.scaleM(_textureMatrix, 0, 3.0f / 6.0f, 0.6f, 0);

                Matrix.translateM(_transformationModelMatrix, 0, 0.2f, 0.0f, 0);

                Matrix.scaleM(_transformationModelMatrix, 0, 0.3f, 1, 1);
                Matrix.multiplyMM(_translatedMatrix, 0, _modelMatrix, 0, _transformationModelMatrix, 0);
                Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _translatedMatrix, 0);

                GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
                GLES20.glUniformMatrix4fv(_uTextureMatrixLoc, 1, false, _textureMatrix, 0);

                if (this.flashing_pulse_ON.getValue()) GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);
            }

            Matrix.setIdentityM(_transformationModelMatrix, 0);

            // reset
            Matrix.setIdentityM(_textureMatrix, 0);
            // One texture rectangle serves every row in this column.
            Matrix.translateM(_textureMatrix, 0, 0.0f, 0.5f, 0);
            Matrix.scaleM(_textureMatrix, 0, 3.0f / 12.0f, 0.3f, 0);

            // Starts again from the top row, moved left and down 0.3 local units and narrowed to
            // 0.3 of the row width.
            Matrix.translateM(_transformationModelMatrix, 0, -0.3f, -0.3f, 0);
            Matrix.scaleM(_transformationModelMatrix, 0, 0.3f, 1, 1);

            if (this.display_ship_icon) {
                Matrix.multiplyMM(_translatedMatrix, 0, _modelMatrix, 0, _transformationModelMatrix, 0);
                Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _translatedMatrix, 0);

                GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
                GLES20.glUniformMatrix4fv(_uTextureMatrixLoc, 1, false, _textureMatrix, 0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);

                // Steps one row down only when this row was drawn.
                Matrix.translateM(_transformationModelMatrix, 0, 0, -2, 0);
            }

            if (this.display_torpedo_icon) {
                Matrix.multiplyMM(_translatedMatrix, 0, _modelMatrix, 0, _transformationModelMatrix, 0);
                Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _translatedMatrix, 0);

                GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
                GLES20.glUniformMatrix4fv(_uTextureMatrixLoc, 1, false, _textureMatrix, 0);
                if (this.flashing_pulse_ON.getValue()) GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);
                Matrix.translateM(_transformationModelMatrix, 0, 0, -2, 0);
            }

            if (this.display_mine_icon) {
                Matrix.multiplyMM(_translatedMatrix, 0, _modelMatrix, 0, _transformationModelMatrix, 0);
                Matrix.multiplyMM(_modelProjectionMatrix, 0, _viewPortProjectionMatrix, 0, _translatedMatrix, 0);
                GLES20.glUniformMatrix4fv(_uPMatrixLoc, 1, false, _modelProjectionMatrix, 0);
                GLES20.glUniformMatrix4fv(_uTextureMatrixLoc, 1, false, _textureMatrix, 0);
                if (this.flashing_pulse_ON.getValue()) GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);
            }

            // The number of shown rows equals the number of slots nastav_pocet filled, so slot k
            // renders only when k rows exist.
            int pocet_zobrazenych_slotov = 0;
            if (this.display_ship_icon) pocet_zobrazenych_slotov++;
            if (this.display_torpedo_icon) pocet_zobrazenych_slotov++;
            if (this.display_mine_icon) pocet_zobrazenych_slotov++;

            // Slot 1 stays steady when the ship row is shown, because that slot then holds the
            // ship count; otherwise it blinks with the rest.
            if ((pocet_zobrazenych_slotov > 0) && (this.flashing_pulse_ON.getValue() || this.display_ship_icon)) this.slot1_pre_cislo.render();
            if ((pocet_zobrazenych_slotov > 1) && (this.flashing_pulse_ON.getValue())) this.slot2_pre_cislo.render();
            if ((pocet_zobrazenych_slotov > 2) && (this.flashing_pulse_ON.getValue())) this.slot3_pre_cislo.render();
        }

        /**
         * A mutable boolean holder shared with the pulse thread. The field is volatile, so the
         * render thread sees each toggle.
         */
        private class MyBoolean {
            volatile boolean value;

            public MyBoolean(boolean init) {
                this.value = init;
            }

            public boolean getValue() {
                return this.value;
            }

            public void setValue(boolean new_value) {
                this.value = new_value;
            }
        }
    }
}
