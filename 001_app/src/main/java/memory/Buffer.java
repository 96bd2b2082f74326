package memory;

/**
 * A chunk of a buffer pool: {@code data} from {@code offset}, one pool chunk long.
 */
public final class Buffer {
    public final byte[] data;
    public final int offset;

    public Buffer(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }
}
