package sk.obnevel.vr.game.periscope.scenarios;

/**
 * A route is a linked list of targets starting at start. It may end with null or loop back.
 */
public class Route {
	public Target start;

	/**
	 * position holds {x, z}. next is null until it is linked.
	 */
	public static class Target {
		public Target(float x, float z) {
			position = new float[2];
			next = null;
			position[0] = x;
			position[1] = z;
		}
		public float[] position;
		public float velocity;
		public Target next;
	}

	public Route(float x, float z) {
		start = new Target(x, z);
	}
}
