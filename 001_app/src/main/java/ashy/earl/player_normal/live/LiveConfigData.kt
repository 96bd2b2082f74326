/*
 * Holds one live-playback configuration as an immutable serializable record. Every property has a
 * default, so any key missing from decoded input becomes the empty string or -1.
 */
package ashy.earl.player_normal.live

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveConfigData(
    @JvmField val control: String = "",
    @JvmField val rtspUrl: String = "",
    @JvmField val screenId: Long = -1L,
    val sectionId: Long = -1L,
    val localScreenId: Long = -1L,
    val startDay: String = "",
    val endDay: String = "",
    val startTime: String = "",
    val endTime: String = "",
    @SerialName("last_version") val lastVersion: Long = -1,
) {
    /**
     * Prints last_version, which is the serialized key, rather than the property name lastVersion.
     */
    override fun toString(): String {
        return "LiveConfigData(control='$control', rtspUrl='$rtspUrl', screenId=$screenId, sectionId=$sectionId" +
            ", localScreenId=$localScreenId, startDay='$startDay', endDay='$endDay', startTime='$startTime'" +
            ", endTime='$endTime', last_version=$lastVersion)"
    }

    companion object {
        /**
         * Exposed as a plain static field to Java callers. Every property holds its default.
         */
        @JvmField
        val DEFAULT = LiveConfigData()
    }
}
