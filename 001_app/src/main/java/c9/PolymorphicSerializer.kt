/*
 * Declares an extension on AbstractPolymorphicSerializer that returns no serializer: every call
 * throws NullPointerException, whatever encoder or value is passed.
 */
@file:JvmName("PolymorphicSerializerKt")

package c9

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import kotlinx.serialization.encoding.Encoder

@OptIn(InternalSerializationApi::class)
fun AbstractPolymorphicSerializer<*>.findPolymorphicSerializer(encoder: Encoder, value: Any): SerializationStrategy<*> =
    throw NullPointerException()
