/*
 * Closed three-target loop: (15,-10), (-10,-60), (20,-30), then back to start.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class MyRoute2 extends Route {

	public MyRoute2() {
		super(15, -10);
		start.velocity = 0.001f;
		start.next = new Target(-10, -60);
		start.next.velocity = 0.001f;
		start.next.next = new Target(20, -30);
		start.next.next.velocity = 0.002f;
		start.next.next.next = start;
	}

}
