/*
 * Robolectric tests of motion control. With AR_MODE on, the game's Headset singleton must listen
 * to the phone's sensors, turn the scene's azimut right as readings of an upright landscape phone
 * turn right, keep polara level, and drop its listeners on pause. Each test clears Headset's
 * static singleton and filter state first, adds sensors to the shadow SensorManager before
 * starting the game, and then feeds one reading per drawn frame.
 */
package sk.obnevel.vr.game.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import sk.obnevel.vr.game.periscope.rozhranie.Headset;

/**
 * Motion control (GameVars.AR_MODE) on a phone held in landscape, upright: turning it to the right
 * turns the periscope to the right. The landscape display is ROTATION_90: the device's x axis up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class HeadsetTest {
    /**
     * The phone turn, in radians, that the readings ramp up to; the scene should end near twice
     * this.
     */
    private static final double TURN = 0.3;
    private ShadowSensorManager sensors;

    @Before
    public void motionControlOn() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        GameVars.AR_MODE = true;
        // the filtered angles are static: start from them as a fresh process does
        ReflectionHelpers.setStaticField(Headset.class, "instance", null);
        // The names must match Headset's static float fields, or ReflectionHelpers fails the
        // setup.
        for (String angle : new String[]{"_azimut", "_polara", "oldVal"}) ReflectionHelpers.setStaticField(Headset.class, angle, 0f);
        // New zeroed arrays, so readings from the previous test do not feed into this one's
        // filter.
        ReflectionHelpers.setStaticField(Headset.class, "gravity", new float[3]);
        ReflectionHelpers.setStaticField(Headset.class, "magnetic", new float[3]);
    }

    @After
    public void motionControlOff() {
        // AR_MODE is static, so it is switched back off for tests that later run in the same
        // process.
        GameVars.AR_MODE = false;
    }

    @Test
    public void accelerometerAndMagnetometerTurnThePeriscopeWhileTheGameIsResumed() throws Exception {
        // Both sensors are added before Play.start, so they already exist when the game registers
        // its listener.
        Sensor gravity = add(Sensor.TYPE_ACCELEROMETER), magnetic = add(Sensor.TYPE_MAGNETIC_FIELD);
        GameActivity ga = Play.start(2);
        assertTrue(sensors.hasListener(Headset.getInstance(), gravity) && sensors.hasListener(Headset.getInstance(), magnetic));
        for (int frame = 0; frame < 50; frame++) {
            // turned right by a: north (horizontal 30 uT, 20 uT down) moves to the left (+y)
            double a = TURN * Math.min(frame, 30) / 30;
            send(gravity, 9.81f, 0, 0);
            // x = -20 is the downward part of the field; at a = 0.3 the horizontal part becomes y
            // ≈ 8.87, z ≈ -28.66.
            send(magnetic, -20, (float) (30 * Math.sin(a)), (float) (-30 * Math.cos(a)));
            Play.frames(ga, 1);
        }
        assertTurnedRight(ga);

        Play.controller.pause();
        assertFalse(sensors.hasListener(Headset.getInstance(), gravity) || sensors.hasListener(Headset.getInstance(), magnetic));
        Play.controller.resume();
        assertTrue(sensors.hasListener(Headset.getInstance(), gravity) && sensors.hasListener(Headset.getInstance(), magnetic));
    }

    @Test
    public void gameRotationVectorTurnsThePeriscopeInstead() throws Exception {
        Sensor gravity = add(Sensor.TYPE_ACCELEROMETER);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        add(Sensor.TYPE_GYROSCOPE);
        // With a game rotation vector available, Headset listens to it rather than to the
        // accelerometer, as the next two assertions check.
        Sensor rotation = add(Sensor.TYPE_GAME_ROTATION_VECTOR);
        GameActivity ga = Play.start(2);
        assertTrue(sensors.hasListener(Headset.getInstance(), rotation));
        assertFalse(sensors.hasListener(Headset.getInstance(), gravity));
        for (int frame = 0; frame < 50; frame++) {
            // upright (x up: -90 degrees about y), then turned right: -a about the vertical
            double a = TURN * Math.min(frame, 30) / 30, s = Math.sin(-a / 2), c = Math.cos(-a / 2), h = Math.sqrt(0.5);
            // Values are in Android's rotation-vector order x, y, z, w; at a = 0.3 they are about
            // (-0.106, -0.699, -0.106, 0.699).
            send(rotation, (float) (s * h), (float) (-c * h), (float) (s * h), (float) (c * h));
            Play.frames(ga, 1);
        }
        assertTurnedRight(ga);

        Play.controller.pause();
        assertFalse(sensors.hasListener(Headset.getInstance(), rotation));
    }

    /** About AR_AZIMUT_SENSITIVITY (1.99) times the phone's turn, less what the filter still holds. */
    private static void assertTurnedRight(GameActivity ga) {
        // The tolerance accepts azimuts from 0.45 to 0.75 radians, centred on 0.6.
        assertEquals(2 * TURN, ga.activeScene.azimut, 0.15);
        assertEquals("held upright: level with the horizon", 0f, ga.activeScene.polara, 0.01f);
    }

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }
}
