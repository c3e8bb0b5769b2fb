/*
 * Open route from (0,-15) to (-10,-5), with zero velocities.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route031 extends Route {

	public Route031() {
		super(0, -15);
		start.velocity = 0;
		start.next = new Target(-10, -5);
		start.next.velocity = 0;
	}

}
