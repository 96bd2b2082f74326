/*
 * Adds horizontal and vertical radii to a centre point. The single-radius constructor makes a
 * circle, and both constructors set the radii through the setters.
 */
package spread;

public abstract class EllipsePoint extends BasePoint {
    protected float radiusX;
    protected float radiusY;

    public EllipsePoint(float x, float y, float radius) {
        this(x, y, radius, radius);
    }

    public EllipsePoint(float x, float y, float radiusX, float radiusY) {
        super(x, y);
        setRadiusX(radiusX);
        setRadiusY(radiusY);
    }

    public void setRadiusX(float radiusX) {
        this.radiusX = radiusX;
    }

    public void setRadiusY(float radiusY) {
        this.radiusY = radiusY;
    }
}
