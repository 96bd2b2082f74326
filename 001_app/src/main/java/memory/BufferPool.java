package memory;

/**
 * Hands out fixed-size chunks for media sample data and takes them back.
 */
public interface BufferPool {
    Buffer obtain();

    void recycle(Buffer buffer);

    /** Keeps at most about targetSize bytes of free chunks. */
    void trim(int targetSize);

    int getChunkSize();

    /** Blocks until at most limit bytes are handed out. */
    void waitUntilBelow(int limit) throws InterruptedException;
}
