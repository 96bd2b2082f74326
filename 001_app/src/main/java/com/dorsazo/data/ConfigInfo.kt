package com.dorsazo.data

import kotlinx.serialization.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen configs from the server, a JSON text per key ("default_play", "color_filter",
 * "shop_info", ...).
 */
@Serializable
data class ConfigInfo(@JvmField val configs: Map<String, String> = emptyMap()) {

    /** The config under key as JSON; null when absent or not a JSON object. */
    fun get(key: String): JSONObject? {
        val text = configs[key] ?: return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }

    companion object {
        private val DEFAULT = ConfigInfo()

        @JvmStatic
        fun getDefault(): ConfigInfo = DEFAULT
    }
}
