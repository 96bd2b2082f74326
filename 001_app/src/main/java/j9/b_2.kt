package j9

import kotlin.reflect.KClass as c_2
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModuleCollector as d_2

/**
 * Sealed, so every subclass is known here and a when over it can be exhaustive.
 */
sealed class b_2 {
    abstract fun a(builder: d_2)
    abstract fun getContextual(
        type: c_2<*>,
        typedArguments: List<KSerializer<*>> = emptyList()
    ): KSerializer<*>
}
