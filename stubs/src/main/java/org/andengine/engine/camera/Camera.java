package org.andengine.engine.camera;

/**
 * Stand-in for AndEngine's Camera (not served by a registry): the scene rectangle that is shown.
 */
public class Camera {
    private float xMin;
    private float yMin;
    private float xMax;
    private float yMax;

    public Camera(float x, float y, float width, float height) {
        set(x, y, x + width, y + height);
    }

    public void set(float xMin, float yMin, float xMax, float yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
    }

    public float getXMin() {
        return xMin;
    }

    public float getYMin() {
        return yMin;
    }

    public float getWidth() {
        return xMax - xMin;
    }

    public float getHeight() {
        return yMax - yMin;
    }
}
