/*
 * Closed loop: (40,-35), (-10,-50), (-40,-35), (-10,-50), then back to start. The third target
 * uses speed.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route064 extends Route {

	final float speed = 0.00040000002f;
	
	public Route064() {
		super(40, -35);
		start.velocity = 0.00048000005f;
		start.next = new Target(-10, -50);
		start.next.velocity = 0.00072f;
		start.next.next = new Target(-40, -35);
		start.next.next.velocity = speed;
		start.next.next.next = new Target(-10, -50);
		start.next.next.next.velocity = 0.00072f;
		start.next.next.next.next = start;
	}

}
