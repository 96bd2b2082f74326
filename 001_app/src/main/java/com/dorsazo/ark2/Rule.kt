package com.dorsazo.ark2

import kotlinx.serialization.Serializable

/** A layout rule of a text's LayoutInput; nothing reads its content. */
@Serializable
class Rule
