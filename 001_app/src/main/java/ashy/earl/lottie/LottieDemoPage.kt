/*
 * Runs a Lottie animation demo across a group of screens. Config changes in the demo_lotties block
 * and IM messages with the "luckin:" prefix pick an animation/product pair, which is looked up in
 * a fixed LottieContent catalog. On the server-mode device, updatePagePlay then builds a page with
 * one tile per connected client and hands it to DemoPageScheduler. The scheduler creates a
 * LottieItem for each tile; the item loads the composition off the main thread, swaps in product
 * bitmaps and shifts its view so each screen shows its own slice. The callbacks share the
 * animation/image fields, demoEnabled and currentIndex, and updatePagePlay does nothing until
 * refreshCurrentIndex has set currentIndex.
 */
package ashy.earl.lottie

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.torralix_page.core.PagePlaylist
import ashy.earl.torralix_page.core.PageItem
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import ashy.earl.player.PositionListener
import torralix.TorralixChannel
import torralix.TorralixListener
import torralix.TorralixPlayList
import torralix.PlayUpdateListener
import app.json.jsonCodec
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieImageAsset
import com.dorsazo.data.ConfigInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import app.im.ImClient
import app.im.MessageListenerAdapter
import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import app.rensavel.ChannelManager
import app.core.IoUtils
import app.core.Logger2
import org.json.JSONObject
import app.resource.ResourceKey
import app.screen2.ConfigObserver
import app.screen2.ScreenClient

class LottieDemoPage : AppBase() {
    /**
     * Mirrors whether the config has enable == 1. updatePagePlay uses it to choose between the
     * demo page and an empty playlist.
     */
    private var demoEnabled = false
    private var container: FrameLayout? = null
    private var view: View? = null
    private var msgPlay: MsgPlay? = null

    /**
     * Size of the last non-empty layout list; each new LottieItem receives it as its index
     * argument.
     */
    private var listSize = 0
    /**
     * Values from config, with the empty string meaning unset; the animation2/image2 pair is
     * optional.
     */
    private var animation = ""
    private var animation2 = ""
    private var image = ""
    private var image2 = ""
    /**
     * This device's zero-based position in the layout list. It stays at -1 until found, and while
     * it is -1 updatePagePlay returns early.
     */
    private var currentIndex = -1

    private val playerManager = TorralixChannel.getInstance()
    private val configManager = ScreenClient.getInstance()

    /**
     * Only full config changes matter here; extra info callbacks are ignored.
     */
    private val configListener = object : ConfigObserver {
        override fun onConfigExtraInfo(key: String, info: String) {
        }

        override fun onConfigChanged(config: ConfigInfo) {
            updateStateByConfig()
        }
    }

    /**
     * Disabling republishes only when the demo was enabled before. Enabling republishes unless all
     * four values match the stored ones and the demo is already on, so identical config pushes
     * don't restart playback. Example: enable 1 with the same animation and a new image overwrites
     * the fields and calls updatePagePlay.
     */
    private fun updateStateByConfig() {
        val info = configManager.getConfigInfo() ?: return

        val targetConfig = info.get("demo_lotties")
        // optInt yields 0 for a missing "enable", so a block without it counts as disabled.
        if (targetConfig == null || targetConfig.optInt("enable") != 1) {
            if (demoEnabled) {
                demoEnabled = false

                updatePagePlay()
            }
        } else {
            val newAnimation = targetConfig.optString("animation")
            val newAnimation2 = targetConfig.optString("animation2")
            val newImage = targetConfig.optString("image")
            val newImage2 = targetConfig.optString("image2")

            if (newAnimation == animation && newAnimation2 == animation2 && newImage == image &&
                    newImage2 == image2 && demoEnabled) return

            demoEnabled = true
            animation = newAnimation
            animation2 = newAnimation2
            image = newImage
            image2 = newImage2
            val text = "updateStateByConfig: animation: $animation, animation2: $animation2, image: $image, image2: $image2"
            if (Logger2.isLoggable("Lottie", Log.DEBUG)) {
                Logger2.d("Lottie", null, text)
            }

            updatePagePlay()
        }
    }

    /**
     * The container itself is kept; its children are removed only when a view is recorded.
     */
    private fun clearContainer() {
        if (view != null) {
            container?.run { removeAllViews() }
            view = null
        }
    }

