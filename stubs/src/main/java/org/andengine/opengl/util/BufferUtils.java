package org.andengine.opengl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Stand-in for AndEngine's BufferUtils (not served by a registry): direct buffers for GL uploads.
 */
public final class BufferUtils {
    private BufferUtils() {
    }

    public static ByteBuffer allocateDirectByteBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    /** Direct buffers are freed by the garbage collector here; nothing is held to release. */
    public static void freeDirectByteBuffer(ByteBuffer byteBuffer) {
    }

    /** Writes length floats from source[offset..] at the buffer's start and sets its limit after them. */
    public static void put(ByteBuffer byteBuffer, float[] source, int length, int offset) {
        byteBuffer.clear();
        FloatBuffer floats = byteBuffer.asFloatBuffer();
        floats.put(source, offset, length);
        byteBuffer.limit(length * 4);
    }
}
