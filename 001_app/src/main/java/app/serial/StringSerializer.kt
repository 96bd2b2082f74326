package app.serial

object StringSerializer : Serializer<String> {
    /**
     * The value travels as a single string primitive named "kotlin.String".
     */
    override val descriptor: ValueType = PrimitiveDescriptor("kotlin.String", PrimitiveKind.PRIMITIVE_STRING)
    override fun deserialize(decoder: Decoder): String = decoder.decodeString()

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
