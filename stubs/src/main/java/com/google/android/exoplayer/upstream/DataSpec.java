package com.google.android.exoplayer.upstream;

import android.net.Uri;

/** Stand-in for ExoPlayer 1's DataSpec: which uri to read, from which byte, how many bytes. */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    /** Bytes to read, or -1 for up to the end. */
    public final long length;

    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
