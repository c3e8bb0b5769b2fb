/*
 * Closed loop: (40,-10), (10,-25), (-40,-10), (-10,-25), then back to start. Each velocity is a
 * literal value.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route062 extends Route {

	final float speed = 0.00053333334f;
	
	public Route062() {
		super(40, -10);
		start.velocity = 0.00032000002f;
		start.next = new Target(10, -25);
		start.next.velocity = 0.00085333333f;
		start.next.next = new Target(-40, -10);
		start.next.next.velocity = 0.00032000002f;
		start.next.next.next = new Target(-10, -25);
		start.next.next.next.velocity = 0.00096f;
		start.next.next.next.next = start;
	}

}
