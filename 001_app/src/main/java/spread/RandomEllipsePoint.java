/*
 * Each call returns a random point on the outline of the ellipse around the centre, not inside it,
 * using a fresh angle every time.
 */
package spread;

import android.util.FloatMath;

import app.math.MathUtils;

public class RandomEllipsePoint extends EllipsePoint {

    public RandomEllipsePoint(float x, float y, float radius) {
        super(x, y, radius);
    }

    @Override
    public void fillPosition(float[] position) {
        // The angle is uniform in [0, 2π). For example, 0 gives (x + radiusX, y) and π/2 gives (x,
        // y + radiusY).
        float theta = 2 * MathUtils.RANDOM.nextFloat() * ((float) Math.PI);
        position[0] = this.x + radiusX * FloatMath.cos(theta);
        position[1] = this.y + radiusY * FloatMath.sin(theta);
    }
}
