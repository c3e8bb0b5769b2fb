/*
 * Runs the game's GL frame loop. onSurfaceCreated sets fixed GL state: depth test with LEQUAL,
 * back-face culling with counter-clockwise front faces, and an additive blend function that is
 * left disabled. onSurfaceChanged builds the camera viewport and, outside VR mode, the 2D
 * background and the UI size. onDrawFrame either steps through a staged scenario load or updates
 * and draws the active scene. The volatile flags loading and menimeScenario are how changeScenario
 * hands a new scenario to onDrawFrame, so every load and teardown happens inside onDrawFrame.
 * setGameActivity must be called before the surface is created, because the callbacks dereference
 * gameActivity.
 */
package sk.obnevel.vr.game.periscope.renderer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.MissionSelectMenu;
import sk.obnevel.vr.game.periscope.overlays.GameScreenOverlay;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class OpenGLRenderer implements GLSurfaceView.Renderer {

    private Context context;
    private long _deltaTime; // cas od posledneho vykrelenia v milisekundach 1/1000.0 sekundy odrelenia
    private long _prevTick;  // poslaednz nastaveny cas v milisekundach 1/1000.0 sekundy
    private long _currentTick;
    private volatile boolean loading = true;
    private GameActivity gameActivity = null;
    Background2D bcg = null;
    /**
     * Countdown of frames that onDrawFrame skips before it loads a scenario; it is reset to 4
     * whenever a change is requested.
     */
    private int start = 4;
    private volatile boolean menimeScenario = false;
    private ViewPort oknoL; // kamera OpenGL

    public OpenGLRenderer( ) {

    }

    public void setGameActivity(Activity gameActivity) {
        // The cast throws ClassCastException unless a GameActivity is passed; the application
        // context is what later GL and asset loading receive.
        this.gameActivity = (GameActivity) gameActivity;
        context = gameActivity.getApplicationContext();
    }


    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glEnable( GLES20.GL_DEPTH_TEST);

        GLES20.glDepthRangef( 0.0f, 1.0f);
        GLES20.glClearDepthf( 1.0f);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glFrontFace( GLES20.GL_CCW );
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // inicializacia casovaca
        _currentTick = System.currentTimeMillis();

        // On the first creation only the scenario is chosen and loading is left to onDrawFrame;
        // after a later surface recreation the already loaded scene, and the UI outside VR, upload
        // their GL resources again.
        if (loading) {

            this.gameActivity.activeScene.setScenario(gameActivity);

        } else {
            this.gameActivity.activeScene.setOGL(context);
            if (!GameVars.VR_MODE) UserInterface.getInstance().setOGL(context);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        ViewPort.setScreenViewPort(width, height);

        // zakladne nastavenia kamera projekcia
        oknoL = new ViewPort(0.02f, 0.02f, 1.5f, 0.8f, new Vector3D(0f, -0.16f, 0f), context);

        // In VR mode no background is built, so bcg stays null and onDrawFrame clears the screen
        // instead.
        if (!GameVars.VR_MODE) {

            UserInterface.getInstance().setScreenResolution(width, height);

            if (gameActivity != null) {
                Scenario scenario = gameActivity.activeScene.getScenario();
                if (scenario != null) {
                    UserInterface.getInstance().scoreDisplay.setValue(scenario.level_score);
                }
            }


            bcg = new Background2D(width, height); // pozadie
            bcg.initBackground(context);

        } else {
            // ak spustena VR appka
            UserInterface.looseInstance();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // The frame delta is kept between 2 and 200: a delta of 0 or 1 sleeps 2 ms and becomes 2
        // or 3, and a 1500 ms stall is cut to 200, so the scene never jumps too far in one step.
        _prevTick = _currentTick;
        _currentTick = System.currentTimeMillis();
        _deltaTime = (_currentTick - _prevTick); // cas od poslednem ticku
        if (_deltaTime < 2) {
            try {
                Thread.sleep(2L);
                _deltaTime += 2;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (_deltaTime > 200) {
            _deltaTime = 200;
        }

        if ( loading ) {

            GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            // Teardown of the old scene's GL objects and audio runs only when changeScenario asked
            // for it; on the first load the flag is false and this is skipped.
            if (menimeScenario && gameActivity != null) {

                gameActivity.activeScene.unsetOGL();
                gameActivity.activeScene.unloadAudio();
                gameActivity.activeScene.setScenario(gameActivity);
                start = 4;

                if ( ! ( GameVars.AR_MODE || GameVars.VR_MODE)) {
                    gameActivity.activeScene.setAzimut(0f);
                    gameActivity.activeScene.setPolar(0f);
                }

                if (!GameVars.VR_MODE){
                    // Outside VR, finishing into scenario 3 asks for a review, and any higher
                    // number shows an interstitial.
                    if (gameActivity.scenario_number == 3){
                        gameActivity.requestReview();
                    } else if (gameActivity.scenario_number > 3){
                        gameActivity.displayInterstitial(true);
                    }
                }

            }
            // Cleared on every loading frame, so the teardown runs once per request even though
            // the countdown below returns early on later frames.
            menimeScenario = false;

            // Worked through from start = 4: frames one to four only decrement and return, the
            // overlay is shown on the third, and the fifth frame loads.
            if (start == 2) { // zobrazenie instrukcii pocas nacitavania
                gameActivity.gameScreenTextOverlay.showView(GameScreenOverlay.MISSION_LOADING, 0);
            }
            if (start > 0) {
                start -= 1;
                return;
            }
            // The scenario is loaded, then its GL objects are uploaded, then its audio; loading is
            // cleared only after all of this, so the next frame is the first to render.
            gameActivity.activeScene.loadScenario();
            gameActivity.activeScene.setOGL(context);
            gameActivity.activeScene.loadAudio();

            MissionSelectMenu.lastScenarioVisited = gameActivity.scenario_number;

            if (!GameVars.VR_MODE) UserInterface.getInstance().setOGL(context);
            loading = false;
            gameActivity.gameScreenTextOverlay.hideView(GameScreenOverlay.MISSION_LOADING);

        } else {   // zaladovane

            // The scene advances by the clamped delta; then the background (or a plain clear) is
            // drawn, then the scene through the viewport, then the UI on top.
            gameActivity.activeScene.update(_deltaTime);

            if (bcg == null) GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT); // PREMAZANIE PLOCHY
            else bcg.renderBackground();

            oknoL.renderScene(gameActivity.activeScene);

            UserInterface.getInstance().render();
        }

    }

    /**
     * Runs off the GL thread; the flags make the next onDrawFrame do the swap on the GL thread.
     * They are set after the scenario number, and the request before loading, so a frame that
     * sees loading also sees the request and the new number.
     */
    public void changeScenario(int scenario) {
        if (this.gameActivity == null) return;
        this.gameActivity.scenario_number = scenario;

        // vybranie klasy zo zoznamu scenarov
        Class clazz = GameVars.SCENARIOS.get(scenario);
        String scenarioName = "";
        try {
            scenarioName = (String) clazz.getDeclaredField("name").get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }

        this.gameActivity.scenario = scenarioName;
        menimeScenario = true;
        loading = true;

        // ulozenie postupu hry do SharedPreferences
        SharedPreferences.Editor editor = this.gameActivity.getSharedPreferences(GameVars.MyPREFERENCES, Context.MODE_PRIVATE).edit();
        // Progress is written only when more than the first scenario is unlocked; commit writes
        // synchronously on the calling thread.
        if (GameVars.max_scenario_unlocked > 1) editor.putInt("max_scenario_unlocked", GameVars.max_scenario_unlocked);
        if (GameVars.achievements != null) editor.putString("achievements", GameVars.achievements.toString());
        editor.commit();
    }

}
