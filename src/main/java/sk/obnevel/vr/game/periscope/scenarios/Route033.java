/*
 * Open route from (15,-20) to (0,-15), with zero velocities.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route033 extends Route {

	public Route033() {
		super(15, -20);
		start.velocity = 0;
		start.next = new Target(0, -15);
		start.next.velocity = 0;
	}

}
