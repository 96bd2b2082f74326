package app.util2;

/**
 * Writes numbers into a byte array in network (big-endian) order.
 */
public final class ByteWriter {
    private ByteWriter() {
    }

    public static void writeShort(short value, byte[] dst, int offset) {
        dst[offset] = (byte) (value >> 8);
        dst[offset + 1] = (byte) value;
    }

    public static void writeLong(long value, byte[] dst, int offset) {
        for (int i = 7; i >= 0; i--) {
            dst[offset + i] = (byte) value;
            value >>= 8;
        }
    }
}
