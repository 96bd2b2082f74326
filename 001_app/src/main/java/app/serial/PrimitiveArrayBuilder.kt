package app.serial

/**
 * Growable buffer a primitive-array serializer decodes into: size() elements so far,
 * ensureCapacity grows the buffer, build() returns the array of exactly size() elements.
 */
internal abstract class PrimitiveArrayBuilder {
    abstract fun size(): Int

    abstract fun ensureCapacity(requiredCapacity: Int = size() + 1)

    abstract fun build(): Any
}
