/*
 * Holds a fixed x and y for point sources. update and reset do nothing, leaving fillPosition to
 * subclasses.
 */
package spread;

public abstract class BasePoint implements PointSource {
    protected float x;
    protected float y;

    public BasePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void update(float viewWidth) {
    }

    @Override
    public void reset() {
    }
}
