/*
 * Counts Post calls and logs that count as FPS about once per second, then starts a new window.
 */
package sk.obnevel.vr.game.periscope;

import android.util.Log;

public final class FPScounter {
	private static long startTime = System.nanoTime();
	private static short frames = 0;
	
	public static final void Post() {
		frames++;
		if (System.nanoTime() - startTime >= 1000000000) {
			Log.i("fps", "FPS: " + frames);
			frames = 0;
			startTime = System.nanoTime();
		}
	}
	
}
