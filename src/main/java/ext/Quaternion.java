package ext;

/**
 * A rotation quaternion in (x, y, z, w) order; a new one is the identity (0, 0, 0, 1). Methods
 * change the receiver and return it.
 */
public final class Quaternion {
	public float x;
	public float y;
	public float z;
	public float w = 1.0f;

	public Quaternion() {
	}

	public Quaternion set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public Quaternion set(Quaternion q) {
		return set(q.x, q.y, q.z, q.w);
	}

	/**
	 * Normalized linear blend: t 0 keeps this, t 1 gives q. q is taken on the same hemisphere
	 * as this, so the blend follows the shorter arc.
	 */
	public Quaternion nlerp(Quaternion q, float t) {
		float dot = x * q.x + y * q.y + z * q.z + w * q.w;
		float s = 1.0f - t;
		float u = dot < 0.0f ? -t : t;
		x = s * x + u * q.x;
		y = s * y + u * q.y;
		z = s * z + u * q.z;
		w = s * w + u * q.w;
		float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		if (len != 0.0f) {
			x /= len;
			y /= len;
			z /= len;
			w /= len;
		}
		return this;
	}

	/**
	 * angle is in radians; the axis must be unit length.
	 */
	public Quaternion fromAngleNormalAxis(float angle, float ax, float ay, float az) {
		float half = angle * 0.5f;
		float s = (float) Math.sin(half);
		return set(ax * s, ay * s, az * s, (float) Math.cos(half));
	}

	/**
	 * Writes the rotation into the upper 3x3 block of store; the rest of store is kept.
	 */
	public void toRotationMatrix(Matrix store) {
		float n = x * x + y * y + z * z + w * w;
		float s = n > 0.0f ? 2.0f / n : 0.0f;
		float xs = x * s, ys = y * s, zs = z * s;
		float xx = x * xs, xy = x * ys, xz = x * zs, xw = w * xs;
		float yy = y * ys, yz = y * zs, yw = w * ys;
		float zz = z * zs, zw = w * zs;

		store.m00 = 1.0f - (yy + zz);
		store.m01 = xy - zw;
		store.m02 = xz + yw;
		store.m10 = xy + zw;
		store.m11 = 1.0f - (xx + zz);
		store.m12 = yz - xw;
		store.m20 = xz - yw;
		store.m21 = yz + xw;
		store.m22 = 1.0f - (xx + yy);
	}
}
