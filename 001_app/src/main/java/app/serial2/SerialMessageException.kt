package app.serial2

import kotlinx.serialization.SerializationException as SerialException

/**
 * Exception that can be thrown during serialization and deserialization.
 */
class SerialMessageException(message: String) : SerialException(message)
