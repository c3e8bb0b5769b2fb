package sk.obnevel.vr.game.periscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.Scene;

/**
 * Plays GameActivity as the GL thread and a player would (GUIDE section 2): the test calls the
 * renderer's surface and frame methods, touches go to the window, posted view changes run by
 * idling the main looper. Screen size matches the qualifiers w780dp-h360dp-land-xhdpi.
 */
public final class Play {
    /**
     * w780dp-h360dp at xhdpi (density 2): 780 * 2 = 1560 by 360 * 2 = 720 pixels.
     */
    public static final int W = 1560, H = 720;

    /** The controller of the GameActivity last opened, to drive its lifecycle (pause, destroy). */
    public static ActivityController<GameActivity> controller;

    private Play() {}

    /** The intent MissionSelectMenu sends for a level. */
    public static Intent intent(int level) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        // Reads a static name field of the level class; a class without one throws
        // NoSuchFieldException.
        i.putExtra("scenario", (String) GameVars.SCENARIOS.get(level).getDeclaredField("name").get(null));
        i.putExtra("scenario_number", level);
        return i;
    }

    /** Creates and resumes GameActivity and makes its surface (W x H); no frame is drawn yet. */
    public static GameActivity open(Intent intent) {
        // Every media source reads as 1000 ms long with no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // game state a fresh process would have (progress, GameVars.max_scenario_unlocked and
        // achievements, is left to the caller)
        Scene.looseInstance();
        UserInterface.looseInstance();
        Scenario.releaseMediaPlayer();
        // GameVars is static and kept between tests, so a pause or held button from an earlier
        // test would carry over.
        GameVars.gamePaused = false;
        GameVars.TORPEDO_LAUNCH = GameVars.BUTTON_UP = GameVars.BUTTON_DOWN = false;
        GameVars.BUTTON_LEFT = GameVars.BUTTON_RIGHT = false;
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity ga = controller.get();
        // The GL arguments are null, so renderer code run here must not use them.
        ga.getGameView().getRenderer().onSurfaceCreated(null, null);
        ga.getGameView().getRenderer().onSurfaceChanged(null, W, H);
        return ga;
    }

    /** Opens a level and draws frames until it has loaded (the loading countdown). */
    public static GameActivity start(int level) throws Exception {
        GameActivity ga = open(intent(level));
        // Five frames cover the loading countdown; if it grows, the level starts half loaded.
        frames(ga, 5);
        return ga;
    }

    /** Draws n frames about 20 ms of real time apart, then runs what was posted to the main looper. */
    public static void frames(GameActivity ga, int n) throws InterruptedException {
        for (int f = 0; f < n; f++) {
            ga.getGameView().getRenderer().onDrawFrame(null);
            // A real sleep, not looper time, so frames timed by the system clock come about 20 ms
            // apart.
            Thread.sleep(20);
        }
        // Runs once after the whole batch, so posted view changes do not run between these frames.
        idle();
    }

    /** Draws frames for the given real time. */
    public static void playFor(GameActivity ga, long millis) throws InterruptedException {
        until(ga, millis, () -> false);
    }

    /** Draws frames until done holds (checked after each frame) or maxMillis of real time pass. */
    public static boolean until(GameActivity ga, long maxMillis, BooleanSupplier done) throws InterruptedException {
        // Wall clock, so a slow machine draws fewer frames in the same time.
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            frames(ga, 1);
            // Returns false on timeout, which the caller must check itself.
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a touch (MotionEvent action) at pixel (x, y) to the activity's window. */
    public static void touch(Activity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Finger down and up at (x, y) given in the HUD's units: screen heights from the top left. */
    public static void tap(Activity a, float x, float y) {
        // Both axes scale by H: (1.0, 0.5) gives pixel (720, 360); x above W / H, about 2.17, is
        // off screen.
        touch(a, MotionEvent.ACTION_DOWN, x * H, y * H);
        touch(a, MotionEvent.ACTION_UP, x * H, y * H);
        idle();
    }

    /** Taps the centre of a view (e.g. a button of the overlay). */
    public static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Divided by H to give HUD units, which tap multiplies back to pixels.
        tap(a, (at[0] + v.getWidth() / 2f) / H, (at[1] + v.getHeight() / 2f) / H);
    }

    /** The first child of a type, depth first, e.g. the overlay's ImageButton. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Writes what the window shows to target/screens/name.png (needs @GraphicsMode(NATIVE)). */
    public static File png(Activity a, String name) throws Exception {
        return png(a.getWindow().getDecorView(), name);
    }

    /** Same for any laid out view, e.g. a dialog's window: dialog.getWindow().getDecorView(). */
    public static File png(View v, String name) throws Exception {
        // The view must be laid out: zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The screens.dir system property overrides the folder.
        File f = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
