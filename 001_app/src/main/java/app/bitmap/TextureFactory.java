package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import app.region.ImageRegion;

/**
 * Places asset pictures in textures (AndEngine's BitmapTextureAtlasTextureRegionFactory). Asset
 * names are taken under the base path. A picture that can't be read gives an empty region and is
 * logged, as the engine does.
 */
public final class TextureFactory {
    private static String basePath = "";
    private static Context assetContext;

    private TextureFactory() {
    }

    public static void setBasePath(String path) {
        basePath = path;
    }

    public static ImageRegion createRegion(BitmapTexture texture, Context context, String asset, int x, int y) {
        assetContext = context.getApplicationContext();
        String path = basePath + asset;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getAssets().open(path)) {
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (IOException e) {
            Log.e("AndEngine", "Failed loading asset: " + path, e);
        }
        ImageRegion region = new ImageRegion(texture, path, x, y, Math.max(bounds.outWidth, 0), Math.max(bounds.outHeight, 0));
        texture.regions.add(region);
        return region;
    }

    static Bitmap decode(String path) {
        try (InputStream in = assetContext.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
