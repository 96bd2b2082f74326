/*
 * Holds a serializable player screen setup: the server's screen info, a run level, per-sub-screen
 * join flags, an auto-start flag and a list of string maps describing deployed services. When an
 * instance is built, transient fields derive a short token from the server's env token and turn
 * the deploy list into typed DeployInfo objects keyed by name. Any service missing from that list
 * falls back to its default instance. Companion helpers turn booleans and run levels into status
 * strings and codes. DeployInfo.combine goes the other way, turning typed entries back into maps
 * of the shape parseAll reads.
 */
package app.data

import com.dorsazo.data.ScreenInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.dorsazo.player.base.data.PlayerScreenInfo")
data class PlayerScreenInfo(
    @JvmField val serverInfo: ScreenInfo = ScreenInfo.Companion.default(),
    @JvmField val runLevel: String = "basic",
    @JvmField val torralixJoined: Boolean = false,
    @JvmField val subInfos: List<SubInfo> = emptyList(),
    @JvmField val autoStart: Boolean = false,
    val deployInfoList: List<Map<String, String>> = emptyList(),
) {
    @Serializable
    @SerialName("com.dorsazo.player.base.data.PlayerScreenInfo.SubInfo")
    data class SubInfo(val id: Long = 0, val joined: Boolean = false) {
        companion object
    }

    /**
     * Gives the first server sub-screen whose id matches, or null if none does; findSubInfo does
     * the same over the local join flags.
     */
    fun findSubScreenInfo(subScreenId: Long): ScreenInfo.SubScreenInfo? {
        return serverInfo.subScreenInfos.find { it.id == subScreenId }
    }

    fun findSubInfo(subScreenId: Long): SubInfo? {
        return subInfos.find { it.id == subScreenId }
    }

    /**
     * Transient fields are left out of the serialized form and are recomputed from the constructor
     * values each time an instance is built, including after deserialization.
     */
    @Transient
    @JvmField val token = serverInfo.envToken.extractToken()

    /**
     * This must stay declared above the four typed fields below: property initializers run in
     * declaration order, so those fields read infoMap after it is set.
     */
    @Transient
    val infoMap = DeployInfo.parseAll(deployInfoList)
    /**
     * parseAll stores only a QXTianInfo under "qxt", so the cast matches; a missing key yields
     * null and the default.
     */
    @Transient
    @JvmField val qxtInfo =
        infoMap["qxt"] as QXTianInfo?
            ?: QXTianInfo.default
    @Transient
    @JvmField val qdamaInfo =
        infoMap["qdm"] as QdamaInfo?
            ?: QdamaInfo.default
    @Transient
    @JvmField val callNumInfo =
        infoMap["callnum"] as CallNumInfo?
            ?: CallNumInfo.default
    @Transient
    @JvmField val callServiceInfo =
        infoMap["callservice"] as CallServiceInfo?
            ?: CallServiceInfo.default

    companion object {
        @JvmStatic
        val defaultSerializer: KSerializer<PlayerScreenInfo> = serializer()

        @JvmStatic
        fun creator(): KSerializer<PlayerScreenInfo> = defaultSerializer

        // Keeps the part of the env token before "--", or else before '-'.
        private fun String.extractToken(): String {
            // "--" is checked before the single dash: "a-b--c" gives "a-b", while checking '-'
            // first would give "a". "abc-x" gives "abc", and a token with no dash is returned
            // whole.
            val index = indexOf("--")
            if (index != -1) {
                return substring(0, index)
            }
            val dashIndex = indexOf('-')
            if (dashIndex != -1) {
                return substring(0, dashIndex)
            }
            return this
        }

        @JvmStatic
        fun Boolean.bindStatus(): String {
            return if (this) "bind" else "unbind"
        }

        @JvmStatic
        fun bindStateName(bind: Boolean): String = bind.bindStatus()

        @JvmStatic
        fun Boolean.joinStatus(): String {
            return if (this) "joined" else "not-join"
        }

        // Unknown levels count as "basic".
        @JvmStatic
        fun runLevelCode(level: String): Int {
            // For example, "full" gives 3, while "" or "FULL" give 2, the same code as "basic".
            return when (level) {
                "low" -> 1
                "full" -> 3
                "basic" -> 2
                "function" -> 4
                else -> 2
            }
        }

        @JvmStatic
        fun Boolean.startStopStatus(): String {
            return if (this) "start" else "stop"
        }
    }

    sealed class DeployInfo {
        abstract fun toMap(): Map<String, Any?>

        companion object {
            // An entry with no "name" key or an unknown name is skipped. If two entries share a
            // name, the later one replaces the earlier.
            fun parseAll(res: List<Map<String, Any?>>): Map<String, DeployInfo> {
                val map = hashMapOf<String, DeployInfo>()
                res.forEach {
                    val name = it["name"] as String? ?: return@forEach
                    val info =
                        when (name) {
                            "callservice" -> CallServiceInfo.fromMap(it)
                            "qdm" -> QdamaInfo.fromMap(it)
                            "qxt" -> QXTianInfo.fromMap(it)
                            "callnum" -> CallNumInfo.fromMap(it)
                            else -> null
                        }
                    if (info != null) map.set(name, info)
                }
                return map
            }

            @JvmStatic
            fun combine(vararg deployInfo: DeployInfo?): List<Map<String, Any?>> {
                return deployInfo.filterNotNull().map { it.toMap() }
            }
        }
    }

    data class QXTianInfo(@JvmField val token: String = "", @JvmField val sn: String = "") : DeployInfo() {
        override fun toMap(): Map<String, Any> {
            return mapOf("name" to "qxt", "token" to token, "sn" to sn)
        }

        companion object {
            val default = QXTianInfo()

            /**
             * Missing keys become empty strings; present values are cast to String.
             */
            fun fromMap(map: Map<String, Any?>) =
                QXTianInfo((map["token"] ?: "") as String, (map["sn"] ?: "") as String)
        }
    }

    data class QdamaInfo(@JvmField val ip1: String = "", @JvmField val ip2: String = "", @JvmField val ip3: String = "") :
        DeployInfo() {
        override fun toMap(): Map<String, Any> {
            return mapOf(
                "name" to "qdm",
                "ip1" to ip1,
                "ip2" to ip2,
                "ip3" to ip3,
            )
        }

        companion object {
            val default = QdamaInfo()

            fun fromMap(map: Map<String, Any?>) =
                QdamaInfo(
                    (map["ip1"] ?: "") as String,
                    (map["ip2"] ?: "") as String,
                    (map["ip3"] ?: "") as String,
                )
        }
    }

    data class CallNumInfo(
        @JvmField val enable: Boolean = false,
        @JvmField val requestGap: Int = 0,
        @JvmField val urls: List<String> = listOf(),
        @JvmField val storeId: String = "",
    ) : DeployInfo() {
        /**
         * Every value is written as a string so the map fits a String-to-String list. For example,
         * urls ["a","b"] becomes "a, b", and fromMap's split and trim turn it back into ["a","b"].
         */
        override fun toMap(): Map<String, Any> {
            return mapOf(
                "name" to "callnum",
                "enable" to enable.toString(),
                "requestGap" to requestGap.toString(),
                "urls" to urls.joinToString(),
                "storeId" to storeId,
            )
        }

        companion object {
            val default = CallNumInfo()

            /**
             * enable is true only for the exact string "true". A non-numeric or missing requestGap
             * gives 0. Blank pieces of urls are dropped, so "" yields an empty list.
             */
            fun fromMap(map: Map<String, Any?>) =
                CallNumInfo(
                    enable = map["enable"] == "true",
                    requestGap = (map["requestGap"] as String?)?.toIntOrNull() ?: 0,
                    urls = (map["urls"] as String?)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: listOf(),
                    storeId = (map["storeId"] ?: "") as String,
                )
        }
    }

    data class CallServiceInfo(
        @JvmField val enable: Boolean = false,
        @JvmField val url: String = "",
        @JvmField val duration: String = "",
    ) : DeployInfo() {
        override fun toMap(): Map<String, Any> {
            return mapOf(
                "name" to "callservice",
                "enable" to enable.toString(),
                "url" to url,
                "duration" to duration,
            )
        }

        companion object {
            val default = CallServiceInfo()

            /**
             * As in CallNumInfo, enable needs the exact string "true", and missing url or duration
             * values become empty strings.
             */
            fun fromMap(map: Map<String, Any?>) =
                CallServiceInfo(
                    enable = map["enable"] == "true",
                    url = (map["url"] ?: "") as String,
                    duration = (map["duration"] ?: "") as String,
                )
        }
    }
}
