package ext;

/**
 * A 2D vector. Methods change the receiver and return it, so calls can chain.
 */
public final class Vector2 {
	public float x;
	public float y;

	public Vector2() {
	}

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2 set(Vector2 v) {
		x = v.x;
		y = v.y;
		return this;
	}

	public Vector2 sub(Vector2 v) {
		x -= v.x;
		y -= v.y;
		return this;
	}

	public float dot(Vector2 v) {
		return x * v.x + y * v.y;
	}

	public float distance(Vector2 v) {
		float dx = x - v.x;
		float dy = y - v.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
