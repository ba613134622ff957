package ext;

/**
 * The six clip planes of a projection, in eye space, for culling bounding spheres.
 */
public final class Frustum {
	// Each plane is (a, b, c, d) with a unit normal pointing inside: left, right, bottom, top,
	// near, far.
	private final float[] planes = new float[24];

	public Frustum() {
	}

	/**
	 * Builds the planes from a projection matrix: row 3 plus or minus rows 0, 1 and 2.
	 */
	public void fromMatrix(Matrix m) {
		setPlane(0, m.m30 + m.m00, m.m31 + m.m01, m.m32 + m.m02, m.m33 + m.m03);
		setPlane(1, m.m30 - m.m00, m.m31 - m.m01, m.m32 - m.m02, m.m33 - m.m03);
		setPlane(2, m.m30 + m.m10, m.m31 + m.m11, m.m32 + m.m12, m.m33 + m.m13);
		setPlane(3, m.m30 - m.m10, m.m31 - m.m11, m.m32 - m.m12, m.m33 - m.m13);
		setPlane(4, m.m30 + m.m20, m.m31 + m.m21, m.m32 + m.m22, m.m33 + m.m23);
		setPlane(5, m.m30 - m.m20, m.m31 - m.m21, m.m32 - m.m22, m.m33 - m.m23);
	}

	private void setPlane(int i, float a, float b, float c, float d) {
		float len = (float) Math.sqrt(a * a + b * b + c * c);
		if (len == 0.0f) {
			len = 1.0f;
		}
		planes[i * 4] = a / len;
		planes[i * 4 + 1] = b / len;
		planes[i * 4 + 2] = c / len;
		planes[i * 4 + 3] = d / len;
	}

	/**
	 * True unless the sphere (center in eye space) lies wholly outside one plane.
	 */
	public boolean check(Vector3 center, float radius) {
		for (int i = 0; i < 24; i += 4) {
			float dist = planes[i] * center.x + planes[i + 1] * center.y + planes[i + 2] * center.z
					+ planes[i + 3];
			if (dist < -radius) {
				return false;
			}
		}
		return true;
	}
}
