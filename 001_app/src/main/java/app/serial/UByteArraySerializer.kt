/*
 * Serializes UByteArray as a collection of UByte elements. Each element is written through an
 * inline element encoder as a signed Byte, read back with toUByte and collected in a
 * ByteArrayBuilder.
 */
package app.serial

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

@OptIn(ExperimentalUnsignedTypes::class)
internal object UByteArraySerializer :
    PrimitiveArraySerializer<UByteArray, ByteArrayBuilder>(UByte.serializer()),
    KSerializer<UByteArray> {

    override fun UByteArray.collectionSize(): Int = size

    override fun UByteArray.toBuilder(): ByteArrayBuilder = ByteArrayBuilder(this)

    override fun empty(): UByteArray = UByteArray(0)

    override fun readElementInto(decoder: CompositeDecoder, index: Int, builder: ByteArrayBuilder, checkIndex: Boolean) {
        builder.append(decoder.decodeInlineElement(descriptor, index).decodeByte().toUByte())
    }

    override fun writeElements(encoder: CompositeEncoder, content: UByteArray, size: Int) {
        for (i in 0 until size) {
            // toByte keeps the bits, so 255u is written as -1, and toUByte in readElementInto
            // turns it back into 255u.
            encoder.encodeInlineElement(descriptor, i).encodeByte(content[i].toByte())
        }
    }
}
