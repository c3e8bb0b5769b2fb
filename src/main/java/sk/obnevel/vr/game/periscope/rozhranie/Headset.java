/*
 * Turns Android orientation sensor readings into the scene's view angles. getInstance returns one
 * lazily created object; initSensor picks the sensors and must run before registerSensor, which
 * subscribes either to the game rotation vector or to the accelerometer and magnetometer pair.
 * onSensorChanged filters each reading into the static angles _azimut and _polara. processHeadMove
 * is called with the elapsed time. It turns the change since its previous call into scene
 * movement, vibrates near the edges, drifts the azimuth back toward centre and writes the results
 * to Scene.
 */
package sk.obnevel.vr.game.periscope.rozhranie;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.WindowManager;

import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.scene.Scene;

public class Headset implements SensorEventListener {
    /**
     * PIPol is a quarter turn and is added to the roll taken from the rotation vector.
     */
    public static final float PI = (float)Math.PI, PIPol = PI/2f;
    /**
     * Latest sensor angles in radians, written by onSensorChanged and read by processHeadMove.
     */
    private static float _azimut, _polara;
    private SensorManager manager;
    private Sensor accelerometer, geomagnetic, rotation;
    /**
     * Sensor azimuth at the previous processHeadMove; each frame's movement is measured against
     * it.
     */
    private float azimutOld;
    private float deltaAzimut, deltaPolar, polarOld;
    private Vibrator vibrator;
    private static Headset instance;
    private final static float RAD_TO_DEG = 57.295776f;
    private static final float max_delta = 0.0002375f;
    private static final float TIME_RATE = 8.125e-05f;
    /**
     * Equals 0.0028125; multiplied by delta_time it gives the reference step that lowPass_exp
     * compares against.
     */
    private static final float max_delta2 = 45f/4f/4000f;
    private static final float alpha_motion = 0.11f;
    /**
     * Scratch matrices reused on every magnetometer or rotation vector event.
     */
    private final float[] Rot = new float[9];
    private final float[] inclinationMatrix = new float[9];
    private final float[] outR = new float[9];
    /**
     * Receives azimuth, pitch and roll from getOrientation; the local array in onSensorChanged
     * shadows it.
     */
    private final float[] values = new float[3];
    
    // rotation == 0 ... surface.ROTATION_0
    final static int[][] ACCELEROMETER_AXIS_SWAP = {
        {1, -1, 0, 1}, // ROTATION_0
        {-1, -1, 1, 0}, // ROTATION_90
        {-1, 1, 0, 1}, // ROTATION_180
        {1, 1, 1, 0} // ROTATION_270
    };

    /**
     * Filtered vectors kept across events, so each magnetometer event is combined with the latest
     * filtered gravity.
     */
    static private float[] gravity = new float[3];
    static private float[] magnetic = new float[3];
    /**
     * Last output of lowPass_exp, carried from frame to frame.
     */
    static private float oldVal = 0f;
 
    /**
     * Weights on the previous value: alpha1 smooths the angles and alpha2 smooths the raw vectors.
     */
    final float alpha1 = 0.64f;
    final float alpha2 = 0.48f;
    /**
     * A Display.getRotation value from 0 to 3 that selects the axis swap row; registerSensor must
     * set it before events arrive.
     */
    public static int screenRotation;
    
    /**
     * Starting from the current azimuth makes the first frame's delta zero. polarOld starts at 0,
     * so the first delta is the full _polara.
     */
    protected Headset(){azimutOld = _azimut;}

    public static Headset getInstance() {
        if (instance == null) {
            instance = new Headset();
        }
        return instance;
    }

    /**
     * Leaves rotation null when there is no gyroscope. If there is one, it puts the game rotation
     * vector into rotation instead, which may also be null.
     */
    public void initSensor(Activity a, Context c) {
        vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
        manager = (SensorManager)a.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        geomagnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotation = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (rotation == null) return;
        rotation = manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    }
    
