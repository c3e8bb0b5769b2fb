/*
 * Open route from (-10,-20) to (10,-15), with zero velocities.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route032 extends Route {

	public Route032() {
		super(-10, -20);
		start.velocity = 0;
		start.next = new Target(10, -15);
		start.next.velocity = 0;
	}

}
