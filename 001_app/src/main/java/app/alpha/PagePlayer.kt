/*
 * Coordinates playing one patched page through ChannelManager messages, and registers both the
 * requesting client module and the playing server module. requestPage sends a type 152 play
 * request whose token is the request time, and arms a 2000 ms timeout. The receiving side plays
 * the page that init patched, using the PageAdapter scheduler, and answers with a 154 ack. It
 * sends a 153 result when the page ends or fails. Acks and results are matched against the pending
 * token, and they cancel the timeout, clear the request state and report to AlphaPlayer. pageUrl
 * and pageCache are shared with the adapter, which builds local video items only while they are
 * set.
 */
package app.alpha

import android.util.Log
import app.cache2.CacheManager
import app.cache2.CacheManager2
import app.core.Logger2
import app.rensavel.ChannelManager
import app.recommend.RecommendController
import app.recommend2.RecommendTasks
import app.resource.ResourceKey
import app.screen.net.MessageHandler
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.torralix_page.core.PageItem
import ashy.earl.torralix_page.normal.player.BasePageScheduler
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import com.dorsazo.player.base.app.AppBase
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import torralix.TorralixPlayList
import torralix.content.TorralixContents.TorralixContent
import app.json.JsonCodec
import com.dorsazo.player.base.app.AppContext

class PagePlayer private constructor() : AppBase() {
    /**
     * Token of the pending request, set to the send time in milliseconds; 0 means none, and onAck
     * and onPlayResult drop any message whose token differs.
     */
    private var requestTime = 0L
    private var pageUrl: GetAlphasRequest.ExtraAlpha? = null
    private var pageCache: CacheManager? = null
    private var timeoutTask: Task? = null
    private val channel = MessageChannel()
    /**
     * Token of the page this side is playing for a remote request, echoed in 153 results; 0 means
     * there is nothing to report, which reportPlayError checks.
     */
    private var playingToken = 0L
    /**
     * Page found and patched by loadCurrentPage during init; while it is null, every play request
     * is answered with a "Page not found" result.
     */
    private var currentPage: TorralixPlayList.PlayPage? = null

    @Serializable
    @SerialName("com.dorsazo.extra_alpha.PageAdapter.MsgPlay")
    private data class MsgPlay(
        val token: Long = 0L,
    )

    @Serializable
    @SerialName("com.dorsazo.extra_alpha.PageAdapter.MsgPlayResult")
    private data class MsgPlayResult(
        val token: Long = 0L,
        val error: String = "",
    )

    @Serializable
    @SerialName("com.dorsazo.extra_alpha.PageAdapter.MsgAck")
    private data class MsgAck(
        val token: Long = 0,
        val action: String = ""
    )

    /**
     * Turns UTF-8 JSON bytes into a T and back; encode casts without checking, so the object sent
     * under this type number must be a T or a ClassCastException is thrown.
     */
    private class PagePlayCodec<T : Any>(
        private val serializer: KSerializer<T>
    ): MessageHandler<Any> {
        override fun decode(data: ByteArray, offset: Int, length: Int): Any {
            val str = String(data, offset, length, Charsets.UTF_8)
            return JsonCodec
                .create(Json.Default)
                .decode(serializer, str)
        }

        override fun encode(obj: Any): ByteArray {
            val str = JsonCodec
                .create(Json.Default)
                .encode(serializer, obj as T)
            return str.toByteArray()
        }
    }

    /**
     * Same JSON conversion as PagePlayCodec, registered for type 153 results.
     */
    private class PagePlayResultCodec<T : Any>(
        private val serializer: KSerializer<T>
    ): MessageHandler<Any> {
        override fun decode(data: ByteArray, offset: Int, length: Int): Any {
            val str = String(data, offset, length, Charsets.UTF_8)
            return JsonCodec
                .create(Json.Default)
                .decode(serializer, str)
        }

        override fun encode(obj: Any): ByteArray {
            val str = JsonCodec
                .create(Json.Default)
                .encode(serializer, obj as T)
            return str.toByteArray()
        }
    }

    /**
     * Same JSON conversion as PagePlayCodec, registered for type 154 acks.
     */
    private class PageAckCodec<T : Any>(
        private val serializer: KSerializer<T>
    ): MessageHandler<Any> {
        override fun decode(data: ByteArray, offset: Int, length: Int): Any {
            val str = String(data, offset, length, Charsets.UTF_8)
            return JsonCodec
                .create(Json.Default)
                .decode(serializer, str)
        }

        override fun encode(obj: Any): ByteArray {
            val str = JsonCodec
                .create(Json.Default)
                .encode(serializer, obj as T)
            return str.toByteArray()
        }
    }

