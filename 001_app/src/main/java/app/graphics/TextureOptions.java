package app.graphics;

/** How a texture is sampled (AndEngine's TextureOptions); DEFAULT is nearest, clamped. */
public final class TextureOptions {
    public static final TextureOptions DEFAULT = new TextureOptions(false);

    public final boolean smooth;

    private TextureOptions(boolean smooth) {
        this.smooth = smooth;
    }
}
