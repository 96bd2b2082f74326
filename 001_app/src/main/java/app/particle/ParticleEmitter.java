/*
 * Spawns particles into a fixed array at a rate between minRate and maxRate, placing each at a
 * point from the PointSource and running the initializers and modifiers on it. Slots below count
 * hold live particles; finished ones are parked just past them and their Particle objects are
 * reset and reused by the next spawn into that slot. Each update emits, runs modifier updates,
 * advances the live particles and removes finished ones, and drawing covers only live slots.
 */
package app.particle;

import org.andengine.engine.camera.Camera;
import org.andengine.opengl.util.GLState;

import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import app.anim.Action;
import app.modifier.ParticleModifier;
import app.scene.Entity;
import app.scene.EntityFactory;
import spread.PointSource;

public abstract class ParticleEmitter extends Entity {

	protected final EntityFactory factory;
	protected final PointSource source;
	protected final Particle[] particles;

	protected final ArrayList<Action> initializers = new ArrayList<Action>();
	protected final ArrayList<ParticleModifier> modifiers = new ArrayList<ParticleModifier>();

	protected int count;
	protected final int capacity;
	private float spawnCarry;
	/**
	 * Shared by every emitter as a two-slot output for fillPosition and read back right after each
	 * call.
	 */
	private static final float[] scratch = new float[2];
	private final float minRate;
	private final float maxRate;
	private boolean enabled = true;

	public ParticleEmitter(float x, float y, EntityFactory factory, PointSource source, float minRate,
			float maxRate, int capacity) {
		super(x, y);
		this.factory = factory;
		this.source = source;
		this.particles = new Particle[capacity];
		this.minRate = minRate;
		this.maxRate = maxRate;
		this.capacity = capacity;
		this.registerUpdateHandler(source);
	}

	private void spawnParticle() {
		if (count < capacity) {
			var particle = particles[count];
			source.fillPosition(scratch);
			var x = scratch[0];
			var y = scratch[1];
			if (particle == null) {
				particle = new Particle();
				particles[count] = particle;
				particle.setSprite(factory.create(x, y));
			} else {
				particle.reset();
				particle.getSprite().setPosition(x, y);
			}
			for (int i = initializers.size() - 1; i >= 0; i--) {
				initializers.get(i).apply(particle);
			}
			for (int i = modifiers.size() - 1; i >= 0; i--) {
				modifiers.get(i).apply(particle);
			}
			count++;
		}
	}

	/**
	 * Fractional spawns carry across frames: at 30 per second and a delta of 0.05, 1.5
	 * accumulates, one particle spawns and 0.5 carries over; free slots also cap the amount.
	 */
	private void emitParticles(float delta) {
		float newParticles = nextRate() * delta;
		spawnCarry += newParticles;
		var amount = Math.min(capacity - count, (int) Math.floor(spawnCarry));
		spawnCarry -= amount;
		for (int i = 0; i < amount; i++) {
			spawnParticle();
		}
	}

	@Override
	protected void onManagedDraw(GLState canvas, Camera bounds) {
		for (int i = count - 1; i >= 0; i--) {
			particles[i].draw(canvas, bounds);
		}
	}

	@Override
	protected void onManagedUpdate(float deltaTime) {
		super.onManagedUpdate(deltaTime);
		if (isEnabled()) {
			emitParticles(deltaTime);
		}
		int modifierIndex = modifiers.size() - 1;
		// Walking down means removeParticle's shift only moves slots already handled this frame;
		// count is decremented first because removeParticle uses it as the old last live index.
		for (int i = count - 1; i >= 0; i--) {
			var particle = particles[i];
			for (int j = modifierIndex; j >= 0; j--) {
				modifiers.get(j).update(particle);
			}
			particle.advance(deltaTime);
			if (particle.finished) {
				count--;
				removeParticle(i);
			}
		}
	}

	public void addInitializer(Action initializer) {
		initializers.add(initializer);
	}

	public void addModifier(ParticleModifier modifier) {
		modifiers.add(modifier);
	}

	protected float nextRate() {
		if (minRate == maxRate) {
			return minRate;
		}
		return minRate + ThreadLocalRandom.current().nextFloat() * (maxRate - minRate);
	}

	public boolean isEnabled() {
		return enabled;
	}

	// Shifts the live particles down and parks the removed one behind them for reuse
	protected void removeParticle(int index) {
		// With count 5 before removal and index 1, count is now 4, slots 2 to 4 move down to 1 to
		// 3, and the removed particle goes to slot 4 for reuse.
		var temp = particles[index];
		var shift = count - index;
		if (shift > 0) {
			System.arraycopy(particles, index + 1, particles, index, shift);
		}
		particles[count] = temp;
	}

	/**
	 * Keeps the Particle objects in the array so spawnParticle resets and reuses them.
	 */
	@Override
	public void reset() {
		super.reset();
		spawnCarry = 0;
		count = 0;
	}
}
