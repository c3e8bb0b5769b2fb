/*
 * Hosts the OpenGL ES 2.0 surface and its renderer. Touches go to the on-screen controls, or to
 * finishScene once the game-finished screen is up. finishScene decides what follows a scene: it
 * finishes the activity when there is no scene, no scenario, or the scenario did not succeed.
 * Otherwise it loads the next scenario into the renderer, or returns to Intro after the last
 * scenario.
 */
package sk.obnevel.vr.game.periscope.renderer;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.Intro;
import sk.obnevel.vr.game.periscope.overlays.GameScreenOverlay;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;

public class GameView extends GLSurfaceView {

	private final OpenGLRenderer _renderer;
	private GameActivity gameActivity;

	public GameView(Activity activity) {

		super(activity.getApplicationContext());
		gameActivity = (GameActivity) activity;

		// Request an OpenGL ES 2.0 compatible context.
		setEGLContextClientVersion(2);
		// 8 bits each for red, green and blue, no alpha, a 16-bit depth buffer and no stencil.
		setEGLConfigChooser(8, 8, 8, 0, 16, 0);

		_renderer = new OpenGLRenderer();
		_renderer.setGameActivity(activity);

		setRenderer(_renderer);
	}

	public OpenGLRenderer getRenderer() {
		return _renderer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// Returning false in VR mode leaves touches unconsumed.
		if (GameVars.VR_MODE) {
			return false;
		}

		if (gameActivity.isGameFinishedScr) {
			// Either the first finger or an additional finger going down on the finished screen
			// ends the scene.
			if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
					|| e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				try {
					// end game or next scenario
					finishScene(gameActivity);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		// process joy
		else {
			UserInterface.getInstance().processTouch(e);
		}

		return true;
	}

	public static void finishScene(Activity gameActivity)
			throws InterruptedException {

		if (gameActivity == null || !(gameActivity instanceof GameActivity)) {
			return;
		}

		final GameActivity ga = (GameActivity) gameActivity;

		if (ga.activeScene == null) {
			if (gameActivity != null) {
				ga.finish();
			}
			return;
		}
		if (ga.activeScene.getScenario() == null) {
			if (gameActivity != null) {
				ga.finish();
			}
			return;
		}

		// SCENARIO_SUCCEEDED moves on to the next scenario
		if (ga.activeScene.getScenario().scenarioState != Scenario.SCENARIO_SUCCEEDED) {
			// After the activity is told to finish, the semaphore is released on a separate
			// thread.
			gameActivity.finish();
			new Thread() {
				private GameActivity ga = null;

				public Thread init(GameActivity ga) {
					this.ga = ga;
					return this;
				}

				@Override
				public void run() {
					try {
						ga.semaphore.release();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ga = null;
				}
			}.init(ga).start();
		} else {
			int scenarioNumber = ga.scenario_number + 1;
			// Scenario numbers run up to GameVars.MAX_SCENARIO_NUMBER, and going past it returns
			// the player to the Intro activity.
			if (scenarioNumber <= GameVars.MAX_SCENARIO_NUMBER) {
				OpenGLRenderer renderer = ga.getGameView().getRenderer();
				if (renderer != null) {
					// The renderer loads the next scenario, then the completion banner is hidden
					// and the scene unpaused.
					renderer.changeScenario(scenarioNumber);
				}
				ga.gameScreenTextOverlay.hideView(GameScreenOverlay.MISSION_COMPLETED);
				ga.activeScene.unpause();
			} else {
				Intent i = new Intent(gameActivity.getApplicationContext(),
						Intro.class);
				gameActivity.startActivity(i);
				gameActivity.finish();
			}

		}
	}

}
