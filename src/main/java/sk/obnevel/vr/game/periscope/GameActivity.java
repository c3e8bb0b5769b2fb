/*
 * Hosts a game session: onCreate builds the GameView, stacks the text overlay over it, starts the
 * headset sensor, reads the scenario name and number from the intent and preloads an interstitial.
 * Lifecycle callbacks pause and resume the view, the sensor and the Scene singleton, and onDestroy
 * tears the scene down, saves progress to shared preferences and signals the Semaphore so a waiter
 * in release can continue. Key events set the GameVars direction flags and fire the launch button,
 * back asks for confirmation during a running level, and playSound3D turns a source position into
 * distance-based volume with a delayed second-ear impulse for direction.
 */
package sk.obnevel.vr.game.periscope;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Timer;
import java.util.TimerTask;

import sk.obnevel.vr.game.periscope.overlays.GameScreenOverlay;
import sk.obnevel.vr.game.periscope.overlays.TextImageView;
import sk.obnevel.vr.game.periscope.renderer.GameView;
import sk.obnevel.vr.game.periscope.rozhranie.Headset;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.Scene;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class GameActivity extends Activity {
    // variables
    private GameView gameView;
    /**
     * Signalled once at the end of onDestroy; a thread blocked in release stays held until the
     * activity is torn down.
     */
    public Semaphore semaphore = new Semaphore();

    public Intent starterIntent = null;
    public Scene activeScene = null;
    /**
     * Overwritten in onCreate from the intent's scenario extra, which gives null when the extra is
     * absent.
     */
    public String scenario = "test_scenario"; // pre test scene
    public int scenario_number;

    private Context context;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    private Handler UIHandler = new Handler(Looper.getMainLooper());
    public GameScreenOverlay gameScreenTextOverlay = null;
    /**
     * True while the finish screen is shown: gamePause then skips the paused overlay, any key
     * press finishes the scene, and back quits directly.
     */
    public boolean isGameFinishedScr = false;


    public GameView getGameView() {
        return gameView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.hideSystemUI(this);

        this.starterIntent = getIntent();
        //initialize scene _________________________________________
        activeScene = Scene.getInstance();
        this.context = getApplicationContext();

        // create view and constructor
        this.gameView = new GameView(this);
        setContentView(gameView);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Create the overlay.
        TextImageView.loadFontBmp(context);
        gameScreenTextOverlay = new GameScreenOverlay(this, UIHandler);
        addContentView(gameScreenTextOverlay, gameScreenTextOverlay.layoutMatchParent);
        TextImageView.unloadFontBmp();

        // set volume controls to sound not to phone ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // senzor
        Headset.getInstance().initSensor(this, context);
        // keep screen turned on during game
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // reset lnch button
        if (!GameVars.VR_MODE)
            UserInterface.getInstance().resetLnchButton();

        // Get scenario number
        scenario = getIntent().getStringExtra("scenario");
        // Defaults to 1 when the extra is absent.
        scenario_number = getIntent().getIntExtra("scenario_number", 1);

        // load interstitial
        if (GameVars.displayAd)
            AdMob.loadInterstitial(this);
    }

    /**
     * Resumes the view and the sensor on every resume, then reloads an interstitial if one was
     * shown before leaving, which also clears the flag.
     */
    @Override protected void onResume() {
        super.onResume();
        if (this.context == null) this.context = getApplicationContext();
        gameResume();
        if (interstitialShowed)
            displayInterstitial(false);
    }

    /**
     * Stops rendering and sensor input every time; the scene is paused and the paused overlay
     * shown only during play, not on the finish screen.
     */
    public void gamePause() {
        gameView.onPause();
        Headset.getInstance().unregisterSensor();
        if (!isGameFinishedScr && activeScene != null) {
            activeScene.pause();
            gameScreenTextOverlay.showView(GameScreenOverlay.MISSION_PAUSED, 0);
        }
    }

    /**
     * Restarts only the view and the sensor; callers that paused the scene must unpause it
     * themselves, as the back dialog and the ad callback do.
     */
    public void gameResume() {
        gameView.onResume();
        Headset.getInstance().registerSensor(this);
    }

    /**
     * Asks Play for review info and, only if that succeeds, launches the review flow; any failure,
     * including an exception of an unexpected type, is swallowed by the catch.
     */
    public void requestReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                    });
                } else {
                    // There was some problem, continue regardless of the result.
                    ((ReviewException) task.getException()).getErrorCode();
                }
            }
            catch (Exception e) {}
        });
    }

    /**
     * Order matters: the menu is restarted if it is not already in the back stack, then the
     * sensor, scene GL state and audio are released, the Scene singleton is dropped and progress
     * saved, and only then is the semaphore signalled.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (!MainMenu._inActivityStack) {
            Intent mainMenu = new Intent(this, MainMenu.class);
            startActivity(mainMenu);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
        Headset.getInstance().unregisterSensor();

        // sound
        if (activeScene != null) {
            activeScene.unsetOGL();
            activeScene.unloadAudio();
        }

        if (gameScreenTextOverlay != null) {
            gameScreenTextOverlay.destroy();
        }

        // Cleared so the next session does not start paused.
        GameVars.gamePaused = false;
        Scene.looseInstance();
        // store pref
        SharedPreferences sharedPref = getSharedPreferences(GameVars.MyPREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Level 1 is the default, so only progress beyond it is written.
        if (GameVars.max_scenario_unlocked > 1)
            editor.putInt("max_scenario_unlocked", GameVars.max_scenario_unlocked);
        if (GameVars.achievements != null)
            editor.putString("achievements", GameVars.achievements.toString());
        // commit writes synchronously, so progress is stored before the semaphore is signalled.
        editor.commit();

        // unlock onLoadScene semaphore after activity exit
        Scenario.releaseMediaPlayer();
        semaphore.take();
    }

    /**
     * One-shot signal between two threads: take sets the flag and wakes one waiter; release blocks
     * until the flag is set and then clears it, so each take lets one release through. A take that
     * comes before any release is remembered rather than lost.
     */
    public class Semaphore {

        private boolean signal = false;

        public synchronized void take() {
            this.signal = true;
            this.notify();
        }

        public synchronized void release() throws InterruptedException{
            while(!this.signal) wait();
            this.signal = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override protected void onPause() {
        super.onPause();
        // v pripade trvania bodovacieho counteru ukonci scenar po skonceni ratania skore
        Scenario scenario = activeScene.getScenario();
        // When the scenario reports that interruptTotalScoreCounter handled the interruption, the
        // normal pause is skipped.
        if (scenario == null || !scenario.interruptTotalScoreCounter()) {
            gamePause();
        }
    }

    // variable
    private boolean fire_button_lock = false;

    // constant
    private static final double distanceScale = 62500;         // full sound realation
    private static final double referenceDecibels = 102.85;         // relative reference sound intensity @ scale realation 1

    private static final double delay = 14.45;                        // decay time in ms between l and r channel
    private static final float panAttenuation = .21F;                 // attenuation constant

    /**
     * Plays id at the near ear at once and again at the far ear after a short delay, both at rate
     * 0.9. Volume falls with the log of the squared horizontal distance, and y is ignored. A
     * source exactly at the listener (distance 0) plays nothing.
     */
    public static void playSound3D(Vector3D sourcePosition, float angleH, int id, SoundPool soundPool) {
        double distance = sourcePosition.x * sourcePosition.x + sourcePosition.z * sourcePosition.z;
        if (distance != 0) {                                        // set distance and volume
            double log = Math.log10(distance * distanceScale);      // get volume in dB
            // Example: x=10, z=0 gives distance 100, log10(6.25e6)≈6.796, (102.85−67.96)/40≈0.87;
            // at distance 4 the result is about 1.22 and is clamped to 1.
            float volume = (float)((referenceDecibels - log * 10) / 40);
            if (volume > 1.F) volume = 1.F;

            // Angle from the forward direction (negative z) to the source, minus the heading
            // angleH; atan2(x, −z) is 0 for a source straight ahead.
            double angleT = Math.atan2(sourcePosition.x, -sourcePosition.z) - angleH; // set sound source angle
            angleT = Math.IEEEremainder(angleT, 2 * Math.PI); // into -pi..pi: below 0 to the left, else to the right
            // A negative angle puts the source on the left: the left channel plays at once and the
            // right channel follows after the delay.
            if (angleT < 0) {
                // to left
                double tmp = -angleT;
                // Sources behind are folded onto the front half, e.g. 2.5 rad becomes π−2.5≈0.64
                // rad, so behind and in front sound the same.
                if (tmp > (float) (Math.PI / 2)) {
                    tmp = (float) (Math.PI / 2) - (tmp - (float) (Math.PI / 2));
                }
                double sinAngle = Math.sin(tmp);
                float pan = (float)sinAngle;
                // The delay in ms grows with the side angle, e.g. at π/2: (1.571+1)·14.45≈37 ms;
                // straight ahead it is 0.
                long delayedImpulse = (long)((tmp + sinAngle) * delay);
                // A new Timer thread is created for every call; its task cancels it.
                final Timer timer = new Timer();
                final float baseVolume = volume;

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling from inside the task ends the Timer's thread after this
                        // single run.
                        timer.cancel();
                        Thread panner = new Thread(new Runnable() {
                            public void run() {

                                // The far ear is quieter by pan·0.21, e.g. base volume 0.8 at 90°
                                // gives 0.59, then clamped to 0..1.
                                float vol = baseVolume - pan * panAttenuation;
                                if (vol > 1.F)
                                    vol = 1.F;
                                else if (vol < 0.F)
                                    vol = 0.F;

                                if (soundPool != null)
                                    soundPool.play(id, 0.F, vol, 0, 0, 0.9F);
                            }
                        });
                        panner.start();
                    }
                };

                //play sound
                if (soundPool != null)
                    soundPool.play(id, volume, 0.F, 0, 0, 0.9F);

                // other ear with delay
                if (delayedImpulse >= 0)
                    timer.schedule(timerTask, delayedImpulse);
            }
            else {
                // to right
                if (angleT > (float) (Math.PI / 2)) {
                    angleT = (float) (Math.PI / 2) - (angleT - (float) (Math.PI / 2));
                }
                // Mirror of the left branch: the right channel plays at once and the left one
                // after the delay.
                double sinAngle = Math.sin(angleT);
                float pan = (float)sinAngle;
                long delayedImpulse = (long)((angleT + sinAngle) * delay);
                final Timer timer = new Timer();
                final float baseVolume = volume;

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // vlakno do interi
                        Thread panner = new Thread(new Runnable() {
                            public void run() {
                                float vol = baseVolume - pan * panAttenuation;
                                if (vol > 1.F)
                                    vol = 1.F;
                                else if (vol < 0.F)
                                    vol = 0.F;
                                if (soundPool != null)
                                    soundPool.play(id, vol, 0.F, 0, 0, 0.9F);
                            }
                        });
                        panner.start();
                    }
                };

                //play sound
                if (soundPool != null)
                    soundPool.play(id, 0.F, volume, 0, 0, 0.9F);

                // The folded angle lies in 0..π/2 and its sine is not negative, so the delay is
                // never negative and the far-ear sound is always scheduled.
                if (delayedImpulse >= 0)
                    timer.schedule(timerTask, delayedImpulse);
            }
        }
    }

    /**
     * Set when an ad is shown, so the next onResume, after the ad closes, loads a fresh one.
     */
    private boolean interstitialShowed = false;
    /**
     * On the finish screen any key first finishes the scene and is then still handled by the
     * switch. Direction keys set held flags that onKeyUp clears.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isGameFinishedScr) {
            try {
                GameView.finishScene(this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                GameVars.BUTTON_DOWN = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                GameVars.BUTTON_LEFT = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                GameVars.BUTTON_RIGHT = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                GameVars.BUTTON_UP = true;
                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // The lock makes a held key fire once; repeated keyDown events are ignored until
                // onKeyUp clears it.
                if (!fire_button_lock) {
                    UserInterface.getInstance().pressLnchButton();
                    fire_button_lock = true;
                }
                break;

            // Home is consumed here with no effect.
            case KeyEvent.KEYCODE_HOME:
                break;
            // Select and mode are swallowed as well.
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Clears the matching held flag or the fire lock; home, select and mode stay consumed.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                GameVars.BUTTON_DOWN = false;
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                GameVars.BUTTON_LEFT = false;
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                GameVars.BUTTON_RIGHT = false;
                return true;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                fire_button_lock = false;
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                GameVars.BUTTON_UP = false;
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override public void onBackPressed() {
        Scene activeScene = this.activeScene;
        // With no scene or no scenario there is nothing to confirm, so the activity finishes
        // straight away.
        if (activeScene == null) { finish(); return; }
        Scenario scenario = activeScene.getScenario();
        if (scenario == null) { finish(); return; }

        // Only a running level (not on the finish screen) asks for confirmation; any
        // other state quits immediately.
        if (!isGameFinishedScr && scenario.scenarioState == Scenario.SCENARIO_IN_PROGRESS) {
            // pause hra
            final boolean sme_v_pauze = GameVars.gamePaused;

            // The pause state at press time is passed into each listener through init, so the No
            // button or a cancel resume only a game that was running before the dialog, leaving a
            // user pause in place. The positive button carries the "no" label and resumes; the
            // negative one carries "yes" and quits.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(context.getString(R.string.quit))
                    .setMessage(context.getString(R.string.quit_dialog))
                    .setPositiveButton(context.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                boolean sme_v_pauze;
                                public DialogInterface.OnClickListener init(boolean sme_v_pauze) {
                                    this.sme_v_pauze = sme_v_pauze;
                                    return this;
                                }
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // cancel
                                    // pokracuj
                                    if (!sme_v_pauze) {
                                        activeScene.unpause();
                                        gameResume();
                                    }
                                }
                            }.init(sme_v_pauze))
                    .setNegativeButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Quit
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        boolean sme_v_pauze;
                        public DialogInterface.OnCancelListener init(boolean sme_v_pauze) {
                            this.sme_v_pauze = sme_v_pauze;
                            return this;
                        }

                        @Override public void onCancel(DialogInterface dialog) {
                            // onBackpress
                            if (!sme_v_pauze) {
                                activeScene.unpause();
                                gameResume();
                            }
                        }
                    }.init(sme_v_pauze))
                    .show();

            // pozastav hru
            if (!sme_v_pauze) {
                // Stops the scene, rendering and sensor while the dialog is open; the dialog
                // listeners undo this.
                activeScene.pause();
                gameView.onPause();
                Headset.getInstance().unregisterSensor();
            }
        }

        else // level has not been started
            finish();
    }

    /**
     * Posts to the main thread: true shows the held interstitial and marks it shown, false loads a
     * new one and clears the mark.
     */
    public void displayInterstitial(boolean show) {

        if (UIHandler != null) {
            UIHandler.post(new Runnable() {

                Activity activity;

                Runnable init(Activity activity) {
                    this.activity = activity;
                    return this;
                }

                @Override
                public void run() {
                    if (show) {
                        interstitialShowed = true;
                        AdMob.showInterstitial(activity);
                    }
                    else {
                        AdMob.loadInterstitial(activity);
                        interstitialShowed = false;
                    }
                }
            }.init(this));
        }
    }
}
