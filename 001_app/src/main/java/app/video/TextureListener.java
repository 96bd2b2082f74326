package app.video;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * A TextureView.SurfaceTextureListener whose callbacks do nothing by default; a destroyed surface
 * texture is left for the view to release.
 */
public class TextureListener implements TextureView.SurfaceTextureListener {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
