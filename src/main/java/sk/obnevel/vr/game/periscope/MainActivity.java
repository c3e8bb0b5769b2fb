package sk.obnevel.vr.game.periscope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Launcher: shows the splash screen, then opens the main menu and finishes.
 */
public class MainActivity extends Activity {

    private static final long SPLASH_TIME = 1500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        hideSystemUI(this);

        // The menu opens on the main looper after SPLASH_TIME ms. finish() then removes the splash
        // from the back stack, so Back from the menu does not return to it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(MainActivity.this, MainMenu.class));
                finish();
            }
        }, SPLASH_TIME);
    }

    /**
     * Puts the activity in sticky immersive full screen; the game overlay then shows its own back
     * button.
     */
    public static void hideSystemUI(Activity activity) {
        // The LAYOUT flags lay the content out as if the bars were hidden, so it does not jump
        // when a swipe brings them back for a moment.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        GameVars.immersive_mode_enabled = true;
    }
}
