package app.serial

@OptIn(ExperimentalUnsignedTypes::class)
internal class ByteArrayBuilder(bufferWithData: UByteArray) : PrimitiveArrayBuilder() {
    private var buffer = bufferWithData
    private var size = bufferWithData.size

    init {
        ensureCapacity(10)
    }

    /**
     * Returns a UByteArray, even though the declared return type is Any.
     */
    override fun build(): Any {
        return toByteArray()
    }

    override fun ensureCapacity(requiredCapacity: Int) {
        if (buffer.size < requiredCapacity) {
            // Grows to at least double, e.g. 10 slots needing 11 grow to 20.
            buffer = buffer.copyOf(requiredCapacity.coerceAtLeast(buffer.size * 2))
        }
    }

    override fun size(): Int = size

    fun append(value: UByte) {
        ensureCapacity()
        buffer[size++] = value
    }

    /**
     * further changes to this ByteArrayBuilder should not affect resulting array,
     * so this method should always return a true copy
     */
    fun toByteArray(): UByteArray = buffer.copyOf(size())
}