    /**
     * The IM listener in init has already checked the prefix. Invalid JSON is dropped silently,
     * and missing keys become empty strings, which playComposition rejects.
     */
    private fun handleMessage(msg: String) {
        val text = msg.substring("luckin:".length)
        val logText = "text: $text"
        if (Logger2.isLoggable("ddd", Log.DEBUG)) {
            Logger2.d("ddd", null, logText)
        }
        val json = try {
            JSONObject(text)
        } catch (e: Throwable) {
            return
        }
        val animation = json.optString("animation")
        val image = json.optString("image")

        playComposition(animation, image)
    }

    /**
     * If decoding fails, the previous msgPlay stays in place and attachView is not called.
     */
    private fun parseMsgPlay(msg: String) {
        val playMsg = try {
            jsonCodec(Json).decodeFromString(MsgPlay.serializer(), msg)
        } catch (e: Exception) {
            return
        }
        msgPlay = playMsg
        attachView()
    }

    /**
     * Plays a pair once: every client gets the same 20,000 ms section in a 20,000 ms page with
     * repeat count 1. Unlike updatePagePlay, it neither checks server mode or currentIndex nor
     * splits content by layout index. A pair missing from the catalog publishes nothing.
     */
    private fun playComposition(animation: String, image: String) {
        if (animation.isEmpty() || image.isEmpty()) return

        val clientMap = playerManager.getClientMap()
        if (clientMap.isEmpty()) return

        val sections = mutableListOf<TorralixPlayList.PlayTile>()
        val lotties = LottieContent.findContent(animation, image) ?: return

        for (i in 0 until clientMap.size()) {
            val info = clientMap.valueAt(i)

            val section = TorralixPlayList.SectionInfo(lotties.id, "lottie", 20_000L)

            val tile = TorralixPlayList.PlayTile(info.screenId, 3, listOf(section))
            sections.add(tile)
        }
        val page = TorralixPlayList.PlayPage(0L, 20_000L, sections)

        val text = "playing: $page"
        if (Logger2.isLoggable("Lottie", Log.DEBUG)) {
            Logger2.d("Lottie", null, text)
        }
        // Replaces the scheduler's pages with this single page, played once.
        scheduler.playPages(listOf(page), 1, 0, "play")
    }

    /**
     * Needs both a decoded message and a container. The previous view is cleared first, and a view
     * is added only when enable is true.
     */
    private fun attachView() {
        val msg: MsgPlay = msgPlay ?: return
        val container: FrameLayout = container ?: return

        clearContainer()
        if (msg.enable) {
            container.addView(view)
        }
    }

    /**
     * Both timestamp arguments are ignored; only the message body is decoded.
     */
    private val msgCallback: PlayUpdateListener =
        PlayUpdateListener { _: Long, msg: String, _: Long ->
            parseMsgPlay(msg)
        }

    /**
     * A layout change only recomputes this device's index, while a client state change republishes
     * the page.
     */
    private val clientListener: TorralixListener = object : TorralixListener {
        override fun onLayoutChanged() {
            refreshCurrentIndex()
        }

        override fun onClientStateChange(info: ChannelManager.ClientInfo2?) {
            updatePagePlay()
        }
    }

    /**
     * Layout indexes are 1-based, so an entry with index 3 for this screenId gives currentIndex 2.
     * If this screen is not listed, currentIndex keeps its old value although listSize is still
     * updated.
     */
    private fun refreshCurrentIndex() {
        val layoutList = playerManager.getLayoutList()
        if (layoutList.isEmpty()) return

        listSize = layoutList.size

        val screenId = ScreenManager.getInstance().screenId

        currentIndex = layoutList.find { it.screenId == screenId }?.index?.minus(1) ?: return
    }

