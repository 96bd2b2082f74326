package app.serial2

import app.serial.ElementReader
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Tracks read elements and whether the last unread element checked was required and nullable.
 */
class AbsentElementReader(descriptor: SerialDescriptor) {
    private var absent: Boolean = false

    private val reader: ElementReader = ElementReader(descriptor, ::readIfAbsent)

    /**
     * Returns whether the last unread element checked was required and nullable.
     */
    val isAbsent: Boolean
        get() = absent

    fun seek(index: Int) {
        reader.seek(index)
    }

    val position: Int get() = reader.position()

    private fun readIfAbsent(descriptor: SerialDescriptor, index: Int): Boolean {
        // Overwritten on every check, so isAbsent reflects only the latest element: true only when
        // it is required and its type accepts null.
        absent = !descriptor.isElementOptional(index) && descriptor.getElementDescriptor(index).isNullable
        return absent
    }
}
