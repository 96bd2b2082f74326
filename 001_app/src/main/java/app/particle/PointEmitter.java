package app.particle;

import V9.d_2;

import app.gl.e_2;

public class PointEmitter extends ParticleEmitter {
	public PointEmitter(d_2 source, float minLife, float maxLife, int capacity, sa.b_2 bounds,
			e_2 vertexBufferManager) {
		// Places the emitter at the origin.
		this(0, 0, source, minLife, maxLife, capacity, bounds, vertexBufferManager);
	}

	public PointEmitter(float x, float y, d_2 source, float minLife, float maxLife, int capacity,
			sa.b_2 bounds, e_2 vertexBufferManager) {
		// Each new particle gets its own ba.a_2 at the spawn point, built with the bounds and
		// vertex buffer manager given here.
		super(x, y, new T9.c_2() {
			@Override
			public ba.a_2 a(float atX, float atY) {
				return new ba.a_2(atX, atY, bounds, vertexBufferManager);
			}
		}, source, minLife, maxLife, capacity);
	}
}
