/*
 * Primitive serializer for Float, described as kotlin.Float of kind FLOAT, which passes values
 * straight to the encoder and reads them straight from the decoder.
 */
package app.serial

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object FloatSerializer : KSerializer<Float> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("kotlin.Float", PrimitiveKind.FLOAT)
    override fun serialize(encoder: Encoder, value: Float) { encoder.encodeFloat(value) }
    override fun deserialize(decoder: Decoder): Float = decoder.decodeFloat()
}
