/*
 * Wraps an enum's serial name and constants in an EnumSerializer, returned untyped.
 */
package app.serial

import kotlinx.serialization.KSerializer

internal object EnumSerializerFactory {
    fun create(name: String, values: Array<out Enum<*>>): KSerializer<*> =
        EnumSerializer(name, values)
}
