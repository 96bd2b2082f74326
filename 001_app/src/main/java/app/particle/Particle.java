package app.particle;

public class Particle {
	private T9.b_2 sprite;
	private float elapsed;
	private final P9.a_2 trail = new P9.a_2(null);
	/**
	 * -1 means no age limit; advance() tests for this exact value.
	 */
	private float maxAge = -1f;
	boolean finished;

	public T9.b_2 getSprite() {
		return sprite;
	}

	public float getElapsed() {
		return elapsed;
	}

	public P9.a_2 getTrail() {
		return trail;
	}

	public void draw(ta.c_2 canvas, M9.a_2 bounds) {
		if (!finished) {
			sprite.g(canvas, bounds);
		}
	}

	protected void advance(float deltaTime) {
		if (finished) {
			return;
		}
		// The last step is clamped: maxAge 2, elapsed 1.9 and delta 0.5 advance by only 0.1, then
		// the particle finishes.
		if (maxAge != -1f && !(elapsed + deltaTime < maxAge)) {
			deltaTime = maxAge - elapsed;
			elapsed = maxAge;
			sprite.K(deltaTime);
			trail.K(deltaTime);
			setFinished(true);
		} else {
			elapsed += deltaTime;
			sprite.K(deltaTime);
			trail.K(deltaTime);
		}
	}

	public void reset() {
		sprite.reset();
		trail.reset();
		finished = false;
		maxAge = -1f;
		elapsed = 0;
	}

	public void setSprite(T9.b_2 sprite) {
		this.sprite = sprite;
		trail.c(sprite);
	}

	public void setMaxAge(float maxAge) {
		this.maxAge = maxAge;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
