/*
 * Main menu screen. It wires the menu's image buttons to launch the mission and option screens, to
 * open the developer's store page, or to close the menu. On creation it copies saved settings from
 * shared preferences into GameVars and checks which motion sensors exist. A shared flag lets only
 * the first press of either launch button start an activity until the menu resumes, and the
 * achievements loaded as JSON are written back in onDestroy.
 */
package sk.obnevel.vr.game.periscope;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Activity {

    /**
     * True from onCreate until onDestroy of an instance.
     */
    public static boolean _inActivityStack = false;
    private String scenario = "test_scenario";
    /**
     * Set by the first launch-button press and cleared in onResume, so a quick double tap cannot
     * start two activities.
     */
    private final AtomicBoolean wasButtonPressed = new AtomicBoolean(false);



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu);

        _inActivityStack = true;
        
        AdMob.requestConsent( this );

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        MainActivity.hideSystemUI(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ImageButton mainImageButton = (ImageButton) findViewById(R.id.obnevelButton);
        mainImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String Google_Play_storeURL = "https://play.google.com/store/apps/dev?id=0000000000000000000";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(Google_Play_storeURL));
                try {
                    // The copy is limited to the store app's package; if no such activity exists,
                    // the unrestricted intent lets any handler for the address open it.
                    startActivity(new Intent(i).setPackage("com.android.vending"));
                } catch (ActivityNotFoundException notFound) {
                    startActivity(i);
                }
            }
        });

        ImageButton stlacButton = (ImageButton) findViewById(R.id.playButton);
        stlacButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getAndSet returns the old value, so only the press that flips it from false goes
                // on.
                if( wasButtonPressed.getAndSet(true))
                    return;
                Context context = getApplicationContext();
                Intent mission_select_menu = new Intent(context, MissionSelectMenu.class);
                startActivity(mission_select_menu);
            }
        });

        ImageButton optionButton = (ImageButton) findViewById(R.id.setupButton);
        optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( wasButtonPressed.getAndSet(true))
                    return;
                Context context = getApplicationContext();
                Intent options_menu = new Intent(context, OptionsMenu.class);
                startActivity(options_menu);
            }
        });

        ImageButton exitButton = (ImageButton) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainMenu.this.finish();
            }
        });

        sharedpreferences = getSharedPreferences(GameVars.MyPREFERENCES, Context.MODE_PRIVATE);
        GameVars.AR_MODE = sharedpreferences.getBoolean("motion_sensor_ON", false);
        // The 256 default is below 512, so a missing setting, like any stored value under 512,
        // ends up as 1024.
        GameVars.VIEW_PORT_RESOLUTION = sharedpreferences.getInt("screen_resolution", 256);
        GameVars.vibrate = sharedpreferences.getBoolean("rumble_ON", true);
        GameVars.max_scenario_unlocked = sharedpreferences.getInt("max_scenario_unlocked", 1);
        if( GameVars.VIEW_PORT_RESOLUTION < 512 ){
            GameVars.VIEW_PORT_RESOLUTION = 1024;
        }
        try {
            // A missing entry parses as an empty object. Malformed JSON leaves
            // GameVars.achievements as it was, possibly null, hence the null check in onDestroy.
            GameVars.achievements = new JSONObject( sharedpreferences.getString("achievements", "{}") );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SensorManager sensorManager = (SensorManager)getApplicationContext().getSystemService( Context.SENSOR_SERVICE);
        // Motion counts as available with either the accelerometer and magnetometer pair or a
        // gyroscope; this code only ever sets the flag to true.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null){
            GameVars.motion_sen_available = true;
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null){
            GameVars.motion_sen_available = true;
        }
        // Without motion sensors both modes are forced off, overriding the saved setting.
        if( !GameVars.motion_sen_available ){
            GameVars.AR_MODE = false;
            GameVars.VR_MODE = false;
        }
    }

    SharedPreferences sharedpreferences;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _inActivityStack = false;

        SharedPreferences.Editor editor = sharedpreferences.edit();
        if(  GameVars.achievements != null)
            editor.putString("achievements", GameVars.achievements.toString());
        // commit writes synchronously; only achievements are saved here.
        editor.commit();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Re-arms the launch buttons when the user returns from a launched screen.
        wasButtonPressed.set(false);
    }


}
