package app.screen2

import app.json.JsonUtils
import ashy.earl.common.task.SupplierTask
import com.dorsazo.data.ConfigInfo
import com.dorsazo.data.OnOffs
import com.dorsazo.data.ResponseStatus
import com.dorsazo.data.ScreenInfo
import com.dorsazo.player.base.app.AppContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Turns the server's screen module (JSON values) into ScreenClient.ScreenListener calls on the
 * main thread, for both screen impls: the current values once connected, then every change.
 */
internal class ScreenModuleAdapter(private val listener: ScreenClient.ScreenListener) : IScreenCallback.Stub() {
    private val json: Json = JsonUtils.wrap(Json.Default)

    /** Hands the module's current values to the listener, then registers for changes. */
    fun attach(module: IScreenModule) {
        val info = module.screenInfo
        if (info != null) {
            onScreenInfoChanged(info, module.screenString ?: "")
        }
        module.onOffs?.let { onOnOffsChanged(it) }
        module.fetchState?.let { onFetchStateChanged(it) }
        module.configInfo?.let { onConfigChanged(it) }
        module.registerCallback(this)
    }

    override fun onScreenInfoChanged(info: String, str: String?) {
        val value = json.decodeFromString(ScreenInfo.serializer(), info)
        post { listener.onScreenInfoChanged(value, str ?: "") }
    }

    override fun onOnOffsChanged(onOffs: String) {
        val value = json.decodeFromString(ListSerializer(OnOffs.serializer()), onOffs)
        post { listener.onOnOffsChanged(value) }
    }

    override fun onFetchStateChanged(state: String) {
        val value = json.decodeFromString(ResponseStatus.serializer(), state)
        post { listener.onFetchStateChanged(value) }
    }

    override fun onConfigChanged(config: String) {
        val value = json.decodeFromString(ConfigInfo.serializer(), config)
        post { listener.onConfigChanged(value) }
    }

    override fun onConfigExtraInfo(key: String, info: String) {
        post { listener.onConfigExtraInfo(key, info) }
    }

    private fun post(action: () -> Unit) {
        AppContext.mainExecutor().postTask(SupplierTask(action))
    }
}
