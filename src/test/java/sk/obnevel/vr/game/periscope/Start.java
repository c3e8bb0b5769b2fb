/*
 * Follows the app from its launcher activity across each activity it starts, up to five screens,
 * saving a PNG of each one. Every screen is given 100 ms of looper time to settle, saved, and then
 * given two seconds so delayed launches fire. The loop stops early when a screen starts no further
 * activity.
 */
package sk.obnevel.vr.game.periscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host: runs the launcher activity, follows each activity it opens and
 * writes a PNG of every screen shown (mvn -Pstart test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five is the upper bound on screens, so an activity that keeps starting another cannot
        // loop forever.
        for (int screen = 1; activity != null && screen <= 5; ++screen) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            save(activity, screen);
            // Two seconds covers work posted with a delay, such as the launcher's move to the main
            // menu.
            ShadowLooper.idleMainLooper(Duration.ofSeconds(2).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            // The next activity is built from its class name; asSubclass throws ClassCastException
            // if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    /**
     * Draws the decor view into an ARGB bitmap of the same size; a view not yet laid out has zero
     * size and createBitmap throws.
     */
    private static void save(Activity activity, int screen) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Names files by order and class, e.g. 1_MainActivity.png for the first screen.
        File file = new File("target/screens/" + screen + "_" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
