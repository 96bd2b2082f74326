package master.flame.danmaku.danmaku.model.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/*
 * Stand-in for DanmakuFlameMaster (not served): an item's drawing cache, a bitmap with its canvas.
 */
public class DrawingCache {
    private DrawingCacheHolder holder;

    /**
     * Makes (or keeps) a bitmap of at least width x height; with checkSizeEquals only the exact
     * size is kept. bitsPerPixel 16 gives RGB_565, else ARGB_8888.
     */
    public void build(int width, int height, int densityDpi, boolean checkSizeEquals, int bitsPerPixel) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (holder != null) {
            Bitmap old = holder.bitmap;
            boolean fits = checkSizeEquals ? old.getWidth() == width && old.getHeight() == height
                    : old.getWidth() >= width && old.getHeight() >= height;
            if (fits) {
                old.eraseColor(0);
                return;
            }
            holder.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                bitsPerPixel == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        bitmap.setDensity(densityDpi);
        holder = new DrawingCacheHolder(bitmap, new Canvas(bitmap));
    }

    public DrawingCacheHolder get() {
        return holder;
    }

    public void destroy() {
        if (holder != null) holder.recycle();
        holder = null;
    }
}
