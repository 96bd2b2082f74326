package app.bitmap.provider;

import android.graphics.Bitmap;

import bitmapbase.BitmapSource;

/**
 * Adds to BitmapSource a way to build a bitmap in a chosen Bitmap.Config.
 */
public interface BitmapProvider extends BitmapSource {
    Bitmap createBitmap(Bitmap.Config config);
}
