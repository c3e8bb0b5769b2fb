/*
 * Open route from (-14,-37) to (0,-10), with zero velocities.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route075 extends Route {

	public Route075() {
		super(-14, -37);
		start.velocity = 0;
		start.next = new Target(0, -10);
		start.next.velocity = 0;
	}

}
