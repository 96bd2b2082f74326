package app.serial

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes an enum by its ordinal among values, under the serial name given.
 */
@OptIn(InternalSerializationApi::class)
internal class EnumSerializer(name: String, private val values: Array<out Enum<*>>) : KSerializer<Enum<*>> {
    override val descriptor: SerialDescriptor = buildSerialDescriptor(name, SerialKind.ENUM) {
        values.forEach { element(it.name, buildSerialDescriptor("$name.${it.name}", StructureKind.OBJECT)) }
    }

    override fun serialize(encoder: Encoder, value: Enum<*>) {
        val index = values.indexOf(value)
        if (index == -1) {
            throw SerializationException("$value is not a valid enum ${descriptor.serialName}")
        }
        encoder.encodeEnum(descriptor, index)
    }

    override fun deserialize(decoder: Decoder): Enum<*> {
        val index = decoder.decodeEnum(descriptor)
        if (index !in values.indices) {
            throw SerializationException("$index is not among valid ${descriptor.serialName} enum values")
        }
        return values[index]
    }
}
