@file:JvmName("d_2")

package c9

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Encoder

/**
 * Always throws NullPointerException, so it never returns a strategy.
 */
fun g9.b_2<*>.a(encoder: Encoder, value: Any): SerializationStrategy<*> =
    throw NullPointerException()
