/*
 * Growable float buffer seeded with an existing array; build returns a copy trimmed to the logical
 * size.
 */
package app.serial

internal class FloatArrayBuilder(bufferWithData: FloatArray) : PrimitiveArrayBuilder() {
    private var buffer = bufferWithData
    private var size = bufferWithData.size

    init {
        ensureCapacity(10)
    }

    /**
     * Grows to the larger of the request and twice the buffer; for example, 10 slots needing 11
     * become 20.
     */
    override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity) {
            buffer = buffer.copyOf(requiredCapacity.coerceAtLeast(buffer.size * 2))
        }
    }

    override fun size(): Int = size

    fun append(value: Float) {
        ensureCapacity()
        buffer[size++] = value
    }

    override fun build(): FloatArray {
        return buffer.copyOf(size())
    }
}
