/*
 * Gives FaceClient callbacks an empty onSurface, so subclasses need not override it.
 */
package app.recommend4;

import android.view.Surface;

import face.service.FaceClient;

public abstract class SurfaceListenerAdapter implements FaceClient.FaceCallback {
    @Override
    public void onSurface(Surface surface) {

    }
}
