package master.flame.danmaku.danmaku.model.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for DanmakuFlameMaster (not served): a drawing cache's bitmap and canvas, and, for a
 * bitmap larger than a hardware-accelerated surface takes, its split into tiles.
 */
public class DrawingCacheHolder {
    public final Bitmap bitmap;
    public final Canvas canvas;
    /** Tiles of at most the maximum cache size, row by row; empty when no split was needed. */
    public final List<Bitmap> tiles = new ArrayList<>();

    DrawingCacheHolder(Bitmap bitmap, Canvas canvas) {
        this.bitmap = bitmap;
        this.canvas = canvas;
    }

    /**
     * Splits the bitmap into tiles no larger than maxWidth x maxHeight when it is larger than the
     * display (dispWidth x dispHeight).
     */
    public void splitWith(int dispWidth, int dispHeight, int maxWidth, int maxHeight) {
        tiles.clear();
        if (bitmap.getWidth() <= dispWidth && bitmap.getHeight() <= dispHeight) return;
        int tileW = Math.max(1, maxWidth);
        int tileH = Math.max(1, maxHeight);
        for (int y = 0; y < bitmap.getHeight(); y += tileH) {
            for (int x = 0; x < bitmap.getWidth(); x += tileW) {
                tiles.add(Bitmap.createBitmap(bitmap, x, y,
                        Math.min(tileW, bitmap.getWidth() - x), Math.min(tileH, bitmap.getHeight() - y)));
            }
        }
    }

    void recycle() {
        tiles.clear();
    }
}