    /**
     * Only a server-mode device with a known index publishes. A missing second pair falls back to
     * the getEmpty sentinel, but a second pair that is given and not in the catalog stops
     * publishing entirely.
     */
    private fun updatePagePlay() {
        if (!ChannelManager.getInstance().isServerMode || currentIndex == -1) return

        val text = "updatePagePlay, isMaster: ${ChannelManager.getInstance().isServerMode}"
        if (Logger2.isLoggable("Lottie", Log.DEBUG)) {
            Logger2.d("Lottie", null, text)
        }

        if (!demoEnabled) {
            if (Logger2.isLoggable("Lottie", Log.DEBUG)) {
                Logger2.d("Lottie", null, "disabled...")
            }
            // An empty page list with repeat count 0 clears whatever was playing.
            scheduler.playPages(emptyList(), 0, 0, "disabled")
            return
        }

        if (animation.isEmpty() || image.isEmpty()) return

        val clientMap = playerManager.getClientMap()
        if (clientMap.isEmpty()) return

        val sections = mutableListOf<TorralixPlayList.PlayTile>()
        val lotties = LottieContent.findContent(animation, image) ?: return
        val lotties2 =
                if (animation2.isNotEmpty() && image2.isNotEmpty())
                    // This return applies only in the branch where both second values are set.
                    LottieContent.findContent(animation2, image2) ?: return
                else
                    LottieContent.getEmpty()

        // Screens with layout index 1 to 4 get the first content and the rest get the second, or
        // no tile when it is missing. Every tile and the page last 5 * 60_000 = 300,000 ms.
        for (i in 0 until clientMap.size()) {
            val info = clientMap.valueAt(i)
            // The check compares identity with the shared sentinel. Example: a client at layout
            // index 6 with no second content is skipped, so the page can hold fewer tiles than
            // there are clients.
            if (info.screenLayout.index > 4 && lotties2 === LottieContent.getEmpty()) continue

            // Screens 1..4 show the first animation, the rest show the second one.
            val section = TorralixPlayList.SectionInfo(
                    if (info.screenLayout.index <= 4) lotties.id else lotties2.id,
                    "lottie",
                    5 * 60_000L,
            )

            val tile = TorralixPlayList.PlayTile(info.screenId, 3, listOf(section))
            sections.add(tile)
        }
        val page = TorralixPlayList.PlayPage(0L, 5 * 60_000L, sections)

        val pageText = "playing: $page"
        if (Logger2.isLoggable("Lottie", Log.DEBUG)) {
            Logger2.d("Lottie", null, pageText)
        }
        // REPEAT_COUNT_ALWAYS loops the page until the next playPages call replaces it.
        scheduler.playPages(listOf(page), PagePlaylist.REPEAT_COUNT_ALWAYS, 0, "play")
    }

    /**
     * Registers the config, play-message and layout listeners, then applies the current config
     * once so the state doesn't wait for the first change. While currentIndex is still -1, that
     * first updatePagePlay returns early.
     */
    override fun init() {
        configManager.addConfigListener(configListener)
        playerManager.addMsgHandler(msgCallback)
        playerManager.addLayoutHandler(clientListener)

        ImClient.getInstance().addListener(object : MessageListenerAdapter() {
            override fun onNewMsg(from: String, msg: String) {
                if (!msg.startsWith("luckin:")) return

                handleMessage(msg)
            }
        })

        updateStateByConfig()
    }

    /**
     * Built during construction. Its init block loads the whole LottieContent catalog as the
     * playlist's contents.
     */
    private val scheduler = DemoPageScheduler()

    val pageScheduler: PageItem
        /**
         * JvmName makes Java callers see this as getScheduler().
         */
        @JvmName("getScheduler") get() = scheduler

    override fun start() {
        initAfter(ChannelManager.getInstance(), ScreenManager.getInstance())

        // Changes to the channel group also republish the page.
        ChannelManager.getInstance().addGroupListener { updatePagePlay() }
    }

    /**
     * The item lifecycle runs as follows: doPrepare builds the view and starts the async load,
     * didLoadComposition reports prepared or an error, onPositionChanged seeks to the shared time
     * and resumes, doStop cancels the animation, and doRelease removes the view. playerIndex is
     * currentIndex at creation and picks the slice.
     */
    private class LottieItem(lottie: LottieContent, private val index: Int, private val playerIndex: Int) : PlayItem("LottieItem", lottie), PositionListener {
        private var lottieView: LottieAnimationView? = null
        private var container: FrameLayout? = null
        private var loadTask: Task? = null

        /**
         * Supplies the serverTime that onPositionChanged uses to place the animation loop.
         */
        private val clock = ChannelManager.getInstance().syncStats

