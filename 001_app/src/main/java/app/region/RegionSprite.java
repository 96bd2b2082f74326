package app.region;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.util.GLState;

import app.gl.VertexBufferManager;

/**
 * A sprite showing one texture region (AndEngine's Sprite as particles use it). Drawing through
 * GL is not rebuilt: onDraw does nothing.
 */
public class RegionSprite extends Sprite {
    public final ImageRegion region;
    private final VertexBufferManager vertexBufferManager;

    public RegionSprite(float x, float y, ImageRegion region, VertexBufferManager vertexBufferManager) {
        super(x, y);
        this.region = region;
        this.vertexBufferManager = vertexBufferManager;
    }

    @Override
    public void onDraw(GLState glState, Camera camera) {
    }
}
