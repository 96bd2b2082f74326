package ashy.earl.player_normal.data

import app.resource.ResourceKey

/**
 * The lottie animations a screen plays: checkTag is the validator of the source it came from
 * (e.g. "etag-..."), contents the animations. A content is cached as the resource set named by its
 * type at its version: the animation json (url) and its images (imgUrls).
 */
data class LottieTask(
    @JvmField val checkTag: String,
    @JvmField val contents: List<LottieContent>
) {
    data class LottieContent @JvmOverloads constructor(
        @JvmField val type: String,
        @JvmField val id: Long,
        @JvmField val version: String,
        @JvmField val url: String,
        @JvmField val imgUrls: List<String> = emptyList()
    ) : ResourceKey(type, version) {
        /** The resource set the content is cached in. */
        val name: String
            get() = type

        /** The animation json's resource within that set. */
        val resourceKey: String
            get() = url
    }
}
