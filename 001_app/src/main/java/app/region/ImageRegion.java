package app.region;

import app.bitmap.BitmapTexture;

/** A picture's place in a texture (AndEngine's TextureRegion): where it starts and its size. */
public class ImageRegion {
    public final BitmapTexture texture;
    public final String asset;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ImageRegion(BitmapTexture texture, String asset, int x, int y, int width, int height) {
        this.texture = texture;
        this.asset = asset;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
