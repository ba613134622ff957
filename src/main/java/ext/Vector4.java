package ext;

/**
 * A homogeneous 4D vector. Methods change the receiver and return it.
 */
public final class Vector4 {
	public float x;
	public float y;
	public float z;
	public float w;

	public Vector4() {
	}

	public Vector4 set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	/**
	 * Perspective divide: x, y and z are divided by w, which becomes 1.
	 */
	public Vector4 scalar() {
		x /= w;
		y /= w;
		z /= w;
		w = 1.0f;
		return this;
	}

	public Vector4 sub(Vector4 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		w -= v.w;
		return this;
	}
}
