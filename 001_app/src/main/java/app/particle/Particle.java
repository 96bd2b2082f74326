/*
 * Wraps one particle's entity and a PhysicsHandler bound to it, advancing both by each frame's
 * delta until an optional maximum age is reached, after which the particle is marked finished and
 * no longer drawn.
 */
package app.particle;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.physics.PhysicsHandler;
import org.andengine.entity.IEntity;
import org.andengine.opengl.util.GLState;

public class Particle {
	private IEntity sprite;
	private float elapsed;
	private final PhysicsHandler trail = new PhysicsHandler(null);
	/**
	 * -1 means no age limit; reset restores it.
	 */
	private float maxAge = -1f;
	boolean finished;

	public IEntity getSprite() {
		return sprite;
	}

	public float getElapsed() {
		return elapsed;
	}

	public PhysicsHandler getTrail() {
		return trail;
	}

	public void draw(GLState canvas, Camera bounds) {
		if (!finished) {
			sprite.onDraw(canvas, bounds);
		}
	}

	protected void advance(float deltaTime) {
		if (finished) {
			return;
		}
		// The last step is clipped to end exactly at maxAge: with maxAge 1.0, elapsed 0.9 and
		// delta 0.25, both entity and handler advance by 0.1 and the particle finishes.
		if (maxAge != -1f && !(elapsed + deltaTime < maxAge)) {
			deltaTime = maxAge - elapsed;
			elapsed = maxAge;
			sprite.onUpdate(deltaTime);
			trail.onUpdate(deltaTime);
			setFinished(true);
		} else {
			elapsed += deltaTime;
			sprite.onUpdate(deltaTime);
			trail.onUpdate(deltaTime);
		}
	}

	public void reset() {
		sprite.reset();
		trail.reset();
		finished = false;
		maxAge = -1f;
		elapsed = 0;
	}

	public void setSprite(IEntity sprite) {
		this.sprite = sprite;
		trail.setEntity(sprite);
	}

	public void setMaxAge(float maxAge) {
		this.maxAge = maxAge;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
