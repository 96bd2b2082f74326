/*
 * Supplies the page playlist for a looping Lottie page and passes each lifecycle callback to one
 * optional PageEventListener after the base class handles it. Callers store the content info, the
 * listener and the VideoLottieData beforehand. onCreateInitData serializes the matching
 * LottieContent to JSON and packs it into the init map with text and image values. onCreateItem
 * then hands that map to a new LottiePlayerPage. Cache state is reported from CacheManager
 * entries.
 */
package app.lottie.page

import app.cache2.CacheManager
import ashy.earl.player_normal.data.LottieTask
import app.data2.ContentData
import app.data2.VideoLottieData
import app.rensavel.ChannelManager
import app.resource.ResourceKey
import ashy.earl.torralix_page.core.PagePlaylist
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import torralix.TorralixPlayList
import torralix.content.TorralixContents

class LottiePageScheduler(
    private val cacheClient: CacheManager,
    private val channelManager: ChannelManager
) : PagePlaylist("KFCVideoLottiePageScheduler", "VideoLottiePageScheduler") {

    private var playbackInfo: ContentData? = null
    private var listener: PageEventListener? = null
    private var pageData: VideoLottieData? = null

    /**
     * Serializes without the version field of ResourceKey, so the JSON placed in the init map
     * carries no version; the rule applies only to serialization.
     */
    private var gson = GsonBuilder()
        .addSerializationExclusionStrategy(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes): Boolean {
                return f.declaringClass == ResourceKey::class.java && f.name == "version"
            }
            override fun shouldSkipClass(clazz: Class<*>?): Boolean {
                return false
            }
        })
        .create()

    fun setPlaybackInfo(info: ContentData?) {
        playbackInfo = info
    }

    fun setListener(listener: PageEventListener?) {
        this.listener = listener
    }

    fun setPageData(data: VideoLottieData) {
        pageData = data
    }

    interface PageEventListener {
        fun onPagePrepared(page: TorralixPlayList.PlayPage)
        fun onPageStart(page: TorralixPlayList.PlayPage, playing: ContentData?)
        fun onPageError(page: TorralixPlayList.PlayPage, start: Boolean, error: PlayError)
        fun onPageStop(page: TorralixPlayList.PlayPage)
    }

    override fun onPageStart(newPage: TorralixPlayList.PlayPage) {
        // Each callback runs the base handling first, then passes the same arguments to the
        // listener; playbackInfo is whatever setPlaybackInfo last stored, possibly null.
        super.onPageStart(newPage)
        listener?.onPageStart(newPage, playbackInfo)
    }

    override fun onPagePrepared(newPage: TorralixPlayList.PlayPage) {
        super.onPagePrepared(newPage)
        listener?.onPagePrepared(newPage)
    }

    override fun onPageStop(page: TorralixPlayList.PlayPage) {
        super.onPageStop(page)
        listener?.onPageStop(page)
    }

    override fun onPageError(page: TorralixPlayList.PlayPage, start: Boolean, error: PlayError) {
        super.onPageError(page, start, error)
        listener?.onPageError(page, start, error)
    }

    override fun getCacheState(content: ResourceKey): Int {
        // No entry, or any state other than 2 or 3, gives 2; state 2 gives 1 and state 3 gives 3.
        val cache = cacheClient.getCache(content.first, content.second) ?: return 2
        return when (cache.getState()) {
            2 -> 1
            3 -> 3
            else -> 2
        }
    }

    @Override
    override fun onCreateInitData(page: TorralixPlayList.PlayPage, ): HashMap<String, String>? {
        // Without page data from setPageData the item gets an empty map rather than null.
        val data = pageData ?: return hashMapOf<String, String>()
        // Requires a type and a non-zero id. The lookup key is type_id, so type "a" with id 5
        // gives "a_5". Absent content, or content that is not a LottieContent, gives an empty key.
        val cacheKey = if (data.mType.isNotEmpty() && data.mId != 0L) {
            val content = getContent(data.mType + "_" + data.mId)
            val lottieContent = content as? LottieTask.LottieContent
            if (lottieContent == null) "" else gson.toJson(lottieContent)
        } else {
            ""
        }
        // Text layers and image assets whose name equals one of these keys are swapped for the
        // mapped value by LottieItemView.remapKey; the JSON under lottie_cache_key is what
        // LottiePlayerPage.doPrepare parses.
        return hashMapOf(
            "一二三四五六七八九十" to data.selfName,
            "祝最爱的妈妈" to data.friendName,
            "kfcImageSwitch" to data.imageUrl,
            "lottie_cache_key" to cacheKey
        )
    }

    @Override
    override fun onCreateItem(
        id: String,
        duration: Long,
        initData: HashMap<String, String>?,
    ): PlayItem? {
        // The content key is built from the item's duration and id; if nothing is registered under
        // it, no item is created.
        val info = getContent(TorralixContents.TorralixContent.buildKey(duration, id))
        if (info == null) {
            return null
        }
        val content = info as TorralixContents.TorralixContent
        val group = ChannelManager.getInstance().getGroupInfo()

        // NTP is enabled when there is no group info or the group's client mode is not 2, and the
        // page loops its playback.
        return LottiePlayerPage(content, cacheClient, group == null || group.clientMode != 2, channelManager, initData).also {
            it.enableLooping()
        }
    }

    /** Public here: KfcManager stops the page play through it. */
    public override fun postStopPlayNow(reason: String) {
        super.postStopPlayNow(reason)
    }

}