        /**
         * For animation_8, each image slot reads its own file. For every other animation, all
         * slots get the product picture, so one animation file can show any product. A missing
         * asset returns null, which leaves that image slot empty.
         */
        private fun loadBitmap(v: LottieImageAsset): Bitmap? {
            val inputStream = try {
                val data = data as LottieContent
                if (data.animation == "animation_8") {
                    AppContext.getContext().assets.open("float/images/${v.fileName}")
                } else {
                    AppContext.getContext().assets.open("float/images/${data.product}.png")
                }
            } catch (e: IOException) {
                return null
            }

            val options = BitmapFactory.Options()
            options.inScaled = true
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT

            val bitmap = try {
                BitmapFactory.decodeStream(inputStream, null, options)
            } catch (exception: IllegalArgumentException) {
                return null
            } finally {
                IoUtils.closeQuietly(inputStream)
            }
            // When the decoded size differs from the asset's declared size, a scaled copy is
            // returned and the decoded bitmap recycled. Example: a 400x300 decode for a 200x150
            // asset.
            if (bitmap!!.getWidth() == v.width && bitmap.getHeight() == v.height) {
                return bitmap
            }

            return Bitmap.createScaledBitmap(bitmap, v.width, v.height, true).apply { bitmap.recycle() }
        }

        /**
         * Clears loadTask first, so doRelease has no finished task to cancel. An exception or a
         * null composition is reported as a page error; otherwise the item reports prepared at
         * position 0.
         */
        private fun didLoadComposition(composition: LottieComposition?, e: Throwable?) {
            loadTask = null
            if (e != null || composition == null) {
                reportError(PlayError.ofType(PlayError.TYPE_PAGE_ERROR).message("Can't load: $e").build())
                return
            }
            lottieView?.setComposition(composition)
            reportPrepared(0)
        }

        /**
         * Runs on the task executor. The null cache key keeps this composition out of Lottie's
         * cache, so the bitmaps set below belong to this load alone.
         */
        private fun loadComposition(s: String): LottieComposition? {
            val composition: LottieComposition? = LottieCompositionFactory.fromAssetSync(AppContext.getContext(), s, null).value
            if (composition == null) {
                return null
            }

            // Bitmaps are attached to every image asset before returning, so the view doesn't load
            // images itself.
            val images = composition.images
            for (e in images.entries) {
                val asset = e.value as LottieImageAsset
                asset.setBitmap(loadBitmap(asset))
            }
            return composition
        }

        /**
         * Left empty because playback starts from onPositionChanged.
         */
        override fun doStart() {
        }

        override fun doStop() {
            lottieView?.cancelAnimation()
        }

        /**
         * Example: animation_4 on a 1920-pixel-wide container with playerIndex 5 gives a max width
         * of 5760 and translationX -(5 % 3) * 1920 = -3840, showing the third third. The default
         * branch uses 4 widths, so playerIndex 6 gives -3840 too.
         */
        override fun doPrepare(container: FrameLayout) {
            this.container = container

            val width = container.width
            val height = container.height

            val lottieView = LottieAnimationView(container.context)
            lottieView.setAdjustViewBounds(true)
            lottieView.setMaxHeight(height)

            // The animation spans several screens; shift it so this player shows its own slice.
            val data = data as LottieContent
            if (data.animation == "animation_5" || data.animation == "animation_7") {
                lottieView.setMaxWidth(width)
                lottieView.setTranslationX(0f)
            } else if (data.animation == "animation_4" || data.animation == "animation_6") {
                lottieView.setMaxWidth(width * 3)
                lottieView.setTranslationX(-(playerIndex % 3).toFloat() * width)
            } else {
                lottieView.setMaxWidth(width * 4)
                lottieView.setTranslationX(-(playerIndex % 4).toFloat() * width)
            }

            this.lottieView = lottieView

            // For these two products, only playerIndex 1 shows the view; the others still add it
            // and load the composition.
            if (data.product == "product_17" || data.product == "product_18") {
                if (playerIndex != 1) {
                    lottieView.setVisibility(View.GONE)
                }
            }
            // Inserted at child position 0, under other children. The layout params use the max
            // sizes, so the view can be wider than the container.
            container.addView(
                    lottieView,
                    0,
                    ViewGroup.LayoutParams(lottieView.getMaxWidth(), lottieView.getMaxHeight()),
            )

            val resName = "float/" + data.animation + ".json"

            val text = "prepare $resName"
            if (Logger2.isLoggable("Lottie", Log.DEBUG)) {
                Logger2.d("Lottie", null, text)
            }

            // Loads float/<animation>.json through the task executor, with didLoadComposition as
            // the callback.
            val compositionSpec = UnaryTask(::loadComposition, resName)

            loadTask = AppContext.getTaskExecutor().submit(compositionSpec.withCallback(::didLoadComposition))
        }

        override fun doRelease() {
            val container = container
            if (container != null) {
                container.removeView(lottieView)
                lottieView = null
                this.container = null
            }

            // Cancels any pending load and drops its handle.
            loadTask?.cancel()
            loadTask = null
        }

