package app.particle;

import V9.d_2;
import W9.f_2;
import X9.e_2;

import android.util.FloatMath;

import java.util.ArrayList;

public abstract class ParticleEmitter extends T9.a_2 {

	protected final T9.c_2 factory;
	protected final d_2 source;
	protected final Particle[] particles;

	protected final ArrayList<f_2> initializers = new ArrayList<f_2>();
	protected final ArrayList<e_2> modifiers = new ArrayList<e_2>();

	protected int count;
	protected final int capacity;
	private float spawnCarry;
	/**
	 * Static, so every emitter shares it; it is read straight after source.s fills it.
	 */
	private static final float[] scratch = new float[2];
	private final float minLife;
	private final float maxLife;
	private boolean enabled = true;

	public ParticleEmitter(float x, float y, T9.c_2 factory, d_2 source, float minLife,
			float maxLife, int capacity) {
		super(x, y);
		this.factory = factory;
		this.source = source;
		this.particles = new Particle[capacity];
		this.minLife = minLife;
		this.maxLife = maxLife;
		this.capacity = capacity;
		this.j0(source);
	}

	private void spawnParticle() {
		if (count < capacity) {
			var particle = particles[count];
			source.s(scratch);
			var x = scratch[0];
			var y = scratch[1];
			// Slots from count onward hold particles parked by earlier removals; only a never-used
			// slot allocates a new one.
			if (particle == null) {
				particle = new Particle();
				particles[count] = particle;
				particle.setSprite(factory.a(x, y));
			} else {
				particle.reset();
				particle.getSprite().o(x, y);
			}
			for (int i = initializers.size() - 1; i >= 0; i--) {
				initializers.get(i).b(particle);
			}
			for (int i = modifiers.size() - 1; i >= 0; i--) {
				modifiers.get(i).b(particle);
			}
			count++;
		}
	}

	private void emitParticles(float delta) {
		// Fractional spawns carry over: 2.5 per step spawns 2 now, keeps 0.5, and spawns 3 on the
		// next step.
		float lifeRate = nextLife() * delta;
		spawnCarry += lifeRate;
		// Capped by free slots; whatever is not spawned stays in spawnCarry.
		var amount = Math.min(capacity - count, (int) FloatMath.floor(spawnCarry));
		spawnCarry -= amount;
		for (int i = 0; i < amount; i++) {
			spawnParticle();
		}
	}

	@Override
	protected void e0(ta.c_2 canvas, M9.a_2 bounds) {
		for (int i = count - 1; i >= 0; i--) {
			particles[i].draw(canvas, bounds);
		}
	}

	@Override
	protected void f0(float deltaTime) {
		super.f0(deltaTime);
		if (isEnabled()) {
			emitParticles(deltaTime);
		}
		int modifierIndex = modifiers.size() - 1;
		// Runs downward so a removal only shifts entries already visited this frame.
		for (int i = count - 1; i >= 0; i--) {
			var particle = particles[i];
			for (int j = modifierIndex; j >= 0; j--) {
				modifiers.get(j).a(particle);
			}
			particle.advance(deltaTime);
			if (particle.finished) {
				// count drops first; removeParticle parks the removed particle at the new count.
				count--;
				removeParticle(i);
			}
		}
	}

	public void addInitializer(f_2 initializer) {
		initializers.add(initializer);
	}

	public void addModifier(e_2 modifier) {
		modifiers.add(modifier);
	}

	protected float nextLife() {
		if (minLife == maxLife) {
			return minLife;
		}
		return Ka.a_2.c(minLife, maxLife);
	}

	public boolean isEnabled() {
		return enabled;
	}

	// Shifts the live particles down and parks the removed one behind them for reuse
	protected void removeParticle(int index) {
		var temp = particles[index];
		// With count already lowered to 3 and index 1, slots 2 and 3 move down and the removed
		// particle lands in slot 3.
		var shift = count - index;
		if (shift > 0) {
			System.arraycopy(particles, index + 1, particles, index, shift);
		}
		particles[count] = temp;
	}

	@Override
	public void reset() {
		super.reset();
		spawnCarry = 0;
		count = 0;
	}
}
