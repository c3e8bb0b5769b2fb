package sk.obnevel.vr.game.periscope.scene.util;

/**
 * Mutable 3D vector; the operations change this vector in place.
 */
public class Vector3D {
	public float x, y, z;

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * A zero vector is left unchanged.
	 */
	public void normalize() {
		// The length check avoids 0 / 0 giving NaN components.
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (length > 0f) {
			x /= length;
			y /= length;
			z /= length;
		}
	}

	public void scale(float s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public void add(Vector3D v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void add(float dx, float dy, float dz) {
		x += dx;
		y += dy;
		z += dz;
	}
}
