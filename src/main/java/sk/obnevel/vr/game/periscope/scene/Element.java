/*
 * Base for scene objects owned by a Scenario. Subclasses must supply per-frame update, per-model
 * solid rendering and a destroyed test. The static hooks are hidden, not overridden, so callers
 * must invoke them on the concrete class.
 */
package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;

import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;

public abstract class Element {
	
	protected Scenario owner;

	public abstract void update(long elapsedMS, float scene_aziY, float scene_polarZ, UniformGrid uGrid);
	public abstract void renderSolid(ModelData renderModel, float[] projectionmatrix, float[] viewmatrix);
	
	public void renderTransparent(float[] projectionmatrix, float[] viewmatrix) {}

	public static void load(Context context) {}
	public static void setOGL(Context context) {}
	public static void unsetOGL() {}

	public Element(Scenario scen) {
		owner = scen;
	}
	
	public abstract boolean isDestroyed();
	
}
