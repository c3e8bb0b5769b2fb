package sk.obnevel.vr.game.periscope.scenarios;

/**
 * A route is a linked list of targets starting at start. It may end with null or loop back.
 */
public class Route {
	public Target start;

	/**
	 * position holds {fi, th}. next is null until it is linked.
	 */
	public static class Target {
		public Target(float fi, float th) {
			position = new float[2];
			next = null;
			position[0] = fi;
			position[1] = th;
		}
		public float[] position;
		public float velocity;
		public Target next;
	}

	public Route(float fi, float th) {
		start = new Target(fi, th);
	}
}
