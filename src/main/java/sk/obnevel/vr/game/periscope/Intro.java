/*
 * Plays a timed opening sequence on a full-screen OpenGL ES 2.0 surface. Five textured panels are
 * drawn under a projection matrix that a curve-driven camera zooms and pans. Three subtitle blocks
 * appear in fixed frame windows, and sound effects fire on set frames over looping background
 * music. onCreate prepares the audio, the panel and subtitle objects and the shared font bitmap.
 * The renderer then uploads textures in onSurfaceCreated, lays out the panels and starts the music
 * in onSurfaceChanged, and advances everything in onDrawFrame until the frame counter passes 2600
 * and the activity finishes itself.
 */
package sk.obnevel.vr.game.periscope;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.WindowManager;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sk.obnevel.vr.game.periscope.renderer.Square;
import sk.obnevel.vr.game.periscope.renderer.TextTexture;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Intro extends Activity {

    private Context context;
    private GLSurfaceView view;

    /**
     * Number of panels; it sizes both textures and panels, whose entries pair up by index.
     */
    private final static int poc_panelov = 5;
    /**
     * Width over height of the surface. onSurfaceChanged writes it on the render thread, and the
     * projection and subtitles read it so their vertical scale matches the screen.
     */
    private static float aspect_ratio = 1.0f;
    private int[] textures = new int[poc_panelov];
    private IntroSquare[] panels = new IntroSquare[poc_panelov];

    /**
     * Rebuilt every frame while the camera path runs, then left at its last value; both matrices
     * start as identity in onCreate.
     */
    private final float[] _ProjMatrix = new float[16];
    /**
     * Stays identity and is passed as the view matrix, so panels end up with projection times
     * model only.
     */
    private final float[] _OffsetMatrix = new float[16];


    private SubtitlesTexture[] subTitle = new SubtitlesTexture[3];

    private SoundPool soundPool = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Each ID stays -1 until createSoundPool loads its clip; a failed asset open leaves that ID
     * and any later ones at -1.
     */
    private int button_press_soundID = -1;
    private int bzzz_soundID = -1;
    private int fade_in_soundID = -1;


    @Override
    protected void onResume(){
        super.onResume();
        // The GL view must be resumed together with the activity so its render thread continues.
        view.onResume();
        if( context == null ){
            context = getApplicationContext();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (soundPool != null) {
            soundPool.unload( button_press_soundID );
            soundPool.unload( bzzz_soundID );
            soundPool.release(); // frees fade_in_soundID too
        }
        for( int i=0; i<poc_panelov; i++){
            panels[i].unsetOGL();
        }
        for(int i=0; i<subTitle.length; i++){
            subTitle[i].unsetOGL();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
        // Music is only paused here; the renderer's onSurfaceChanged is what calls start again.
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before createMusicPlayer and createSoundPool, which open assets through it.
        context = getApplicationContext();
        createMusicPlayer("sound/mistic-02.ogg");

        if (soundPool == null) {
            createSoundPool();
        }

        view = new GLSurfaceView(this );
        // Requests an ES 2.0 context, which the GLES20 calls and shaders need; the renderer
        // callbacks run on the view's own thread.
        view.setEGLContextClientVersion( 2 );
        view.setRenderer( new OpenGLRenderer() );
        setContentView(view);

        for( int i=0; i<poc_panelov; i++){
            panels[i] = new IntroSquare();
        }

        Matrix.setIdentityM(_OffsetMatrix, 0);
        Matrix.setIdentityM(_ProjMatrix, 0);

        // One glyph bitmap is shared by all three subtitle textures.
        Bitmap img = SubtitlesTexture.loadGlyphImg("textures/font.png", context);

        subTitle[0] = new SubtitlesTexture( img );
        subTitle[0].addLine( context.getString(R.string.subtit04a) );
        subTitle[0].addLine( context.getString(R.string.subtit04b) );
        subTitle[0].addLine( context.getString(R.string.subtit04c) );
        subTitle[0].setPosition( new Vector3D(0.0f, -0.5f, 0.0f) );

        subTitle[1] = new SubtitlesTexture( img );
        subTitle[1].addLine( context.getString(R.string.subtit02a) );
        subTitle[1].addLine( context.getString(R.string.subtit02b) );
        subTitle[1].setPosition( new Vector3D(0.0f, -0.6f, 0.0f) );

        subTitle[2] = new SubtitlesTexture( img );
        subTitle[2].addLine( context.getString(R.string.subtit03) );
        subTitle[2].setPosition( new Vector3D(0.0f, -0.6f, 0.0f) );

        // Keeps the display awake for the whole sequence.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Makes the volume keys adjust the music stream that the player and effects use.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds a looping player for an asset file. On IOException the half-built player is released
     * and the field becomes null, so every later use checks for null and the intro runs without
     * music. Returns the same object it stores in mediaPlayer.
     */
    MediaPlayer createMusicPlayer(String song_name) {
        mediaPlayer = new MediaPlayer();

        try {
            AssetFileDescriptor afd = context.getAssets().openFd(song_name);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setLooping( true );
        } catch (IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            e.printStackTrace();
        }
        return mediaPlayer;
    }

    /**
     * Loads the three effect clips into a new pool and records their IDs for onDrawFrame;
     * SoundPool loads asynchronously, so a clip played before its load finishes may not sound.
     */
    protected void createSoundPool() {
        createNewSoundPool();
        AssetManager assMan = context.getAssets();
        try {
            AssetFileDescriptor descriptor = assMan.openFd("sound/button-press.ogg");
            button_press_soundID = soundPool.load(descriptor, 1);
            descriptor.close();

                descriptor = assMan.openFd("sound/bzzz.ogg");
                bzzz_soundID = soundPool.load(descriptor, 1);
                descriptor.close();

                descriptor = assMan.openFd("sound/fade_in.ogg");
                fade_in_soundID = soundPool.load(descriptor, 1);
                descriptor.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows at most eight effects to play at once, tagged with game usage.
     */
    protected void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(8)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool(){
        soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Text drawn in screen space: setTransform ignores the projection and view matrices it
     * receives and uploads only its own model matrix, rebuilt on each draw from position and
     * scale, so subtitles stay in place while the camera zooms. Multiplying Yscale by aspect_ratio
     * keeps glyph proportions on non-square surfaces.
     */
    private class SubtitlesTexture extends TextTexture{

        @Override
        public void setTransform(float[] projectionMatrix, float[] viewMatrix) {

            // Resetting first means each draw starts from identity instead of stacking move and
            // scale onto the previous frame's matrix.
            Matrix.setIdentityM(azim_modelMatrix, 0);
            this.move( position );
            this.scale(Xscale, Yscale * aspect_ratio);
            GLES20.glUniformMatrix4fv(_uPMatrixLocation, 1, false, azim_modelMatrix, 0);
        }

        public SubtitlesTexture(Bitmap glyphImg) {
            super("shaders/tex.vert", "shaders/text_sub.frag", glyphImg);
        }
    }


    /**
     * Panel whose model matrix is set on each surface change and combined with the camera matrices
     * at draw time.
     */
    private class IntroSquare extends Square {

        IntroSquare() {
            super("shaders/tex.vert", "shaders/tex.frag");
        }

        @Override
        public void setTransform(float[] projectionMatrix, float[] viewMatrix) {
            // Builds projection × view × model in two steps; with _OffsetMatrix as the view this
            // is projection × model.
            Matrix.multiplyMM(_ModelViewMatrix, 0, viewMatrix, 0, azim_modelMatrix, 0);
            Matrix.multiplyMM(_modelProjectionMatrix, 0, projectionMatrix, 0, _ModelViewMatrix, 0);
            GLES20.glUniformMatrix4fv(_uPMatrixLocation, 1, false, _modelProjectionMatrix, 0);
        }

        /**
         * Must run before each move and scale in onSurfaceChanged so that repeated surface changes
         * do not compound transforms.
         */
        public void resetMatrix(){
            Matrix.setIdentityM(azim_modelMatrix, 0);
        }
    }


    public class OpenGLRenderer implements GLSurfaceView.Renderer {

            /**
             * Counts drawn frames from zero; every subtitle window, every sound cue and the exit
             * are keyed to it.
             */
            private int frame_no;

            /**
             * Reused position holders, filled in onSurfaceChanged.
             */
            Vector3D panel0_pos = new Vector3D( 0.0f, 0.0f, 0.0f );
            Vector3D panel1_pos = new Vector3D( 0.0f, 0.0f, 0.0f );
            Vector3D panel2_pos = new Vector3D( 0.0f, 0.0f, 0.0f );
            Vector3D panel3_pos = new Vector3D( 0.0f, 0.0f, 0.0f );
            Vector3D panel4_pos = new Vector3D( 0.0f, 0.0f, 0.0f );


            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

                for( int i=0; i<3; i++){
                    subTitle[i].setOGL(context);
                    subTitle[i].createTexture(0.0006f);
                }

                // Handle i goes to panel i below, and panels draw in index order, so a later panel
                // covers an earlier one where they overlap.
                textures[0] = TextureHelper.loadTexture(context, "textures/ponorka_enhanced512.png");
                textures[1] = TextureHelper.loadTexture(context, "textures/ruka_enhamced512.png");
                textures[2] = TextureHelper.loadTexture(context, "textures/ponorka_halo512.png");
                textures[3] = TextureHelper.loadTexture(context, "textures/panel5enhan512_3.png");
                textures[4] = TextureHelper.loadTexture(context, "textures/plachet_enhan512.png");
                for( int i=0; i<poc_panelov; i++){
                    panels[i].setTexture( textures[i] );
                    panels[i].setOGL(context);
                }

                // With depth testing off, draw order alone decides what covers what. Blending is
                // configured here but left off, and it is switched on only around the subtitle
                // draws.
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
                GLES20.glDisable(GLES20.GL_BLEND);
                // Clears to white with zero alpha.
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);

                // Static, class-wide buffer setup, done after every panel has its OpenGL state.
                Square.setArrayBuffers();
                Square.bindArrayBuffer();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // For example, a 1920×1080 surface gives about 1.78.
                aspect_ratio = (float)width / (float)height;

                // Layout values are fixed; each panel is reset, moved, then scaled, in that order.
                panel0_pos.x = -0.9f;
                panel0_pos.y = 0.5f;
                panels[0].resetMatrix();
                panels[0].move( panel0_pos );
                panels[0].scale( 0.8f, 0.486f );

                panel1_pos.x = 0.6f;
                panel1_pos.y = 0.5f;
                panels[1].resetMatrix();
                panels[1].move( panel1_pos );
                panels[1].scale( 0.6f, 0.486f );

                panel2_pos.x = -0.89f;
                panel2_pos.y = -0.6f;
                panels[2].resetMatrix();
                panels[2].move( panel2_pos );
                panels[2].scale( 0.812f, 0.56376f );

                panel3_pos.x = 0.62f;
                panel3_pos.y = -0.6f;
                panels[3].resetMatrix();
                panels[3].move( panel3_pos );
                panels[3].scale( 0.58f, 0.56376f );

                panel4_pos.x = -0.25f;
                panel4_pos.y = -2.2f;
                panels[4].resetMatrix();
                panels[4].move( panel4_pos );
                panels[4].scale( 1.4463999f, 0.972f );

                // Starting here means music begins once the surface has a size, and it restarts
                // whenever the surface size is reported again after a pause.
                if( mediaPlayer != null ){
                    mediaPlayer.start();
                }
            }

            /**
             * Progress along the camera path; it starts at 0.9, and the camera stops updating once
             * it reaches 5.05.
             */
            private float x = 0.9f;

            @Override
            public void onDrawFrame(GL10 gl) {

                try {
                    // The sleep caps the rate at 50 frames per second, so the 2600-frame run lasts
                    // at least 52 seconds.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // camera zoom and pan along the intro path until x reaches its end
                if( x < 5.05f ){
                    // y is the zoom factor: a cosine ripple around 0.8 minus a quadratic drift,
                    // about 0.868 at x=0.9 and about 0.50 near 5.05.
                    float x2 = x*x;
                    float y = (float) (8 + Math.cos( x * 6.283 ))*0.1f - x2*0.015625f;
                    float x3 = x2*x;
                    float x4 = x2*x2;
                    // Quartic pan curves with clamps. At x=0.9, offset_x is about 1.97 and is
                    // clamped to 0.8, while offset_y is about -0.21, inside its limit.
                    float offset_x = 20 -34.925f*x + 20.6558f*x2 - 4.94f*x3 + 0.409167f*x4;
                    float offset_y = 7.5f -15.475f*x + 9.60417f*x2 - 2.325f*x3 + 0.195833f*x4;
                    if( offset_x > 0.8f) offset_x = 0.8f;
                    if( offset_x < -0.4f) offset_x = -0.4f;
                    if( offset_y < -0.6f) offset_y = -0.6f;
                    Matrix.setIdentityM(_ProjMatrix, 0);
                    // The step grows as y shrinks, because z_pozicia = 2.7(1−y), and a term in x^4
                    // reduces it. At x=0.9 the step is about (0.127−0.0028)×0.004 ≈ 0.0005.
                    float z_pozicia = 2.7f -y*2.7f;
                    x += (float)(z_pozicia*z_pozicia - (x4+0.8)*0.0019f ) * 0.004f;

                    // translateM multiplies on the right, so the offset is applied before the
                    // scale and shifts the view on screen by the offset times y.
                    Matrix.scaleM( _ProjMatrix, 0, y, y*aspect_ratio, 1.0f );

                    Matrix.translateM(_ProjMatrix, 0, offset_x, offset_y, 0.0f);
                }

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                for( int i=0; i<poc_panelov; i++ ) {
                    panels[i].draw(_ProjMatrix, _OffsetMatrix);
                }

                GLES20.glEnable(GLES20.GL_BLEND);

                // The subtitle windows are frames 141–599, 801–999 and 2001–2199.
                if( frame_no > 140 && frame_no < 600){
                    subTitle[0].draw(_ProjMatrix, _OffsetMatrix);
                }
                if( frame_no > 800 && frame_no < 1000){
                    subTitle[1].draw(_ProjMatrix, _OffsetMatrix);
                }

                // Each cue fires on one exact frame, and only if the pool was built.
                if(frame_no == 950 && soundPool != null){
                    soundPool.play( button_press_soundID, 0.8f, 1.0f, 0, 0, 0.9f );
                }
                if(frame_no == 1450 && soundPool != null){
                    soundPool.play( bzzz_soundID, 0.5f, 0.4f, 0, 0, 0.85f );
                }

                if( frame_no > 2000 && frame_no < 2200){
                    subTitle[2].draw(_ProjMatrix, _OffsetMatrix);
                }
                if(frame_no == 2250 && soundPool != null){
                    soundPool.play( fade_in_soundID, 0.3f, 0.3f, 0, 0, 0.8f );
                }

                GLES20.glDisable(GLES20.GL_BLEND);
                // Pre-increment: finish is first called on the frame that takes the counter to
                // 2601.
                if( ++frame_no > 2600){
                    finish();
                }
            }
    }
}
