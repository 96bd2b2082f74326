package shape;

/**
 * The transformation of a shape from its local space to the scene: maps x,y pairs in place.
 */
public interface Polygon {
    void mapPoints(float[] points);
}
