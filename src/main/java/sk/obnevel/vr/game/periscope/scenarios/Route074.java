/*
 * Open route from (-20,-25) to (0,-10), with zero velocities.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route074 extends Route {

	public Route074() {
		super(-20, -25);
		start.velocity = 0;
		start.next = new Target(0, -10);
		start.next.velocity = 0;
	}

}
