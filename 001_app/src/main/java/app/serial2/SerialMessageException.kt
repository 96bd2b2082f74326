package app.serial2

/**
 * Exception that can be thrown during serialization and deserialization.
 */
class SerialMessageException(message: String) : SerialException(message)
