package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's MediaFormat: a track's mime type, video size, pixel ratio and rotation. */
public final class MediaFormat {
    public final String mimeType;
    public final int width;
    public final int height;
    /** Pixel width/height ratio, and rotation in degrees; -1 when not known. */
    public final float pixelRatio;
    public final int rotation;

    public MediaFormat(String mimeType, int width, int height) {
        this(mimeType, width, height, -1f, -1);
    }

    public MediaFormat(String mimeType, int width, int height, float pixelRatio, int rotation) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.pixelRatio = pixelRatio;
        this.rotation = rotation;
    }
}
