package app.video;

import android.view.SurfaceHolder;

/** A SurfaceHolder.Callback for users that don't follow size changes. */
public interface SurfaceCallback extends SurfaceHolder.Callback {
    @Override
    default void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
}
