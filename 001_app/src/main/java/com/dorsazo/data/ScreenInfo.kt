package com.dorsazo.data

import kotlinx.serialization.Serializable

/**
 * The screen as the server knows it: identity, binding to a shop and user, orientation and its
 * sub screens (further displays driven by this device).
 */
@Serializable
data class ScreenInfo(
    @JvmField val envToken: String = "",
    @JvmField val version: Int = 0,
    @JvmField val id: Long = 0,
    @JvmField val key: String = "",
    @JvmField val name: String = "",
    @JvmField val label: String = "",
    @JvmField val did: String = "",
    @JvmField val uid: Long = 0,
    @JvmField val orientation: Int = 0,
    @JvmField val supportRotate: Boolean = false,
    @JvmField val shopId: Long = 0,
    @JvmField val shopName: String = "",
    @JvmField val bind: Boolean = false,
    @JvmField val bindUid: Long = 0,
    @JvmField val joinGroup: Boolean = false,
    @JvmField val startPlay: Boolean = false,
    @JvmField val subScreenInfos: List<SubScreenInfo> = emptyList(),
    @JvmField val dualScreen: Boolean = false,
    @JvmField val displayNum: Int = 0
) {

    /** A sub screen: its id, key, the display it is shown on and its orientation. */
    @Serializable
    data class SubScreenInfo(
        @JvmField val id: Long = 0,
        @JvmField val key: String = "",
        @JvmField val displayNum: Int = 0,
        @JvmField val orientation: Int = 0
    )

    companion object {
        private val DEFAULT = ScreenInfo()

        /** The value held before anything is known; compared by identity. */
        @JvmStatic
        fun default(): ScreenInfo = DEFAULT

        @JvmStatic
        fun getDefault(): ScreenInfo = DEFAULT

        /** Orientation codes 1 to 4 are the four rotations (0, 90, 180, 270 degrees). */
        @JvmStatic
        fun orientationToString(orientation: Int): String = when (orientation) {
            1 -> "landscape"
            2 -> "portrait"
            3 -> "reverse-landscape"
            4 -> "reverse-portrait"
            else -> "unknown-$orientation"
        }
    }
}
