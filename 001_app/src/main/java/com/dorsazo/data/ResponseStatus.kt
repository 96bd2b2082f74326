package com.dorsazo.data

import kotlinx.serialization.Serializable

/**
 * The state of the server's last screen info fetch: status "ok", "error" or "none" (not fetched
 * yet), with the error's code and message.
 */
@Serializable
data class ResponseStatus(
    @JvmField val status: String = "none",
    @JvmField val code: Int = 0,
    @JvmField val message: String = ""
) {
    companion object {
        private val DEFAULT = ResponseStatus()

        @JvmStatic
        fun getDefault(): ResponseStatus = DEFAULT
    }
}
