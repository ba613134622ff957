/*
 * Holds a ray as origin and direction. It rebuilds the ray from a window point by unprojecting
 * through the inverted projection-view matrix, and intersects it with a triangle, an axis-aligned
 * box or a sphere, writing the hit point into a caller's vector. Static scratch vectors, a matrix
 * and a viewport array are shared by every instance.
 */
package ext;

import adapter.AdaEGL20;

import android.opengl.GLES20;

public final class Ray {
	public final static float FLT_EPSILON = 1.19209290E-07f;
	public final static float ZERO_TOLERANCE = 1E-4f;

	private static Vector3[] vec3;
	private static Vector4[] vec4;
	private static int[] view;
	private static Matrix matrix;

	static {
		vec3 = new Vector3[5];
		vec4 = new Vector4[2];

		for (int i = 0; i < vec3.length; ++i) {
			vec3[i] = new Vector3();
		}

		for (int i = 0; i < vec4.length; ++i) {
			vec4[i] = new Vector4();
		}

		view = new int[4];
		matrix = new Matrix();
	}


	/* non-static vars */
	public Vector3 direction;
	public Vector3 origin;

	public Ray() {
		direction = new Vector3(0, 0, 1);
		origin = new Vector3();
	}

	public Ray(Vector3 origin, Vector3 direction) {
		this.direction = new Vector3(0, 0, 1);
		this.origin = new Vector3();

		this.direction.set(direction);
		this.origin.set(origin);
	}

	/**
	 * Clips against one slab plane. tptf holds the entry and exit parameters: a positive denom may
	 * raise entry, a negative one may lower exit, and once they cross the ray is rejected. A zero
	 * denom means the ray is parallel to the plane, and it is kept only if numer <= 0.
	 */
	private boolean clip(float denom, float numer, float[] tptf) {
		if (denom > 0.0f) {
			float t = numer / denom;

			if (t > tptf[1]) {
				return false;
			} else if (t > tptf[0]) {
				tptf[0] = t;
			}

			return true;
		} else if (denom < 0.0f) {
			float t = numer / denom;

			if (t < tptf[0]) {
				return false;
			} else if (t < tptf[1]) {
				tptf[1] = t;
			}

			return true;
		} else {
			return numer <= 0.0;
		}
	}

	public boolean collideWith(Vector3 vert0, Vector3 vert1, Vector3 vert2, Vector3 store) {
		Vector3 edge1 = vec3[0].set(vert1).sub(vert0);
		Vector3 edge2 = vec3[1].set(vert2).sub(vert0);
		Vector3 pv = vec3[2].set(edge1).cross(edge2);
		Vector3 t = vec3[3].set(origin).sub(vert0);
		float det = direction.dot(pv);
		float sign;
		float u;
		float v;

		// A det near zero means the ray is parallel to the triangle's plane; sign makes det
		// positive for either facing.
		if (det > FLT_EPSILON) {
			sign = 1.0f;
		} else if (det < -FLT_EPSILON) {
			sign = -1.0f;
			det = -det;
		} else {
			return false;
		}

		u = direction.dot(vec3[4].set(t).cross(edge2)) * sign;
		if (u < 0.0f) {
			return false;
		}

		v = direction.dot(edge1.cross(t)) * sign;
		if (v < 0.0f) {
			return false;
		}

		// u and v are barycentric weights scaled by det. E.g. triangle (0,0,0),(1,0,0),(0,1,0) and
		// a ray from (0.25,0.25,1) along (0,0,-1) give det 1, u 0.25, v 0.25, dist 1 and hit
		// (0.25,0.25,0).
		if (u + v > det) {
			return false;
		}

		float dist = -sign * t.dot(pv);
		if (dist >= 0.0f) {
			if (store != null) {
				store.set(direction).mult(dist / det).add(origin);
			}

			return true;
		}

		return false;
	}

