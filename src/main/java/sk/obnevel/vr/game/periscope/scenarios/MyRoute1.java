/*
 * Closed three-target loop: (5,-10), (30,-60), (0,-30), then back to start.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class MyRoute1 extends Route {

	public MyRoute1() {
		super(5, -10);
		start.velocity = 0.001f;
		start.next = new Target(30, -60);
		start.next.velocity = 0.001f;
		start.next.next = new Target(0, -30);
		start.next.next.velocity = 0.002f;
		start.next.next.next = start;
	}

}
