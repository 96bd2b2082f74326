/*
 * Sealed module type whose subclasses hand their registered serializers to a collector and look up
 * contextual serializers by class.
 */
package j9

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.SerializersModuleCollector

sealed class SerializersModule {
    abstract fun dumpTo(collector: SerializersModuleCollector)
    abstract fun getContextual(
        type: KClass<*>,
        typedArguments: List<KSerializer<*>> = emptyList()
    ): KSerializer<*>
}
