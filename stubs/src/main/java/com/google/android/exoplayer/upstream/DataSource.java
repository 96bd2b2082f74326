package com.google.android.exoplayer.upstream;

import java.io.IOException;

/** Stand-in for ExoPlayer 1's DataSource: opens a DataSpec and reads its bytes. */
public interface DataSource {
    /** Opens the spec; returns its length in bytes, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
