/*
 * Tracks the fastest and slowest frame in each window on top of the windowed frame count. Each
 * flush logs the average FPS plus the minimum and maximum in milliseconds, then resets the
 * extremes for the next window.
 */
package fps;

import app.core.Logger2;

public class FpsCounter extends FrameWindow {

    protected float minFrameTime = Float.MAX_VALUE;
    /**
     * Float.MIN_VALUE is the smallest positive float, so the first positive dt replaces it.
     */
    protected float maxFrameTime = Float.MIN_VALUE;

    @Override
    public void update(float dt) {
        super.update(dt);
        minFrameTime = Math.min(minFrameTime, dt);
        maxFrameTime = Math.max(maxFrameTime, dt);
    }

    @Override
    public void reset() {
        totalTime = 0;
        frameCount = 0;
        maxFrameTime = Float.MIN_VALUE;
        minFrameTime = Float.MAX_VALUE;
    }

    @Override
    protected void flush(float avgTime) {
        logStats();
        maxFrameTime = Float.MIN_VALUE;
        minFrameTime = Float.MAX_VALUE;
    }

    protected void logStats() {
        final float avgFps = frameCount / totalTime;
        final float minMs = minFrameTime * 1000f;
        final float maxMs = maxFrameTime * 1000f;
        Logger2.debug("FpsCounter", String.format("FPS: %.2f (MIN: %.0f ms | MAX: %.0f ms)", avgFps, minMs, maxMs));
    }
}
