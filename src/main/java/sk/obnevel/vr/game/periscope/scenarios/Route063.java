/*
 * Closed loop: (-49,-30), (5,-45), (49,-30), (5,-45), then back to start. Each velocity is a
 * literal value.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route063 extends Route {

	final float speed = 0.00053333334f;
	
	public Route063() {
		super(-49, -30);
		start.velocity = 0.00032000002f;
		start.next = new Target(5, -45);
		start.next.velocity = 0.00096f;
		start.next.next = new Target(49, -30);
		start.next.next.velocity = 0.00037333334f;
		start.next.next.next = new Target(5, -45);
		start.next.next.next.velocity = 0.0010133333f;
		start.next.next.next.next = start;
	}

}
