/*
 * Declares a texture atlas source that can also produce an Android Bitmap in a requested pixel
 * configuration.
 */
package app.bitmap.provider;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public interface BitmapProvider extends IBitmapTextureAtlasSource {
    Bitmap createBitmap(Bitmap.Config config);
}
