package scene;

import shape.Polygon;

/**
 * A rectangular shape of the scene: its size in local space and its local-to-scene transformation.
 */
public interface Box {
    float getWidth();

    float getHeight();

    Polygon getPolygon();
}