        /**
         * Returns null before doPrepare and after doRelease.
         */
        override fun getView2(): LottieAnimationView? {
            return lottieView
        }

        /**
         * Example: a 3000 ms duration and serverTime - position = 7500 give 7500 % 3000 = 1500, so
         * progress is 0.5. A negative elapsed time is clamped to 0, which shows the first frame.
         * Without a composition, the duration is 0, so the seek is skipped but the animation still
         * resumes.
         */
        override fun onPositionChanged(position: Long) {
            val lottieView = lottieView ?: return

            // The shared server clock is the time source, so every screen shows the same frame.
            // The loop is placed by the channel's server time (as in LottieItem): elapsed time
            // since position, modulo the composition's duration.
            val duration = lottieView.composition?.duration ?: 0f
            if (duration > 0f) {
                lottieView.progress = ((clock.serverTime - position).coerceAtLeast(0L) % duration.toLong()) / duration
            }
            lottieView.resumeAnimation()
        }
    }

    /**
     * Declared inner so onCreateItem reads listSize and currentIndex at the moment each item is
     * created.
     */
    private inner class DemoPageScheduler : PagePlaylist("LottieDemoPageScheduer", "lottie") {
        init {
            setContents(ArrayList<ResourceKey>(LottieContent.getAll()))
        }

        override fun onCreateItem(type: String, resId: Long): PlayItem {
            // The key has the form "<type>_<resId>", which matches LottieContent's "lottie_<id>"
            // when type is "lottie"; for example, resId 1003 looks up "lottie_1003".
            val content = getContent("${type}_$resId") as LottieContent?
            val text = "onCreateItem: $content"
            if (Logger2.isLoggable("Lottie", Log.DEBUG)) {
                Logger2.d("Lottie", null, text)
            }
            return LottieItem(content!!, listSize, currentIndex)
        }

        override fun onCreateInitData(page: TorralixPlayList.PlayPage): HashMap<String, String> {
            // Passes the default init data through unchanged.
            return super.onCreateInitData(page)
        }

        override fun getCacheState(resKey: ResourceKey?): Int {
            val content = resKey as LottieContent?
            return cacheStateOf(content)
        }

        /**
         * Returns 1 for every key, including null.
         */
        private fun cacheStateOf(content: LottieContent?): Int = 1
    }

    companion object {
        /**
         * lazy is synchronized by default, so all callers share one instance.
         */
        private val instanceLazy = lazy { LottieDemoPage() }

        @JvmStatic
        val instance: LottieDemoPage
            get() = instanceLazy.value
    }

    /**
     * Defaults let messages that lack a field still decode, and SerialName fixes the serialized
     * type name.
     */
    @Serializable
    @SerialName("ashy.earl.lottie.LottieDemo.MsgPlay")
    private data class MsgPlay(
            val enable: Boolean = false,
            val animation: String = "",
            val image: String = "",
            val at: Long = 0,
    )

    /**
     * Registers each entry as the resource key "lottie_<id>" with kind "fixed". As a data class,
     * equality compares animation, product and id.
     */
    private data class LottieContent(val animation: String, val product: String, val id: Long) : ResourceKey("lottie_$id", "fixed") {
        override fun toString(): String {
            return "Lotties(animation=$animation, product=$product, id=$id)"
        }

        companion object {
            private val allLotties = ArrayList<LottieContent>()
            private val nullLotties = LottieContent("", "", 0)

            fun getEmpty() = nullLotties
            fun getAll() = allLotties
            /**
             * A linear search that returns the first match, or null for a pair outside the
             * catalog; animation_8 is not in the catalog, so it is never found.
             */
            fun findContent(animation: String, image: String): LottieContent? {
                return allLotties.find { it.animation == animation && it.product == image }
            }

            /**
             * Each id is the animation index times 1000 plus the image index, so animation_5 with
             * sell_2 gets 1 * 1000 + 3 = 1003. Three animations times eleven images give 33
             * entries.
             */
            init {
                val animations = arrayOf("animation_4", "animation_5", "animation_7")
                val images = arrayOf("product_10", "product_11", "product_12", "sell_2", "product_13", "product_14", "product_15", "product_16", "product_17", "product_18", "product_19")

                for ((an, animation) in animations.withIndex()) {
                    for ((ig, image) in images.withIndex()) {
                        val lottie = LottieContent(animation, image, an * 1000L + ig)
                        allLotties.add(lottie)
                    }
                }
            }
        }
    }
}
