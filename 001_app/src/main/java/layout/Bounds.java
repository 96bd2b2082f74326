package layout;

/**
 * A visible area: its edges, and its rotation in degrees about an origin.
 */
public interface Bounds {
    float getLeft();

    float getTop();

    float getRight();

    float getBottom();

    float getRotation();

    float getOriginX();

    float getOriginY();
}
