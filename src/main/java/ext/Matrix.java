package ext;

/**
 * A 4x4 float matrix. mRC is row R, column C; points are column vectors (p' = M p), so the
 * translation is m03, m13, m23 and the basis vectors are the columns. A new matrix is the
 * identity. Methods change the receiver and return it, so calls can chain.
 */
public final class Matrix {
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;

	public Matrix() {
		loadIdentity();
	}

	public Matrix loadIdentity() {
		m00 = m11 = m22 = m33 = 1.0f;
		m01 = m02 = m03 = 0.0f;
		m10 = m12 = m13 = 0.0f;
		m20 = m21 = m23 = 0.0f;
		m30 = m31 = m32 = 0.0f;
		return this;
	}

	public Matrix fromMatrix(Matrix m) {
		m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
		m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
		m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
		m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
		return this;
	}

	/**
	 * Loads 16 floats from src at offset; columnMajor means src holds the columns one after
	 * another (the layout glUniformMatrix4fv takes without transposing).
	 */
	public Matrix fromArray(float[] src, int offset, boolean columnMajor) {
		float[] t = new float[16];
		for (int i = 0; i < 16; i++) {
			t[i] = columnMajor ? src[offset + (i % 4) * 4 + i / 4] : src[offset + i];
		}
		m00 = t[0]; m01 = t[1]; m02 = t[2]; m03 = t[3];
		m10 = t[4]; m11 = t[5]; m12 = t[6]; m13 = t[7];
		m20 = t[8]; m21 = t[9]; m22 = t[10]; m23 = t[11];
		m30 = t[12]; m31 = t[13]; m32 = t[14]; m33 = t[15];
		return this;
	}

	/**
	 * Writes 16 floats to dst at offset, in the layout fromArray reads.
	 */
	public void toFloatArray(float[] dst, int offset, boolean columnMajor) {
		float[] t = {
				m00, m01, m02, m03,
				m10, m11, m12, m13,
				m20, m21, m22, m23,
				m30, m31, m32, m33 };
		for (int i = 0; i < 16; i++) {
			dst[offset + (columnMajor ? (i % 4) * 4 + i / 4 : i)] = t[i];
		}
	}

	/**
	 * this = this * m, so m is applied to points first.
	 */
	public Matrix mult(Matrix m) {
		return mult(m, this);
	}

	/**
	 * store = this * m. store may be this or m.
	 */
	public Matrix mult(Matrix m, Matrix store) {
		float r00 = m00 * m.m00 + m01 * m.m10 + m02 * m.m20 + m03 * m.m30;
		float r01 = m00 * m.m01 + m01 * m.m11 + m02 * m.m21 + m03 * m.m31;
		float r02 = m00 * m.m02 + m01 * m.m12 + m02 * m.m22 + m03 * m.m32;
		float r03 = m00 * m.m03 + m01 * m.m13 + m02 * m.m23 + m03 * m.m33;
		float r10 = m10 * m.m00 + m11 * m.m10 + m12 * m.m20 + m13 * m.m30;
		float r11 = m10 * m.m01 + m11 * m.m11 + m12 * m.m21 + m13 * m.m31;
		float r12 = m10 * m.m02 + m11 * m.m12 + m12 * m.m22 + m13 * m.m32;
		float r13 = m10 * m.m03 + m11 * m.m13 + m12 * m.m23 + m13 * m.m33;
		float r20 = m20 * m.m00 + m21 * m.m10 + m22 * m.m20 + m23 * m.m30;
		float r21 = m20 * m.m01 + m21 * m.m11 + m22 * m.m21 + m23 * m.m31;
		float r22 = m20 * m.m02 + m21 * m.m12 + m22 * m.m22 + m23 * m.m32;
		float r23 = m20 * m.m03 + m21 * m.m13 + m22 * m.m23 + m23 * m.m33;
		float r30 = m30 * m.m00 + m31 * m.m10 + m32 * m.m20 + m33 * m.m30;
		float r31 = m30 * m.m01 + m31 * m.m11 + m32 * m.m21 + m33 * m.m31;
		float r32 = m30 * m.m02 + m31 * m.m12 + m32 * m.m22 + m33 * m.m32;
		float r33 = m30 * m.m03 + m31 * m.m13 + m32 * m.m23 + m33 * m.m33;
		store.m00 = r00; store.m01 = r01; store.m02 = r02; store.m03 = r03;
		store.m10 = r10; store.m11 = r11; store.m12 = r12; store.m13 = r13;
		store.m20 = r20; store.m21 = r21; store.m22 = r22; store.m23 = r23;
		store.m30 = r30; store.m31 = r31; store.m32 = r32; store.m33 = r33;
		return store;
	}

