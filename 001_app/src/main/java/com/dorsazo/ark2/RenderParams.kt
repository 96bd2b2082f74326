package com.dorsazo.ark2

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One node of the render tree in render-params.json: its type picks the layer ("region", "image",
 * "rect", "textarea", "video"; "graph", "text" and "path" inside a textarea). Sizes of -1 mean unset.
 * The text fields and sizes are vars because a price-bound text layer restyles its nodes in place.
 */
@Serializable
data class RenderParams(
    @JvmField val type: String = "",
    @JvmField val data: Data = Data.empty(),
    @JvmField var width: Float = -1f,
    @JvmField var height: Float = -1f,
    @JvmField val transform: Transforms = Transforms(),
    @JvmField val box: Box = Box.ZERO,
    @JvmField val clip: Box = Box.ZERO,
    @JvmField val aspect: Box = Box.ZERO,
    @JvmField val opacity: Float = -1f,
    @JvmField val fill: Fill = Fill.default,
    @JvmField val image: String = "",
    @JvmField val video: String = "",
    @JvmField var text: String = "",
    @JvmField var fontSize: Float = 0f,
    @JvmField var fontFamily: String = "",
    @JvmField val commands: List<Command> = emptyList(),
    @JvmField val clipPath: List<ClipPath> = emptyList(),
    @JvmField val children: List<RenderParams> = emptyList(),
) {
    companion object {
        private val EMPTY = RenderParams()

        /** The one shared empty node, compared by identity. */
        @JvmStatic
        fun emptyValue(): RenderParams = EMPTY
    }
}

/**
 * A node's transform list, applied first to last, and the affine matrix [a, b, c, d, tx, ty] they
 * compose to. Only "matrix" entries (six parameters) take part. The matrix is computed once and
 * may be adjusted in place by the layers.
 */
@Serializable
data class Transforms(@JvmField val entries: List<Transform> = emptyList()) {
    @Transient
    @JvmField
    val affine: Affine = Affine(compose(entries))

    companion object {
        @JvmField
        val NONE = Transforms()

        private fun compose(entries: List<Transform>): FloatArray {
            var m = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)
            for (t in entries) {
                if (t.type != "matrix" || t.parameters.size < 6) {
                    continue
                }
                val p = t.parameters
                // m then p: the point goes through p's parent frame m.
                m = floatArrayOf(
                    m[0] * p[0] + m[2] * p[1],
                    m[1] * p[0] + m[3] * p[1],
                    m[0] * p[2] + m[2] * p[3],
                    m[1] * p[2] + m[3] * p[3],
                    m[0] * p[4] + m[2] * p[5] + m[4],
                    m[1] * p[4] + m[3] * p[5] + m[5],
                )
            }
            return m
        }
    }
}

/** A 2D affine matrix as [a, b, c, d, tx, ty]. */
class Affine(@JvmField val matrix: FloatArray)

/** render-params.json: the design size and the root region. */
@Serializable
data class Root(
    @JvmField val width: Float = 0f,
    @JvmField val height: Float = 0f,
    @JvmField val entry: RenderParams = RenderParams.emptyValue(),
)
