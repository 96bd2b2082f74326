package com.dorsazo.ark2

import kotlinx.serialization.Serializable

/**
 * One entry of animation.json. For kind "replacement", the layers named by the replacements cycle
 * through the products, one swap per effect duration.
 */
@Serializable
data class Animation2(
    @JvmField val kind: String = "",
    @JvmField val replacements: List<Replacement> = emptyList(),
    @JvmField val products: List<AnimationProduct> = emptyList(),
)

/** A product shown in a replacement slot: the render tree put in the slot's place. */
@Serializable
data class AnimationProduct(@JvmField val renderParams: RenderParams = RenderParams.emptyValue())

/** The layer id to swap and the effect of each swap. */
@Serializable
data class Replacement(
    @JvmField val id: String = "",
    @JvmField val effect: Effect = Effect.default,
)
