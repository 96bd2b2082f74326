/*
 * Serializable record of errors collected for one group and task, carrying timing figures and a
 * list of per-screen error entries; every field has a default, so absent keys decode to zero, an
 * empty string or an empty list.
 */
package torralix.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.sample.torralix_normal.data.TorralixError")
data class TorralixError internal constructor(
        val groupId: Long = 0,
        val taskId: Long = 0,
        val time: Long = 0,
        val played: Long = 0,
        val contentDuration: Long = 0,
        val errors: List<ErrorInfo> = emptyList()

) {

    @Serializable
    @SerialName("org.sample.torralix_normal.data.TorralixError.ErrorInfo")
    data class ErrorInfo internal constructor(
            val screenId: Long = 0,
            val type: String = "",
            val detail: String = ""
    )

}
