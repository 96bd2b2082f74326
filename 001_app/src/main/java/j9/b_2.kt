package j9

import U8.c_2

/**
 * Sealed, so every subclass is known here and a when over it can be exhaustive.
 */
sealed class b_2 {
    abstract fun a(builder: d_2)
    abstract fun getContextual(
        type: c_2<*>,
        typedArguments: List<c9.b_2<*>> = emptyList()
    ): c9.b_2<*>
}
