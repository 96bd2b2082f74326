/*
 * Holds one piece of serializable text with its id, layout input, margin, original width and
 * original text, plus render results that are attached after construction through the mutable
 * children and render-param fields. Equality, hashing and the string form cover only the five
 * constructor values, so two instances with different render results still compare equal. The
 * companion hands out one shared default instance.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.ark.TextData")
class TextData (
    @JvmField val id: String = "",
    @JvmField val layoutInput: LayoutInput = LayoutInput.getDefault(),
    val margin: Margin = Margin.getDefault(),
    var originalWidth: Float = 0f,
    @JvmField var originalText: String = ""
) {

    /**
     * Starts empty and is filled in later; like both render-param fields, it is ignored by equals
     * and hashCode.
     */
    @JvmField var children = listOf<RenderParams>()
    @JvmField var renderParams = RenderParams.emptyValue()
    @JvmField var childrenRenderParams = RenderParams.emptyValue()

    // children and render params are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextData) return false

        if (id != other.id) return false
        if (layoutInput != other.layoutInput) return false
        if (margin != other.margin) return false
        // compareTo is used instead of == so that NaN equals NaN and 0f differs from -0f, which
        // keeps equals consistent with Float.hashCode.
        if (originalWidth.compareTo(other.originalWidth) != 0) return false
        if (originalText != other.originalText) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + layoutInput.hashCode()
        result = 31 * result + margin.hashCode()
        result = 31 * result + originalWidth.hashCode()
        result = 31 * result + originalText.hashCode()
        return result
    }

    override fun toString(): String {
        return "TextData(id=$id, layoutInput=$layoutInput, margin=$margin, originalWidth=$originalWidth, originalText=$originalText)"
    }

    companion object {
        // Shared instance with all default values
        private val defaultInstance = TextData()

        /**
         * Every caller receives the same object, so writing to its var fields changes what all
         * other callers see.
         */
        fun getDefault(): TextData {
            return defaultInstance
        }
    }
}
