/*
 * Counts update calls and sums their dt; averageTime divides count by time, so it is infinite or
 * NaN before any time accumulates.
 */
package fps;

import render.Updatable;

public abstract class FrameAccumulator implements Updatable {

    protected float totalTime;
    protected int frameCount;

    @Override
    public void update(float dt) {
        frameCount++;
        totalTime += dt;
    }

    // frames per second over the accumulated time
    public float averageTime() {
        return frameCount / totalTime;
    }
}
