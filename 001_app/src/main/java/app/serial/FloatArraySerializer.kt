/*
 * Serializes FloatArray as a collection of Float elements through PrimitiveArraySerializer.
 * Decoding appends each float to a FloatArrayBuilder in arrival order, and encoding writes
 * elements by index.
 */
package app.serial

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

internal object FloatArraySerializer :
    PrimitiveArraySerializer<FloatArray, FloatArrayBuilder>(Float.serializer()),
    KSerializer<FloatArray> {

    override fun readElementInto(decoder: CompositeDecoder, index: Int, builder: FloatArrayBuilder, checkIndex: Boolean) {
        val value = decoder.decodeFloatElement(descriptor, index)
        builder.append(value)
    }

    override fun FloatArray.collectionSize(): Int = size

    override fun FloatArray.toBuilder(): FloatArrayBuilder = FloatArrayBuilder(this)

    override fun empty(): FloatArray = FloatArray(0)

    /**
     * Only indices below size are written, even if content is longer.
     */
    override fun writeElements(encoder: CompositeEncoder, content: FloatArray, size: Int) {
        for (index in 0 until size) {
            encoder.encodeFloatElement(descriptor, index, content[index])
        }
    }
}