    private inner class PlayerHandler : ChannelManager.ServerModule() {
        override fun onActiveChanged(active: Boolean) { }

        override fun handleServerMsg(type: Int, msg: Any): Boolean {
            // Type 153 results are consumed here, while type 154 acks are handled and then still
            // passed on to the base module.
            if (type == 153) {
                onPlayResult(msg as MsgPlayResult)
                return true
            } else if (type == 154) {
                onAck(msg as MsgAck)
            }
            return super.handleServerMsg(type, msg)
        }
    }

    private inner class MessageChannel : ChannelManager.ClientModule() {
        private var client: ChannelManager.ClientInfo2? = null

        override fun onActivated(clients: MutableList<ChannelManager.ClientInfo2>) { }

        override fun onDeactivated() {
            client = null
        }

        override fun handleClientMsg(
            clientInfo: ChannelManager.ClientInfo2,
            type: Int,
            msg: Any
        ): Boolean {
            if (type == 152) {
                // Remembers the sender so that later acks and results from playPageById and the
                // adapter go back to it.
                client = clientInfo
                val playMsg = msg as MsgPlay
                playPageById(playMsg.token)
                return true
            }
            return super.handleClientMsg(clientInfo, type, msg)
        }

        override fun onServerStarted() { }

        override fun onServerStopped() { }

        fun send(type: Int, msg: Any) {
            // Drops the message when no client has sent a play request yet, or after deactivation
            // has cleared it.
            val client = client ?: return
            sendToClient(client, type, msg)
        }
    }

    private inner class PageAdapter : BasePageScheduler(
        CacheManager2.getInstance().getOwnerCache("recommend_interaction"),
        "ExtraAlpha", "extra", ChannelManager.getInstance()
    ) {

        override fun getCacheState(it: TorralixContent): Int {
            Log.d("TAG", "getCacheState() called with: it = $it")
            // Content of the local section type reports state 1 without asking the base scheduler.
            if (it.sectionType == SECTION_TYPE) {
                return 1
            }
            return super.getCacheState(it)
        }

        override fun onCreateItem(sectionType: String, afterConsume: Long): PlayItem? {
            // Local copies of the mutable fields let the null checks smart-cast; once reset has
            // cleared them, the base scheduler builds the item.
            val url = pageUrl
            val cache = pageCache
            if (sectionType == SECTION_TYPE && url != null && cache != null) {
                return ExtraAlphaScheduler.AlphaVideoItem(url, cache, true)
            }
            return super.onCreateItem(sectionType, afterConsume)
        }

        override fun onPageError(
            page: TorralixPlayList.PlayPage?,
            startedAlpha: Boolean,
            error: PlayError?
        ) {
            super.onPageError(page, startedAlpha, error)
            // Errors without a PlayError get only the base handling.
            if (error == null) return
            reportPlayError(error)
        }

        override fun onPagePlayEnd(page: TorralixPlayList.PlayPage?) {
            super.onPagePlayEnd(page)
            // Reports success with the current playingToken; unlike reportPlayError, this does not
            // check or clear the token.
            channel.send(153, MsgPlayResult(playingToken, ""))
        }
    }

    private val handler = PlayerHandler()
    private val messenger = ChannelManager.getInstance()
    private val adapter = PageAdapter()

    /**
     * Runs after handler, messenger and adapter are set, because Kotlin runs property initializers
     * and init blocks in textual order; type numbers 152, 153 and 154 map to play request, result
     * and ack.
     */
    init {
        messenger.addClientModule(channel)
        messenger.addServerModule(handler)
        messenger.registerMsgHandler(
            152, PagePlayCodec(MsgPlay.serializer())
        )
        messenger.registerMsgHandler(
            153, PagePlayResultCodec(MsgPlayResult.serializer())
        )
        messenger.registerMsgHandler(
            154, PageAckCodec(MsgAck.serializer())
        )
    }

    private fun reportPlayError(error: PlayError) {
        // One error is reported per play: clearing the token makes later errors return here, and
        // the scheduler is then told to stop with no pages.
        if (playingToken == 0L) return
        channel.send(153, MsgPlayResult(playingToken, error.toString()))
        playingToken = 0
        adapter.playPages(null, 0, 0, "stop")
    }

    private fun playPageById(token: Long) {
        val page = currentPage
        // Without a patched page the request fails at once and no ack is sent, so the requester
        // learns of it from the 153 result rather than from the timeout.
        if (page == null) {
            channel.send(153, MsgPlayResult(token, "Page not found"))
            return
        }
        // The ack is sent after playback starts and echoes the requester's token, so a request
        // with token T gets MsgAck(T, "play").
        playingToken = token
        adapter.playPages(listOf(page), 1, 0, "main-client")
        channel.send(154, MsgAck(token, "play"))
    }

    private fun onPlayResult(msg: MsgPlayResult) {
        // After reset, requestTime is 0, so results for an older or timed-out request are dropped;
        // a result with token 0 still stops at the pageUrl check.
        if (requestTime != msg.token) return
        val url = pageUrl ?: return
        reset()
        // An empty error string means the page played to its end.
        if (msg.error.isNotEmpty()) {
            AlphaPlayer.getInstance().finishPlay(url, msg.error)
        } else {
            AlphaPlayer.getInstance().finishPlay(url)
        }
    }