	/**
	 * Turns the direction v by the upper 3x3 block (no translation), in place; returns v.
	 */
	public Vector3 mult(Vector3 v) {
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z,
				m10 * v.x + m11 * v.y + m12 * v.z,
				m20 * v.x + m21 * v.y + m22 * v.z);
	}

	/**
	 * v = M v with all four rows, in place; returns v.
	 */
	public Vector4 mult(Vector4 v) {
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03 * v.w,
				m10 * v.x + m11 * v.y + m12 * v.z + m13 * v.w,
				m20 * v.x + m21 * v.y + m22 * v.z + m23 * v.w,
				m30 * v.x + m31 * v.y + m32 * v.z + m33 * v.w);
	}

	/**
	 * Moves the point v by rows 0-2 (affine: no divide by w), in place; returns v.
	 */
	public Vector3 transform(Vector3 v) {
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03,
				m10 * v.x + m11 * v.y + m12 * v.z + m13,
				m20 * v.x + m21 * v.y + m22 * v.z + m23);
	}

	/**
	 * General 4x4 inverse in place. A singular matrix is left unchanged.
	 */
	public Matrix invert() {
		float a0 = m00 * m11 - m01 * m10;
		float a1 = m00 * m12 - m02 * m10;
		float a2 = m00 * m13 - m03 * m10;
		float a3 = m01 * m12 - m02 * m11;
		float a4 = m01 * m13 - m03 * m11;
		float a5 = m02 * m13 - m03 * m12;
		float b0 = m20 * m31 - m21 * m30;
		float b1 = m20 * m32 - m22 * m30;
		float b2 = m20 * m33 - m23 * m30;
		float b3 = m21 * m32 - m22 * m31;
		float b4 = m21 * m33 - m23 * m31;
		float b5 = m22 * m33 - m23 * m32;
		float det = a0 * b5 - a1 * b4 + a2 * b3 + a3 * b2 - a4 * b1 + a5 * b0;
		if (det == 0.0f) {
			return this;
		}
		float inv = 1.0f / det;

		float r00 = (m11 * b5 - m12 * b4 + m13 * b3) * inv;
		float r10 = (-m10 * b5 + m12 * b2 - m13 * b1) * inv;
		float r20 = (m10 * b4 - m11 * b2 + m13 * b0) * inv;
		float r30 = (-m10 * b3 + m11 * b1 - m12 * b0) * inv;
		float r01 = (-m01 * b5 + m02 * b4 - m03 * b3) * inv;
		float r11 = (m00 * b5 - m02 * b2 + m03 * b1) * inv;
		float r21 = (-m00 * b4 + m01 * b2 - m03 * b0) * inv;
		float r31 = (m00 * b3 - m01 * b1 + m02 * b0) * inv;
		float r02 = (m31 * a5 - m32 * a4 + m33 * a3) * inv;
		float r12 = (-m30 * a5 + m32 * a2 - m33 * a1) * inv;
		float r22 = (m30 * a4 - m31 * a2 + m33 * a0) * inv;
		float r32 = (-m30 * a3 + m31 * a1 - m32 * a0) * inv;
		float r03 = (-m21 * a5 + m22 * a4 - m23 * a3) * inv;
		float r13 = (m20 * a5 - m22 * a2 + m23 * a1) * inv;
		float r23 = (-m20 * a4 + m21 * a2 - m23 * a0) * inv;
		float r33 = (m20 * a3 - m21 * a1 + m22 * a0) * inv;

		m00 = r00; m01 = r01; m02 = r02; m03 = r03;
		m10 = r10; m11 = r11; m12 = r12; m13 = r13;
		m20 = r20; m21 = r21; m22 = r22; m23 = r23;
		m30 = r30; m31 = r31; m32 = r32; m33 = r33;
		return this;
	}

	public void setTranslation(float x, float y, float z) {
		m03 = x;
		m13 = y;
		m23 = z;
	}

	/**
	 * Writes the upper 3x3 block; the translation is kept.
	 */
	public void setRotation(Quaternion q) {
		q.toRotationMatrix(this);
	}

	/**
	 * Writes the upper 3x3 block from Euler angles in degrees, R = Rx(x) Ry(y) Rz(z); the
	 * translation is kept. getRotation reads the same angles back.
	 */
	public void setRotation(float x, float y, float z) {
		double ax = Math.toRadians(x), ay = Math.toRadians(y), az = Math.toRadians(z);
		float sx = (float) Math.sin(ax), cx = (float) Math.cos(ax);
		float sy = (float) Math.sin(ay), cy = (float) Math.cos(ay);
		float sz = (float) Math.sin(az), cz = (float) Math.cos(az);

		m00 = cy * cz;
		m01 = -cy * sz;
		m02 = sy;
		m10 = cx * sz + sx * sy * cz;
		m11 = cx * cz - sx * sy * sz;
		m12 = -sx * cy;
		m20 = sx * sz - cx * sy * cz;
		m21 = sx * cz + cx * sy * sz;
		m22 = cx * cy;
	}

	/**
	 * Multiplies row 0, 1 and 2 of the upper 3x3 block by x, y and z (a scale applied after
	 * this matrix); the translation is left to the caller.
	 */
	public Matrix scale(float x, float y, float z) {
		m00 *= x; m01 *= x; m02 *= x;
		m10 *= y; m11 *= y; m12 *= y;
		m20 *= z; m21 *= z; m22 *= z;
		return this;
	}

	public Vector3 getScale() {
		return getScale(new Vector3());
	}

	/**
	 * store = the lengths of the three basis columns.
	 */
	public Vector3 getScale(Vector3 store) {
		return store.set((float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20),
				(float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21),
				(float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22));
	}

	public Vector3 getTranslation(Vector3 store) {
		return store.set(m03, m13, m23);
	}

	/**
	 * store = the Euler angles in degrees that setRotation(float, float, float) takes, read from
	 * the 3x3 block with the column scales divided out.
	 */
	public Vector3 getRotation(Vector3 store) {
		getScale(store);
		float sx = store.x == 0.0f ? 1.0f : store.x;
		float sy = store.y == 0.0f ? 1.0f : store.y;
		float sz = store.z == 0.0f ? 1.0f : store.z;
		float r00 = m00 / sx, r01 = m01 / sy, r02 = m02 / sz;
		float r11 = m11 / sy, r12 = m12 / sz;
		float r21 = m21 / sy, r22 = m22 / sz;
		double ax, ay, az;

		ay = Math.asin(Math.max(-1.0f, Math.min(1.0f, r02)));
		if (Math.abs(r02) < 0.9999f) {
			ax = Math.atan2(-r12, r22);
			az = Math.atan2(-r01, r00);
		} else {
			// Gimbal lock: only x + z (or x - z) is known, so z is taken as 0.
			ax = Math.atan2(r21, r11);
			az = 0.0;
		}
		return store.set((float) Math.toDegrees(ax), (float) Math.toDegrees(ay),
				(float) Math.toDegrees(az));
	}

	/**
	 * this = the view matrix of an eye at (ex, ey, ez) looking at (cx, cy, cz) with up
	 * (ux, uy, uz), looking down -Z as gluLookAt does.
	 */
	public Matrix lookAt(float ex, float ey, float ez, float cx, float cy, float cz,
			float ux, float uy, float uz) {
		Vector3 f = new Vector3(cx - ex, cy - ey, cz - ez).normalize();
		Vector3 s = new Vector3().set(f).cross(new Vector3(ux, uy, uz)).normalize();
		Vector3 u = new Vector3().set(s).cross(f);

		m00 = s.x; m01 = s.y; m02 = s.z; m03 = -(s.x * ex + s.y * ey + s.z * ez);
		m10 = u.x; m11 = u.y; m12 = u.z; m13 = -(u.x * ex + u.y * ey + u.z * ez);
		m20 = -f.x; m21 = -f.y; m22 = -f.z; m23 = f.x * ex + f.y * ey + f.z * ez;
		m30 = 0.0f; m31 = 0.0f; m32 = 0.0f; m33 = 1.0f;
		return this;
	}

	/**
	 * this = the projection of the view volume left..right, bottom..top, near..far: a
	 * perspective one as glFrustum makes, or an orthographic one as glOrtho makes when parallel
	 * is set.
	 */
	public Matrix fromFrustum(float left, float right, float bottom, float top, float near,
			float far, boolean parallel) {
		loadIdentity();
		if (parallel) {
			m00 = 2.0f / (right - left);
			m11 = 2.0f / (top - bottom);
			m22 = -2.0f / (far - near);
			m03 = -(right + left) / (right - left);
			m13 = -(top + bottom) / (top - bottom);
			m23 = -(far + near) / (far - near);
		} else {
			m00 = 2.0f * near / (right - left);
			m11 = 2.0f * near / (top - bottom);
			m02 = (right + left) / (right - left);
			m12 = (top + bottom) / (top - bottom);
			m22 = -(far + near) / (far - near);
			m23 = -2.0f * far * near / (far - near);
			m32 = -1.0f;
			m33 = 0.0f;
		}
		return this;
	}
}
