/*
 * Pairs a type string with a float parameter array, and its equals and hashCode compare the
 * array's contents rather than its identity.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.ark.Transform")
class Transform (
    val type: String = "",
    var parameters: FloatArray = FloatArray(0)
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Transform

        if (type != other.type) return false
        // With contentEquals, two arrays holding the same values in the same order match even when
        // they are separate arrays.
        if (!parameters.contentEquals(other.parameters)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        // parameters is a var, so assigning a new array changes this hash while the object sits in
        // a hash-based collection.
        result = 31 * result + parameters.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "Transform(type=$type, parameters=${parameters.contentToString()})"
    }

    companion object {
        private val empty: Transform = Transform("", FloatArray(0))
        val identity = Transform("matrix", floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f))
    }
}
