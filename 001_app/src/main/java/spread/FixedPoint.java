/*
 * Every call writes the constructor's x and y into position[0] and position[1].
 */
package spread;

public class FixedPoint extends BasePoint {

    public FixedPoint(float x, float y) {
        super(x, y);
    }

    @Override
    public void fillPosition(float[] position) {
        position[0] = x;
        position[1] = y;
    }
}
