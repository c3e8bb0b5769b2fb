/*
 * Open route from (0,-19) to (10,-19), with zero velocities.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route01 extends Route {

	public Route01() {
		super(0, -19);
		start.velocity = 0f;
		start.next = new Target(10, -19);
		start.next.velocity = 0f;
	}

}
