/*
 * Closed loop swinging between (-50,-10) and (50,-10) through (0,-30) both ways. The centre
 * targets carry speed/2*3, which is 0.001.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route05 extends Route {

	final float speed = 0.00066666666f;
	
	public Route05() {
		super(-50, -10);
		start.velocity = speed;
		start.next = new Target(0, -30);
		start.next.velocity = speed / 2 * 3;
		start.next.next = new Target(50, -10);
		start.next.next.velocity = speed;
		start.next.next.next = new Target(0, -30);
		start.next.next.next.velocity = speed / 2 * 3;
		start.next.next.next.next = start;
	}

}
