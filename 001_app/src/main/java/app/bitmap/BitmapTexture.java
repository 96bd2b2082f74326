package app.bitmap;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import app.graphics.TextureOptions;
import app.graphics.VertexManager;
import app.region.ImageRegion;

/**
 * A texture of the given size filled from asset pictures (AndEngine's BitmapTextureAtlas).
 * load() decodes the regions' pictures and hands the texture to its manager.
 */
public class BitmapTexture {
    private final VertexManager manager;
    public final int width;
    public final int height;
    public final TextureOptions options;
    final List<ImageRegion> regions = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private boolean loaded;

    public BitmapTexture(VertexManager manager, int width, int height, TextureOptions options) {
        this.manager = manager;
        this.width = width;
        this.height = height;
        this.options = options;
    }

    public void load() {
        bitmaps.clear();
        for (ImageRegion region : regions) {
            Bitmap bitmap = TextureFactory.decode(region.asset);
            if (bitmap != null) {
                bitmaps.add(bitmap);
            }
        }
        loaded = true;
        manager.load(this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The pictures decoded by the last load. */
    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }
}