    public void registerSensor(Activity a) {
        if (GameVars.AR_MODE || GameVars.VR_MODE) {
            final WindowManager mWindowManager = (WindowManager)a.getSystemService(Context.WINDOW_SERVICE);
            screenRotation = mWindowManager.getDefaultDisplay().getRotation();
            // A successful rotation vector registration returns early. A failed one falls through
            // to the accelerometer and magnetometer pair.
            if (rotation != null && manager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME)) {
                 return;
            }
            if (accelerometer != null) {
                manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            }
            if (geomagnetic != null) {
                manager.registerListener(this, geomagnetic, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Does nothing if initSensor never ran.
     */
    public void unregisterSensor() {
        if (manager != null) {
            if (accelerometer != null) {
                manager.unregisterListener(this, accelerometer);
            }
            if (geomagnetic != null) {
                manager.unregisterListener(this, geomagnetic);
            }
            if (rotation != null) {
                manager.unregisterListener(this, rotation);
            }
        }
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A row holds the x sign, the y sign, the x source index and the y source index. For
        // ROTATION_90, x becomes -values[1] and y becomes -values[0].
        final int[] as = ACCELEROMETER_AXIS_SWAP[screenRotation];
        final float[] values = new float[3];
        values[0] = (float)as[0] * event.values[as[2]];
        values[1] = (float)as[1] * event.values[as[3]];
        values[2] = event.values[2];
        switch (event.sensor.getType()) {
	        case Sensor.TYPE_ACCELEROMETER:
	        	// Each step keeps 48% of the old value. For example, an old 0 and a new 10 give
	        	// 5.2.
	        	gravity[0] = alpha2 * gravity[0] + (1f - alpha2) * values[0];
	            gravity[1] = alpha2 * gravity[1] + (1f - alpha2) * values[1];
	            gravity[2] = alpha2 * gravity[2] + (1f - alpha2) * values[2];
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
	        	magnetic[0] = alpha2 * magnetic[0] + (1f - alpha2) * values[0];
	            magnetic[1] = alpha2 * magnetic[1] + (1f - alpha2) * values[1];
	            magnetic[2] = alpha2 * magnetic[2] + (1f - alpha2) * values[2];
		        // The orientation is recomputed on every magnetometer event using whatever gravity
		        // is current.
		        SensorManager.getRotationMatrix(Rot, inclinationMatrix, gravity, magnetic);
		        SensorManager.remapCoordinateSystem(Rot, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
		        SensorManager.getOrientation(outR, this.values);
        		// Near ±π the sign flips, so averaging 3.13 with -3.13 would give about 0. There
        		// the azimuth is set directly and the polar angle is left unchanged.
        		if (Math.abs(this.values[0]) < 3.11f){
		    		_azimut = alpha1 * _azimut + (1f - alpha1) * -this.values[0];
		    		_polara = alpha1 * _polara + (1f - alpha1) * this.values[1];
	        	} else _azimut = -this.values[0];
				break;
			case Sensor.TYPE_GAME_ROTATION_VECTOR:
			  	// Reads the raw event values, not the axis-swapped ones.
			  	SensorManager.getRotationMatrixFromVector(outR, event.values);
			    SensorManager.getOrientation(outR, this.values);
			    _azimut = this.values[0];
			    _polara = this.values[2] + PIPol;
			    break;
        }
    }

    /**
     * VR mode scales the raw delta. AR mode first smooths it with lowPass_exp.
     */
    private float getDeltaAzimut(long delta_time){
    	return GameVars.VR_MODE ? deltaAzimut * GameVars.VR_AZIMUT_SENSITIVITY
    							: lowPass_exp(deltaAzimut, delta_time) * GameVars.AR_AZIMUT_SENSITIVITY;
    }

    public void processHeadMove(long delta_time) {
    	float newAzimut = Scene.getInstance().azimut;
    	float newPolar = Scene.getInstance().polara;
        // Differences from the previous call, so only movement since the last frame is applied.
        deltaPolar = _polara - polarOld;
        deltaAzimut = _azimut - azimutOld;
        // Corrects for the ±π wrap. An old 3.1 and a new -3.1 give -6.2, which becomes about
        // 0.083.
        if (Math.abs(deltaAzimut) > PI) {
   			if (deltaAzimut < 0f) deltaAzimut += PI*2;
   			else if (deltaAzimut > 0f) deltaAzimut -= PI*2;
   		}
   		newAzimut += getDeltaAzimut(delta_time);
   		if (newAzimut < -1.5f){
   			// Vibrates for 14 ms past -1.5 when moving further out faster than 0.00042 per time
   			// unit. For example, -0.01 over 16 gives -0.000625.
   			if (vibrator != null && GameVars.vibrate && !GameVars.VR_MODE && (deltaAzimut / delta_time) < -0.00042f)
   				vibrator.vibrate(14);
   		}
   		else if (newAzimut > 1.5f){
   			if (vibrator != null && GameVars.vibrate && !GameVars.VR_MODE && (deltaAzimut / delta_time) > 0.00042f)
   				vibrator.vibrate(14);
   		}
        // drift the azimuth slowly back towards the center while the head is still
        if (Math.abs(deltaAzimut) < 0.001)
        	if (newAzimut < -0.009) newAzimut += delta_time * 0.00003f;
           	else if (newAzimut > 0.009) newAzimut -= delta_time * 0.00003f;
        azimutOld = _azimut;
        polarOld = _polara;
        // VR mode uses the absolute sensor angle clamped to [-0.5, 0.4]. AR mode adds the scaled
        // change to the scene's angle without clamping.
        if (GameVars.VR_MODE)
        	if (_polara < -0.5f) newPolar = -0.5f;
        	else if (_polara > 0.4f) newPolar = 0.4f;
        	else newPolar = _polara;
        else newPolar += deltaPolar * GameVars.AR_POLARA_SENSITIVITY;
        Scene.getInstance().setAzimut(newAzimut);
        Scene.getInstance().setPolar(newPolar);
    }

    /**
     * π/2 gives 90.
     */
    public static float radToDeg(float rad){
        return rad * RAD_TO_DEG;
    }
    
    @SuppressWarnings("unused")
	private static float lowPass(float input, long delta_time) {
		float rate = input / delta_time;
		if (rate < max_delta && rate > -max_delta)
			return oldVal = oldVal * (1f - alpha_motion) + input * alpha_motion;
		else {
			if (rate >= max_delta) oldVal = delta_time * TIME_RATE;
			else oldVal = delta_time * -TIME_RATE;
			return input;
		}
	}
	
	/**
	 * Rate compares the previous output with the reference step. Above 0.9 the input passes
	 * through and the memory becomes in/1.4. Otherwise the weight is 1-(1-rate)^2, but not below
	 * 0.05. For delta_time 16 and oldVal 0.0225, the rate is 0.5 and the weight 0.75.
	 */
	private static float lowPass_exp(float in, long delta_time) {
		final float rate = Math.abs(oldVal) / (delta_time * max_delta2);
		if (rate > 0.9f) { oldVal = in / 1.4f; return in;}
		float alpha_in =  1f - rate;
		alpha_in *= alpha_in;
		alpha_in = 1f - alpha_in;
		if (alpha_in < 0.05f) alpha_in = 0.05f;
		return oldVal = oldVal * (1f - alpha_in) + in * alpha_in;
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
