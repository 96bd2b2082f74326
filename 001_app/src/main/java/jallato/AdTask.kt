/*
 * Immutable pair of ad schedules and a version, compared by value.
 */
package jallato

import app.cover2.Zone

class AdTask(@JvmField val schedules: List<Zone>, @JvmField val version: Long) {

    /**
     * Equal when both the schedules lists and the versions match; AdDataHelper relies on this to
     * skip unchanged fetches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdTask) return false

        if (schedules != other.schedules) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = schedules.hashCode()
        result = 31 * result + version.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdTask(schedules=$schedules, version=$version)"
    }
}
