/*
 * Attaches one throwable to another as suppressed by looking up Throwable's addSuppressed method
 * reflectively, once, inside a lazily initialized private object.
 */
package app.throwables

import random.DefaultRandom
import random.Random

/**
 * @suppress
 * @hide
 */
public abstract class ThrowableSuppressor {
    public open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method exists, the safe call makes this a no-op and nothing is attached.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    public open fun createStrategy(): Random = DefaultRandom()

    private object SuppressedMethods {
        val addSuppressedMethod =
            Throwable::class.java.methods.firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
        val getSuppressedMethod =
            Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
