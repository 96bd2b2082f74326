package gles;

import android.opengl.Matrix;

/**
 * Per-draw state handed to the renderer: the model-view-projection matrix the quad is drawn
 * with (identity by default, so the frame fills the viewport).
 */
public class DrawState {
    public final float[] mvpMatrix = new float[16];

    public DrawState() {
        Matrix.setIdentityM(mvpMatrix, 0);
    }
}
