package com.dorsazo.data

import android.os.SystemClock
import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class TimezoneInfo(
    @JvmField val networkToken: String = "",
    @JvmField val publicToken: String = "",
    @JvmField val zoneInfos: List<ZoneInfo> = emptyList(),
) {
    // Uptime at which this instance was created; not part of equals or copy
    val syncUptime: Long = SystemClock.uptimeMillis()

    /**
     * Returns the first zone whose source matches, or null when none does.
     */
    operator fun get(source: String): ZoneInfo? = zoneInfos.find { source == it.source }

    companion object {
        private val EMPTY = TimezoneInfo()
    }
}
