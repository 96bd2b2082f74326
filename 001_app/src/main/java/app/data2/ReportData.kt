/*
 * Serializable record of a scene action and its time, with the scene defaulting to
 * "birthday_theme".
 */
package app.data2

import kotlinx.serialization.Serializable

@Serializable
data class ReportData(
    private val scene_id: String = "",
    private val subid: String = "",
    private val act: String = "",
    private val act_time: Long = 0L,
    private val scene: String = "birthday_theme",
)