    private fun onTimeout() {
        // Fires 2000 ms after requestPage unless a matching ack or a reset cancelled the task
        // first.
        val url = pageUrl ?: return
        reset()
        AlphaPlayer.getInstance().finishPlay(url, "Wait page play ack timeout")
    }

    private fun onAck(msg: MsgAck) {
        // An ack only stops the timeout; the request state stays until a 153 result arrives.
        if (requestTime != msg.token) {
            return
        }
        timeoutTask?.run {
            cancel()
            timeoutTask = null
        }
    }

    // Returns the first page holding a "scenicSpots" section, after swapping that section for the local one.
    private fun findAndPatchPage(task: RecommendTasks?): TorralixPlayList.PlayPage? {
        // Walks tasks, contents, page resources, pages and tiles, skipping null or empty levels;
        // because forEach is inline, the return inside it leaves the whole function at the first
        // match.
        task?.tasks?.forEach { task ->
            val contents = task.newAction?.contents ?: return@forEach
            contents.forEach { content ->
                val resources = content.pageResources
                if (resources.isNullOrEmpty()) return@forEach
            resources.forEach inner@ { p ->
                val pages = p.pages
                if (pages.isNullOrEmpty()) return@inner
                    pages.forEach pageForEach@ { page ->
                        val tiles = page.tiles
                        if (tiles.isNullOrEmpty()) return@pageForEach
                        tiles.forEach tilesForEach@ { tile ->
                            val sections = tile.sections ?: return@tilesForEach
                            if (sections.isNullOrEmpty()) return@tilesForEach
                            val foundIdx = sections.indexOfFirst { section ->
                                section.sectionType == "scenicSpots"
                            }
                            // Replaces the section inside the task's own list, keeping its
                            // duration but giving it SECTION_ID, so the returned page carries the
                            // local section.
                            if (foundIdx != -1) {
                                val section = sections[foundIdx]
                                sections[foundIdx] = TorralixPlayList.SectionInfo(
                                    SECTION_ID,
                                    SECTION_TYPE,
                                    section.duration
                                )
                                return page
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    private fun loadCurrentPage() {
        val task = RecommendController.getInstance().contentFetcher.playTask
        // A null play task, or one without a matching section, leaves currentPage null.
        currentPage = findAndPatchPage(task)
    }

    fun requestPage(
        url: GetAlphasRequest.ExtraAlpha,
        cache: CacheManager,
    ) {
        // A new request replaces any pending one: its timeout is cancelled, and the new token
        // makes replies to the old one stop matching.
        timeoutTask?.cancel()
        requestTime = System.currentTimeMillis()
        pageUrl = url
        pageCache = cache
        messenger.sendMsgToServer(152, MsgPlay(requestTime))
        // This task is cancelled only by a matching ack, a new request or reset.
        timeoutTask = AppContext.taskExecutor.postTaskDelayed(SupplierTask {
            onTimeout()
        }, 2000)
    }

    private fun reset() {
        requestTime = 0
        // Clearing pageUrl also makes the adapter stop creating local video items.
        pageUrl = null
        pageCache = null
        timeoutTask?.run {
            cancel()
            timeoutTask = null
        }
    }

    private fun maybeInitContent() {
        val tasks = RecommendController.getInstance().contentCache.currentContent
        val rawContents = tasks?.vsContents
        val finalList = ArrayList<ResourceKey>()
        if (rawContents != null) {
            // Cached contents are cast to a ResourceKey list without a check.
            finalList.addAll(rawContents as List<ResourceKey>)
        }
        // The local section entry is appended on every call, even when no cached content exists,
        // so the scheduler's list always holds a SECTION_TYPE item.
        finalList.add(
            TorralixContent(0, 0L, SECTION_ID, SECTION_TYPE, 0f, "", ArrayList<Any>(), null, null, 0L, 0L)
        )
        val logMsg = "contents:$finalList"
        if (Logger2.isLoggable("ddd", Log.ERROR)) {
            Logger2.e("ddd", null, logMsg)
        }
        adapter.setContents(finalList)
    }

    override fun init() {
        // Patching the page comes before seeding contents, and both read RecommendController
        // state.
        markInited()
        loadCurrentPage()
        maybeInitContent()
    }

    override fun start() {
        // init reads RecommendController's fetcher and cache, and that controller is the one named
        // here through initAfter.
        initAfter(RecommendController.getInstance())
    }

    fun getAdapter(): PageItem { return adapter }

    companion object {
        private const val SECTION_ID = 2333L
        private const val SECTION_TYPE = "scenicSpots"

        /**
         * The private constructor and this synchronized lazy value mean the init block registers
         * the modules and codecs only once.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PagePlayer() }

        @JvmStatic
        val instance: PagePlayer
            get() = lazyInstance.value
    }
}
