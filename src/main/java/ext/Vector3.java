package ext;

/**
 * A 3D vector. Methods change the receiver and return it, so calls can chain; cross too leaves
 * the product in the receiver.
 */
public final class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 set(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
		return this;
	}

	public Vector3 add(Vector3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}

	public Vector3 sub(Vector3 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}

	public Vector3 mult(float s) {
		x *= s;
		y *= s;
		z *= s;
		return this;
	}

	/**
	 * this = this x v.
	 */
	public Vector3 cross(Vector3 v) {
		float cx = y * v.z - z * v.y;
		float cy = z * v.x - x * v.z;
		float cz = x * v.y - y * v.x;
		x = cx;
		y = cy;
		z = cz;
		return this;
	}

	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/**
	 * A zero vector stays zero.
	 */
	public Vector3 normalize() {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len != 0.0f) {
			x /= len;
			y /= len;
			z /= len;
		}
		return this;
	}

	public float distance(Vector3 v) {
		float dx = x - v.x;
		float dy = y - v.y;
		float dz = z - v.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
