package app.serial

import kotlinx.serialization.KSerializer as Serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor as PrimitiveDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor as ValueType
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object StringSerializer : Serializer<String> {
    /**
     * The value travels as a single string primitive named "kotlin.String".
     */
    override val descriptor: ValueType = PrimitiveDescriptor("kotlin.String", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String = decoder.decodeString()

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
