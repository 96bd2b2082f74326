/*
 * Turns per-page text into Lottie init data by splitting it into characters and centring them over
 * ten fixed template keys. Items are then built from cached Lottie content. The page-to-text map
 * comes from setPageHashMap.
 */
package ashy.earl.demo.danmaku.scheduler

import ashy.earl.lottie.LottieCacheItem
import ashy.earl.lottie.LxjManager.LxjLottieItem
import ashy.earl.player.PlayItem
import app.cache2.CacheManager
import ashy.earl.player_normal.data.LottieTask.LottieContent
import torralix.TorralixPlayList.PlayPage

class DanmakuLottiePageScheduler(cacheClient: CacheManager) :
    LottieCacheItem("DanmakuLottiePageScheduler", cacheClient) {

    private var pageHashMap: HashMap<PlayPage, String> = HashMap()

    override fun onCreateInitData(page: PlayPage): HashMap<String, String> {
        // Empty text gives no init data, while a page absent from the map falls through as empty
        // text and leaves every slot empty.
        if (pageHashMap[page]?.isEmpty() == true) {
            return HashMap()
        }
        // Splitting on an empty delimiter also yields an empty string at each end, so three
        // characters give five entries.
        val list = (pageHashMap[page] ?: "").split("")
        if (list.isEmpty()) {
            return HashMap()
        }
        val tempList = arrayOf("", "", "", "", "", "", "", "", "", "")
        // center the split text over the ten template slots
        var index = (10 - list.size) / 2 - 1
        if (index < 0) {
            index = 0
        }

        for (i in 0..9) {
            if (list.size == i) {
                break
            }
            tempList[i + index] = list[i]
        }

        return hashMapOf(
            "遇" to tempList[0],
            "见" to tempList[1],
            "你" to tempList[2],
            "的" to tempList[3],
            "那" to tempList[4],
            "天" to tempList[5],
            "我" to tempList[6],
            "很" to tempList[7],
            "戳" to tempList[8],
            "气" to tempList[9])
    }

    override fun onCreateItem(id: String, timestamp: Long, initData: HashMap<String, String>?): PlayItem? {
        // No cached content under this id and timestamp means no item is built.
        val data = (getContent("${id}_$timestamp") as LottieContent?) ?: return null
        return LxjLottieItem(
            mCacheClient, data,
            initData ?: emptyMap()
        )
    }

    override fun onPageStart(page: PlayPage) {
        super.onPageStart(page)
    }

    override fun onPageStop(page: PlayPage) {
        super.onPageStop(page)
    }

    override fun postStopPlayNow(reason: String) {
        super.postStopPlayNow(reason)
    }

    /**
     * Stores the caller's map itself, so later changes to it affect onCreateInitData.
     */
    fun setPageHashMap(hashMap: HashMap<PlayPage, String>) {
        this.pageHashMap = hashMap
    }

}
