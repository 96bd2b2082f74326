/*
 * Implements a fixed-size byte ring over a direct ByteBuffer. readPos marks the oldest unread byte
 * and count is the number of unread bytes, so writes land at (readPos + count) % capacity. Both
 * read and write copy in at most two segments when the data wraps past the end, and both are
 * synchronized on the instance.
 */
package app.util2

import java.nio.ByteBuffer

class RingBuffer(val capacity: Int) {
    private val buffer: ByteBuffer = ByteBuffer.allocateDirect(capacity)
    private var readPos: Int = 0
    var count: Int = 0
        private set
    @Synchronized
    fun read(dst: ByteBuffer): Int {
        if (this.count == 0) {
            // When the ring is empty, dst is left with nothing remaining.
            dst.limit(dst.position())
            return 0
        }

        val origPos = dst.position()
        val c = Math.min(this.count, dst.remaining())
        // Wrapped read example: with capacity 8, readPos 6 and c 4, it copies bytes 6..7 and then
        // bytes 0..1.
        if (readPos + c > capacity) {
            buffer.limit(capacity)
            buffer.position(readPos)
            dst.put(buffer)
            buffer.limit(c - (capacity - readPos))
            buffer.position(0)
            dst.put(buffer)
        } else {
            buffer.limit(readPos + c)
            buffer.position(readPos)
            dst.put(buffer)
        }
        readPos += c
        if (readPos >= capacity) {
            readPos -= capacity
        }
        count -= c
        // dst is reset to cover exactly the c bytes just copied, so the caller can read them
        // straight away.
        dst.limit(origPos + c)
        dst.position(origPos)
        return c
    }

    @Synchronized
    fun write(src: ByteBuffer): Int {
        val remaining = src.remaining()
        // Returns 0 when src is empty or the ring is full.
        if (remaining <= 0 || this.capacity - this.count == 0) return 0
        val origLimit = src.limit()
        val needWriteCount = Math.min(remaining, capacity - count)
        // Example: with capacity 8, readPos 5 and count 2, writing starts at 7, and writing 3
        // bytes gives endIndex 10, which wraps.
        val startIndex = (readPos + count) % capacity
        val endIndex = startIndex + needWriteCount

        if (endIndex > capacity) {
            // The src limit is narrowed before each put so that the copy fits the target segment;
            // a larger source would make put overflow the buffer.
            src.limit(src.position() + capacity - startIndex)
            buffer.limit(capacity)
            buffer.position(startIndex)
            buffer.put(src)
            val rem = needWriteCount - (capacity - startIndex)
            src.limit(src.position() + rem)
            buffer.position(0)
            buffer.limit(rem)
            buffer.put(src)
            count += needWriteCount
        } else {
            src.limit(src.position() + needWriteCount)
            buffer.limit(endIndex)
            buffer.position(startIndex)
            buffer.put(src)
            count += needWriteCount
        }
        // src is left advanced by needWriteCount, and any bytes that did not fit stay there for
        // the caller.
        src.limit(origLimit)
        return needWriteCount
    }
}
