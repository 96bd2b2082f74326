package app.envconfig

import com.dorsazo.data.EnvInfo
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import kotlinx.serialization.json.Json

/**
 * The backend environment this player uses (the first of NetCore's env list, the one it selected),
 * as JSON for apps the player starts.
 */
class EnvConfigHelper private constructor() {
    class EnvConfig(@JvmField val name: String, @JvmField val data: String?)

    /** Null while NetCore has no env info within a second. */
    fun getEnvConfig(): EnvConfig? {
        return try {
            val env = NetCore.getInstance().getEnvInfo(1000).envList.firstOrNull() ?: return null
            EnvConfig(env.nameEn, Json.encodeToString(EnvInfo.Env.serializer(), env))
        } catch (e: NetCoreException) {
            null
        }
    }

    companion object {
        private val singleton by lazy { EnvConfigHelper() }

        @JvmStatic
        fun getInstance(): EnvConfigHelper = singleton
    }
}
