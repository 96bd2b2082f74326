package app.serial

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer of a primitive array (FloatArray, UByteArray ...) as a list of its elements.
 * Decoding starts from empty().toBuilder() and appends every element read.
 */
internal abstract class PrimitiveArraySerializer<Array : Any, Builder : PrimitiveArrayBuilder>(
    elementSerializer: KSerializer<*>
) : KSerializer<Array> {
    override val descriptor: SerialDescriptor = ListSerializer(elementSerializer).descriptor

    abstract fun Array.collectionSize(): Int

    abstract fun Array.toBuilder(): Builder

    abstract fun empty(): Array

    abstract fun readElementInto(decoder: CompositeDecoder, index: Int, builder: Builder, checkIndex: Boolean)

    abstract fun writeElements(encoder: CompositeEncoder, content: Array, size: Int)

    override fun serialize(encoder: Encoder, value: Array) {
        val size = value.collectionSize()
        val composite = encoder.beginCollection(descriptor, size)
        writeElements(composite, value, size)
        composite.endStructure(descriptor)
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): Array {
        val builder = empty().toBuilder()
        val composite = decoder.beginStructure(descriptor)
        if (composite.decodeSequentially()) {
            val size = composite.decodeCollectionSize(descriptor)
            builder.ensureCapacity(builder.size() + size)
            for (index in 0 until size) {
                readElementInto(composite, index, builder, false)
            }
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                readElementInto(composite, index, builder, true)
            }
        }
        composite.endStructure(descriptor)
        return builder.build() as Array
    }
}
