/*
 * Holds one content record for kotlinx.serialization, mapping snake_case JSON keys onto
 * properties. Every property has a default, so a key missing from the input decodes to an empty
 * string, zero or a null ext. Equality, hashing and the text form cover all twelve properties,
 * including the nested ExtData.
 */
package app.data2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name replaces the Kotlin class name in the serial descriptor, so that
 * name is what polymorphic encoding writes as the type discriminator.
 */
@Serializable
@SerialName("example.demo.data.ContentData")
class ContentData(
    @SerialName("scene_id")
    val sceneId: String = "",
    @SerialName("synctime")
    val synctime: Long = 0,
    @SerialName("subid")
    val subid: String = "",
    @SerialName("subject")
    val subject: String = "",
    @SerialName("ext_subject")
    var extSubject: String?="",
    @SerialName("target")
    val target: String?="",
    @SerialName("profile_pic")
    val profilePic: String = "",
    @SerialName("ext")
    private var ext: ExtData?=null,
    @SerialName("duration")
    var duration: Long = 0,
    @SerialName("ralsavel")
    val ralsaVel: String? = "",
    @SerialName("activityid")
    val activityId: String? = "",
    @SerialName("theme_wishid")
    val themeWishId: String? = ""

){
    /**
     * Compares the properties one by one and compares ext through ExtData.equals. A null string is
     * not equal to the empty-string default.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContentData) return false

        if (sceneId != other.sceneId) return false
        if (synctime != other.synctime) return false
        if (subid != other.subid) return false
        if (subject != other.subject) return false
        if (extSubject != other.extSubject) return false
        if (target != other.target) return false
        if (profilePic != other.profilePic) return false
        if (ext != other.ext) return false
        if (duration != other.duration) return false
        if (ralsaVel != other.ralsaVel) return false
        if (activityId != other.activityId) return false
        if (themeWishId != other.themeWishId) return false

        return true
    }

    /**
     * Folds the properties in the same order as equals, using multiplier 31. Nullable strings use
     * Kotlin's null-safe hashCode, which gives 0 for null. Because extSubject and duration are
     * var, changing either one after the object is used as a hash key strands the entry.
     */
    override fun hashCode(): Int {
        var result = sceneId.hashCode()
        result = 31 * result + synctime.hashCode()
        result = 31 * result + subid.hashCode()
        result = 31 * result + subject.hashCode()
        result = 31 * result + extSubject.hashCode()
        result = 31 * result + target.hashCode()
        result = 31 * result + profilePic.hashCode()
        result = 31 * result + (ext?.hashCode() ?: 0)
        result = 31 * result + duration.hashCode()
        result = 31 * result + ralsaVel.hashCode()
        result = 31 * result + activityId.hashCode()
        result = 31 * result + themeWishId.hashCode()
        return result
    }

    /**
     * Labels the values with their JSON key names and quotes only the non-nullable strings.
     */
    override fun toString(): String {
        return "ContentData(scene_id='$sceneId', synctime=$synctime, subid='$subid', subject='$subject', ext_subject=$extSubject, target=$target, profile_pic='$profilePic', ext=$ext, duration=$duration, ralsavel=$ralsaVel, activityid=$activityId, theme_wishid=$themeWishId)"
    }
}
