package com.dorsazo.data

import kotlinx.serialization.Serializable

/**
 * The envelope every api answer carries: status "ok" or "error", with the error's code and
 * message. The payload ("data") is read by the request's own parser.
 */
@Serializable
data class ApiResponse(
    val status: String = "",
    val code: Int = 0,
    val message: String = ""
)
