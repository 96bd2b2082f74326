package com.dorsazo.data

import kotlinx.serialization.Serializable

/**
 * One on/off period of the screen: the time of day it switches on and off ("HH:mm") and the week
 * days (1 = Monday .. 7 = Sunday) it applies to.
 */
@Serializable
data class OnOffs(
    @JvmField val on: String = "",
    @JvmField val off: String = "",
    @JvmField val days: List<Int> = emptyList()
)
