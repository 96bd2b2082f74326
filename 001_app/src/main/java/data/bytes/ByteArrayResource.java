/*
 * Wraps a non-null byte array as a Resource that returns that same array, reports its length as
 * the size, and has nothing to free on release.
 */
package data.bytes;

import resource.Resource;

import androidx.core.util.Preconditions;

public class ByteArrayResource implements Resource {
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public byte[] get() {
        return this.data;
    }

    @Override
    public int getSize() {
        return this.data.length;
    }

    @Override
    public Class getDataClass() {
        return byte[].class;
    }

    @Override
    public void release() {
    }
}
