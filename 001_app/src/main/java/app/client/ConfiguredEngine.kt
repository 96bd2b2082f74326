/*
 * Builds a Json whose construction registers an InstallAction, made from its configuration, into
 * its serializers module.
 */
package app.client

import app.serial2.InstallAction
import app.serialization.ContextualSerializerModule
import app.serialization.NoModule

internal class ConfiguredEngine(
    configuration: ThreadLocalState,
    module: ContextualSerializerModule,
) : Json(configuration, module) {
    init {
        @Suppress("LeakingThis")
        installPlugin()
    }

    private fun installPlugin() {
        // The NoModule instance is left untouched and gets no registration.
        if (serializersModule == NoModule.instance())
            return
        serializersModule.register(InstallAction(configuration))
    }
}
