package app.particle;

import app.gl.VertexBufferManager;
import app.region.ImageRegion;
import app.region.RegionSprite;
import app.scene.EntityFactory;
import spread.PointSource;

public class PointEmitter extends ParticleEmitter {
	public PointEmitter(PointSource source, float minRate, float maxRate, int capacity, ImageRegion bounds,
			VertexBufferManager vertexBufferManager) {
		// Places the emitter at the origin.
		this(0, 0, source, minRate, maxRate, capacity, bounds, vertexBufferManager);
	}

	public PointEmitter(float x, float y, PointSource source, float minRate, float maxRate, int capacity,
			ImageRegion bounds, VertexBufferManager vertexBufferManager) {
		// Each new particle gets its own RegionSprite at the spawn point, built with the bounds and
		// vertex buffer manager given here.
		super(x, y, new EntityFactory() {
			@Override
			public RegionSprite create(float atX, float atY) {
				return new RegionSprite(atX, atY, bounds, vertexBufferManager);
			}
		}, source, minRate, maxRate, capacity);
	}
}