	/**
	 * x, y and z are half-extents. E.g. origin (-5,0,0), direction (1,0,0) and unit extents give
	 * entry 4 and exit 6, so store is (-1,0,0) and the result is 2; an entry equal to the exit
	 * returns 1.
	 */
	public int collideWith(Vector3 center, float x, float y, float z, Vector3 store) {
		Vector3 diff = vec3[0].set(origin).sub(center);
		float[] tptf = new float[]{0.0f, Float.POSITIVE_INFINITY};

		float t0 = tptf[0];
		float t1 = tptf[1];

		if (!clip(direction.x, -diff.x - x, tptf)) {
			return 0;
		}

		if (!clip(-direction.x, diff.x - x, tptf)) {
			return 0;
		}

		if (!clip(direction.y, -diff.y - y, tptf)) {
			return 0;
		}

		if (!clip(-direction.y, diff.y - y, tptf)) {
			return 0;
		}

		if (!clip(direction.z, -diff.z - z, tptf)) {
			return 0;
		}

		if (!clip(-direction.z, diff.z - z, tptf)) {
			return 0;
		}

		// Bounds left at their start values mean every axis was parallel and passed, which is
		// reported as no hit.
		if (tptf[0] != t0 || tptf[1] != t1) {
			store.set(direction).mult(tptf[0]).add(origin);

			if (tptf[1] > tptf[0]) {
				return 2;
			} else {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Treats direction as unit length. From inside or on the sphere it stores the exit point and
	 * returns 1. Otherwise a discriminant under ZERO_TOLERANCE counts as one tangent point. E.g.
	 * origin (0,0,-5), direction (0,0,1) and radius 1 give discr 1 and hit (0,0,-1), returning 2.
	 */
	public int collideWith(Vector3 center, float radius, Vector3 store) {
		Vector3 vDiff = vec3[0].set(origin).sub(center);
		float cDiff = vDiff.dot(vDiff) - radius * radius;
		float discr;

		if (cDiff <= 0.0) {
			float a0 = direction.dot(vDiff);

			float root = (float) Math.sqrt(a0 * a0 - cDiff);
			store.set(direction).mult(-a0 + root).add(origin);

			return 1;
		}

		float a0 = direction.dot(vDiff);
		if (a0 >= 0) {
			return 0;
		}

		discr = a0 * a0 - cDiff;
		if (discr < 0.0) {
			return 0;
		} else if (discr >= ZERO_TOLERANCE) {
			float root = (float) Math.sqrt(discr);
			store.set(direction).mult(-a0 - root).add(origin);

			return 2;
		}

		store.set(direction).mult(-a0).add(origin);

		return 1;
	}

	public void fromScreen(AdaEGL20 gl2, float x, float y) {
		Matrix proj = gl2.getProjectionMatrix();
		Matrix view = gl2.getViewModelMatrix();

		// Ray.view is the shared viewport array; the local view is the model-view matrix.
		gl2.glGetIntegerv(GLES20.GL_VIEWPORT, Ray.view, 0);
		fromScreen(proj, view, Ray.view, x, y);
	}

	public void fromScreen(Matrix proj, Matrix view, int[] viewport, float x, float y) {
		proj.mult(view, matrix);
		matrix.invert();
		// E.g. viewport (0,0,800,600) and point (400,300) give device coordinates (0,0).
		y = viewport[3] - y; // flip

		vec4[0].x = (x - viewport[0]) * 2f / viewport[2] - 1f;
		vec4[0].y = (y - viewport[1]) * 2f / viewport[3] - 1f;
		// Depths -1 and 1 give the near and far points; far minus near becomes the direction.
		vec4[0].z = -1f;
		vec4[0].w = 1f;

		vec4[1].x = vec4[0].x;
		vec4[1].y = vec4[0].y;
		vec4[1].z = 1f;
		vec4[1].w = 1f;

		matrix.mult(vec4[0]);
		vec4[0].scalar();
		matrix.mult(vec4[1]);
		vec4[1].scalar();
		vec4[1].sub(vec4[0]);

		origin.set(vec4[0].x, vec4[0].y, vec4[0].z);
		direction.set(vec4[1].x, vec4[1].y, vec4[1].z);
		direction.normalize();
	}

	public void set(Ray ref) {
		direction.set(ref.direction);
		origin.set(ref.origin);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [Origin: " + origin + ", Direction: " + direction + "]";
	}
}
