package app.serial

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder

/**
 * Tracks which elements of a class were read. seek marks one as read; position() walks the
 * unread ones in order, marking each, and returns the first that readIfAbsent accepts
 * (DECODE_DONE when none is left).
 */
class ElementReader(
    private val descriptor: SerialDescriptor,
    private val readIfAbsent: (SerialDescriptor, Int) -> Boolean
) {
    private val read = BooleanArray(descriptor.elementsCount)

    fun seek(index: Int) {
        read[index] = true
    }

    fun position(): Int {
        for (index in read.indices) {
            if (read[index]) continue
            read[index] = true
            if (readIfAbsent(descriptor, index)) return index
        }
        return CompositeDecoder.DECODE_DONE
    }
}
