/*
 * Wraps the single activityid value that ContentData holds under its ext key, with value-based
 * equality, hashing and text form.
 */
package app.data2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("example.demo.data.ExtData")
class ExtData(
    @SerialName("activityid")
    val activityId: String? = "",
){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExtData) return false

        if (activityId != other.activityId) return false

        return true
    }

    /**
     * A null activityId hashes to 0, which is consistent with equals treating two nulls as equal.
     */
    override fun hashCode(): Int {
        return activityId.hashCode()
    }

    override fun toString(): String {
        return "ExtData(activityid=$activityId)"
    }


}
