/*
 * Closed eight-target route sweeping right, then left: (-30,-10), (0,-15), (25,-20), (35,-15),
 * (30,-10), (0,-15), (-25,-20), (-35,-15). Velocities mix speed, speed/2 and 0.00083333335.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route02 extends Route {

	final float speed = 0.001f;
	
	public Route02() {
		super(-30, -10);
		start.velocity = 0.00083333335f;
		start.next = new Target(0, -15);
		start.next.velocity = speed;
		start.next.next = new Target(25, -20);
		start.next.next.velocity = 0.00083333335f;
		start.next.next.next = new Target(35, -15);
		start.next.next.next.velocity = speed / 2;
		start.next.next.next.next = new Target(30, -10);
		start.next.next.next.next.velocity = 0.00083333335f;
		start.next.next.next.next.next = new Target(0, -15);
		start.next.next.next.next.next.velocity = speed;
		start.next.next.next.next.next.next = new Target(-25, -20);
		start.next.next.next.next.next.next.velocity = 0.00083333335f;
		start.next.next.next.next.next.next.next = new Target(-35, -15);
		start.next.next.next.next.next.next.next.velocity = speed / 2;
		// Linking the last target back to start makes the chain circular, so following next from
		// start always returns to it.
		start.next.next.next.next.next.next.next.next = start;
	}

}
