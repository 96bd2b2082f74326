package geometry;

/**
 * Base of the collision checks: the 2D cross product that tells on which side of a line a point
 * lies.
 */
public abstract class Cross2D {
    /**
     * Cross product of (x1 - x0, y1 - y0) and (px - x0, py - y0): positive when the point lies to
     * one side of the line through (x0, y0) and (x1, y1), negative on the other side, 0 on it.
     */
    public static float cross(float x0, float y0, float x1, float y1, float px, float py) {
        return (x1 - x0) * (py - y0) - (y1 - y0) * (px - x0);
    }
}
