/*
 * Pairs each Android Bitmap.Config with the AndEngine PixelFormat of the same channel layout, so
 * one constant yields both through getConfig and getFormat; the ARGB configs map to RGBA formats.
 */
package bitmap.format;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.PixelFormat;

public enum  BitmapFormat {
    RGBA_8888(Bitmap.Config.ARGB_8888, PixelFormat.RGBA_8888),
    RGB_565(Bitmap.Config.RGB_565, PixelFormat.RGB_565),
    RGBA_4444(Bitmap.Config.ARGB_4444, PixelFormat.RGBA_4444),
    A_8(Bitmap.Config.ALPHA_8, PixelFormat.A_8);

    private final Bitmap.Config config;
    private final PixelFormat format;

    BitmapFormat(Bitmap.Config config, PixelFormat format) {
        this.config = config;
        this.format = format;
    }

    public Bitmap.Config getConfig() {
        return config;
    }

    public PixelFormat getFormat() {
        return format;
    }
}
