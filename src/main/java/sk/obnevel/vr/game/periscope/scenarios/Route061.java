/*
 * Closed loop between (-54,-25) and (54,-25) through (0,-40) both ways. The side targets use speed
 * and the centre targets 0.00048.
 */
package sk.obnevel.vr.game.periscope.scenarios;

public class Route061 extends Route {

	final float speed = 0.00026666667f;
	
	public Route061() {
		super(-54, -25);
		start.velocity = speed;
		start.next = new Target(0, -40);
		start.next.velocity = 0.00048f;
		start.next.next = new Target(54, -25);
		start.next.next.velocity = speed;
		start.next.next.next = new Target(0, -40);
		start.next.next.next.velocity = 0.00048f;
		start.next.next.next.next = start;
	}

}
