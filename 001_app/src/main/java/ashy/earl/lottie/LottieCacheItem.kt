/*
 * Maps the cache manager's state for a playlist entry onto the playlist's own state code: no cache
 * entry or an unlisted state gives 2, state 2 gives 1, and state 3 stays 3.
 */
package ashy.earl.lottie

import ashy.earl.torralix_page.core.PagePlaylist
import app.cache2.CacheManager
import app.resource.ResourceKey
import ashy.earl.player_normal.data.LottieTask.LottieContent

abstract class LottieCacheItem(name: String, val mCacheClient: CacheManager) : PagePlaylist(name, "mainLottie") {
    override fun getCacheState(key: ResourceKey): Int {
        // Every content of these playlists is a LottieContent (setContents).
        val content = key as LottieContent
        val cache = mCacheClient.getCache(content.name, content.cacheKey) ?: return 2
        return when (cache.state) {
            2 -> 1
            3 -> 3
            else -> 2
        }
    }
}
