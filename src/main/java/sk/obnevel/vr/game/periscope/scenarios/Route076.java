/*
 * Open route from (-6,-45) to (0,-10), with zero velocities.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route076 extends Route {

	public Route076() {
		super(-6, -45);
		start.velocity = 0;
		start.next = new Target(0, -10);
		start.next.velocity = 0;
	}

}
