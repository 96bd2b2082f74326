/*
 * Splits accumulation into windows of period seconds, 5 by default. When the total passes it,
 * flush gets the average, the overshoot carries over and the count restarts. For example, 5.2
 * becomes 0.2.
 */
package fps;

public abstract class FrameWindow extends FrameAccumulator {

    protected final float period;

    public FrameWindow() {
        this(5f);
    }

    public FrameWindow(float period) {
        this.period = period;
    }

    @Override
    public void update(float dt) {
        super.update(dt);
        if (totalTime > period) {
            flush(averageTime());
            totalTime -= period;
            frameCount = 0;
        }
    }

    protected abstract void flush(float avgTime);
}
