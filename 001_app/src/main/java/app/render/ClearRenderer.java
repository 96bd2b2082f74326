/*
 * Clears the GL color buffer to a configurable color each time it is drawn. The color starts as
 * the constructor's color and can be replaced through setClearColor. update and reset do nothing.
 */
package app.render;

import android.opengl.GLES20;

import org.andengine.engine.camera.Camera;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.color.Color;

public class ClearRenderer implements ClearTarget {
    private final Color clearColor = new Color(0.0f, 0.0f, 0.0f, 1.0f);
    private boolean clearEnabled = true;

    public ClearRenderer(Color initialColor) {
        // set copies the components into this renderer's own Color instance.
        clearColor.set(initialColor);
    }

    @Override
    public void setClearColor(float r, float g, float b, float a) {
        clearColor.set(r, g, b, a);
    }

    @Override
    public void update(float delta) {
    }

    /**
     * Nothing changes over time here, so there is nothing to reset.
     */
    @Override
    public void reset() {
    }

    @Override
    public void draw(GLState canvas, Camera bounds) {
        if (clearEnabled) {
            GLES20.glClearColor(clearColor.getRed(), clearColor.getGreen(), clearColor.getBlue(), clearColor.getAlpha());
            // Only the color buffer is cleared; depth and stencil keep their contents.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
}
