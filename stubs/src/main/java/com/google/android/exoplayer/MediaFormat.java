package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's MediaFormat: a track's mime type and video size. */
public final class MediaFormat {
    public final String mimeType;
    public final int width;
    public final int height;

    public MediaFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }
}
