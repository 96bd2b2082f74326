package com.google.android.exoplayer.upstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a DataSpec from an InputStream that the subclass opens (shared by the stand-in sources). */
abstract class StreamDataSource implements DataSource {
    private InputStream in;
    private long remaining;

    /** Opens the stream at its start; total is set through {@link #setTotal}. */
    protected abstract InputStream openStream(DataSpec dataSpec) throws IOException;

    private long total = -1;

    protected final void setTotal(long total) {
        this.total = total;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        total = -1;
        in = openStream(dataSpec);
        long toSkip = dataSpec.position;
        while (toSkip > 0) {
            long n = in.skip(toSkip);
            if (n <= 0) {
                throw new EOFException();
            }
            toSkip -= n;
        }
        if (dataSpec.length != -1) {
            remaining = dataSpec.length;
        } else {
            remaining = total == -1 ? -1 : total - dataSpec.position;
        }
        return remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (remaining == 0) {
            return -1;
        }
        int len = remaining == -1 ? readLength : (int) Math.min(readLength, remaining);
        int n = in.read(buffer, offset, len);
        if (n > 0 && remaining != -1) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            try {
                in.close();
            } finally {
                in = null;
            }
        }
    }
}
