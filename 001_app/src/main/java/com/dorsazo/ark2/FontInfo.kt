package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name keeps the com.dorsazo.ark package. Both fields default empty.
 */
@Serializable
@SerialName("com.dorsazo.ark.FontInfo")
public data class FontInfo (val filename : String = "",
val content : String = "")
