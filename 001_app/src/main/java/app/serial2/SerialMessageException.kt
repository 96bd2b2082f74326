package app.serial2

import kotlinx.serialization.SerializationException

/**
 * Exception that can be thrown during serialization and deserialization.
 */
class SerialMessageException(message: String) : SerializationException(message)
