package ashy.earl.player_normal.items

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.TextView
import ashy.earl.cache.data.Resource
import ashy.earl.cache.data.ResourceCacheInfo
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.player.PlayError
import ashy.earl.player_normal.block.AlphaVideoBlock
import ashy.earl.player_normal.block.AmlHdmiBlock
import ashy.earl.player_normal.block.ArkBlock
import ashy.earl.player_normal.block.Block
import ashy.earl.player_normal.block.HikvisionBlock
import ashy.earl.player_normal.block.HisiHdmiBlock
import ashy.earl.player_normal.block.ImageBlock
import ashy.earl.player_normal.block.ReportWebView
import ashy.earl.player_normal.block.Rk3288HdmiBlock
import ashy.earl.player_normal.block.SoldOutBlock
import ashy.earl.player_normal.block.TbsBlock
import ashy.earl.player_normal.block.VideoBlock
import ashy.earl.player_normal.util.RotationLayout
import app.cache2.CacheManager
import cache.CacheQuery
import cache.CacheTask
import com.dorsazo.player.base.app.PlayReporter
import com.dorsazo.player.base.app.PlayerApp
import device.DeviceCaps
import com.dorsazo.player.base.app.AppContext
import model.ItemData
import model.PlayFlags
import org.json.JSONObject
import playback.BlockListener
import playback.MstarHdmiBlock
import playback.WebAudioSupport
import res.TipStrings
import com.dorsazo.player.base.app.ScreenManager
import sys.SysProps
import util.Log
import app.core.NetworkMonitor
import app.core.StringUtils
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

open class MediaItem(data: ItemData, private val cacheManager: CacheManager?) :
    PlayItem<ItemData>(data, cacheManager, false, 0L) {

    private var container: FrameLayout? = null
    private var rootLayout2: RotationLayout? = null
    private var neverStop2: Boolean = false
    private var transparent: Boolean = false
    private var muted: Boolean = false
    private var showControl: Boolean = false

    private var cacheInfo: ResourceCacheInfo? = null
    private var resourceTask: Task? = null
    private var timeoutTask: Task? = null
    private var cacheQuery: CacheQuery? = null
    private var resourcesByUrl = HashMap<String, Resource>()
    private val activeBlocks = ArrayList<Block>()
    private val finishedBlocks = ArrayList<Block>()
    private val cacheListener = ::cacheQueried
    private val networkMonitor2 = NetworkMonitor.get()
    /**
     * The lambda captures the constructor argument, so network checks use the item as constructed,
     * even after cacheQueried replaces data.
     */
    private val networkListener2 = NetworkMonitor.Listener { connected, name, info ->
        checkNetwork(data, connected, name, info)
    }
    private val blockListener = object : BlockListener {
        override fun onPrepared(block: Block) {
            onBlockFinished(block)
        }

        override fun onError(block: Block, info: String, extra: Any?) {
            onBlockError(block, info, extra)
        }

        override fun onEvent(block: Block, event: String, extra: Any?) {
            onBlockEvent(block, event, extra)
        }
    }
    private var webBlock: ReportWebView? = null
    private var webHandlers: WebAudioSupport? = null

    /**
     * Maps block error strings to PlayError types. A video block failing on one of liveSources
     * shows a message in place of the video and counts as prepared, so the item still plays; rtmp
     * URLs with the hdl_live_rtmp prefix are excluded from this.
     */
    private fun onBlockError(block: Block, info: String, extra: Any?) {
        val msg = "$tag[$id]~ blockError, block:${block.name()}, info:$info, extra:$extra"
        if (Log.isLoggable("player", 6)) {
            Log.e("player", null, msg)
        }
        when (info) {
            "attr" -> {
                sendError(PlayError.ofType(2).withExtra(info).withData(extra).build())
            }
            "not-cache" -> {
                sendError(PlayError.ofType(1).withExtra(info).withData(extra).build())
                // An Ark block missing its cache also forces the whole group to be downloaded
                // again, after the error is sent.
                if (block is ArkBlock) {
                    prefetchResources()
                }
            }
            "camera-code-err" -> {
                sendError(PlayError.ofType(32).withExtra(info).withData(extra).build())
            }
            else -> {
                if (block is VideoBlock) {
                    val app = PlayerApp.get().profile() ?: return
                    val videoInfo = (block.getExtra("video-info") as? ItemData.VideoInfo)
                    val sources = liveSources
                    if (sources.contains(app.channel) && videoInfo != null
                        && !videoInfo.videoUrl.startsWith("rtmp://hdl_live_rtmp")
                    ) {
                        showMessage(block, info == "error-video-url-empty")
                        onBlockFinished(block)
                    } else {
                        sendError(PlayError.ofType(32).withExtra(info).withData(extra).build())
                    }
                } else {
                    when (info) {
                        "web-error" -> {
                            sendError(PlayError.ofType(50).withData(extra).build())
                        }
                        "image-load" -> {
                            sendError(PlayError.ofType(50).withData(extra).build())
                        }
                        "ark-price-changed" -> {
                            sendError(PlayError.ofType(50).withFlags(true).withData(info).build())
                        }
                        else -> {
                            sendError(PlayError.ofType(50).withData(extra).build())
                        }
                    }
                }
            }
        }
    }

    /**
     * Only on this model or on 4k2k displays: leaving never-stop schedules the item's end, and
     * looping is turned off on the first prepared video.
     */
    override fun onClear() {
        val is4k2k = SysProps.getBoolean("persist.sys.display.4k2k", false)
        val model = Build.MODEL
        if (model.contains("Hi3751V351") || is4k2k) {
            val video = finishedBlocks.firstOrNull { it is VideoBlock } ?: return
            setNeverStop(false)
            video.sendCommand("change-loop", false)
        }
    }

    private fun onBlockEvent(block: Block, event: String, data: Any?) {
        val msg = "$tag[$id]~ blockNewEvent, block:${block.name()}, event:$event, data:$data"
        if (Log.isLoggable("player", 3)) {
            Log.d("player", null, msg)
        }
        when (event) {
            "video-available" -> {
                val videoBlocks = finishedBlocks.filterIsInstance<VideoBlock>()
                videoBlocks.forEach {
                    it.start()
                }
            }
            "js-skip" -> {
                sendError(PlayError.ofType(200).withExtra("Need skip").build())
            }
            "js-start-ui" -> {
                val i = data as Intent
                try {
                    val ctx = container?.context ?: return
                    ctx.startActivity(i)
                } catch (exc: Throwable) {
                    exc.printStackTrace()
                }
            }
            "js-close" -> {
                sendError(PlayError.ofType(300).withExtra("Need close").build())
            }
            "play-end" -> {
                // Under never-stop, a block reaching its end does not end the item.
                if (neverStop2) return
                playEnd(0)
            }
        }
    }

    /**
     * "Finished" means finished preparing: onPrepared moves the block from activeBlocks to
     * finishedBlocks, so a block is never in both. A second report for the same block, or a report
     * from an untracked block, is ignored. When the last active block arrives, the item reports
     * prepared and the 30 s prepare timeout is disarmed.
     */
    private fun onBlockFinished(block: Block) {
        if (!activeBlocks.remove(block)) return
        finishedBlocks.add(block)
        if (activeBlocks.isEmpty()) {
            reportPrepared(0)
            timeoutTask?.cancel()
            timeoutTask = null
        }
    }

    override fun addListener(listener: PlayItem.WebEventListener) {
    }

    /**
     * Called by the cache manager. cacheQuery is cleared first so doRelease does not cancel a
     * query that has already finished. The result is ignored once status() is not 2, for example
     * after release.
     */
    private fun cacheQueried(useOld: Boolean, newInfo: ResourceCacheInfo?) {
        cacheQuery = null
        if (status() != 2) {
            return
        }
        if (newInfo == null) {
            sendError(PlayError.ofType(1).build())
            return
        }
        cacheInfo = newInfo
        // Keyed by resource URL; for duplicate URLs the last resource wins. Every later cache
        // lookup for blocks goes through this map.
        resourcesByUrl.clear()
        newInfo.resources.forEach { res ->
            resourcesByUrl[res.url] = res
        }
        // When the old cache is used, item data is rewritten to point at the cached paths. Failure
        // to rewrite is reported as an error rather than playing with remote URLs.
        if (useOld) {
            val oldData = applyCachePaths(data, newInfo)
            if (oldData == null) {
                val error = PlayError.ofType(1).build()
                sendError(error)
                return
            } else {
                data = oldData
                val msg = "$tag[$id]~ cacheQueried use old cache: $oldData"
                if (Log.isLoggable("player", 3)) {
                    Log.d("player", null, msg)
                }
            }
        }
        // Only the first infor.txt is read. Its JSON, or null if reading or parsing fails, is
        // passed to showContent through didReadInfor.
        val inforResources = newInfo.resources.filter {
            it.url.endsWith("infor.txt")
        }
        if (inforResources.isNotEmpty()) {
            val executor = AppContext.mainRunner()
            val task = UnaryTask(::readInforJson, inforResources.first())
            resourceTask = executor.postTask(task.setResultCallback(::didReadInfor))
        } else {
            showContent(rootLayout2!!, newInfo, null)
        }
    }

    /**
     * Returns null for a missing file or malformed JSON and never throws.
     */
    private fun readInforJson(res: Resource): JSONObject? {
        val data = StringUtils.readFile(res.filePath) ?: return null
        return try {
            JSONObject(data)
        } catch (exc: Throwable) {
            null
        }
    }

    private fun queryCache() {
        if (cacheManager == null) {
            sendError(PlayError.ofType(1).build())
            return
        }
        // hasSub is false only when every video is live, since live streams have no files to
        // cache. Content without videos always counts as having sub-resources.
        val hasSub = when (val info = data.content) {
            is ItemData.WebVideoContent -> {
                !info.videoInfo.isLive
            }
            is ItemData.WebVideosContent -> {
                info.videoInfos.any { !it.isLive }
            }
            else -> {
                true
            }
        }
        cacheQuery = cacheManager.loadCacheWithOldFlag(
            data.cacheKey,
            data.cacheVersion,
            cacheListener,
            hasSub
        )
    }

    /**
     * Builds a copy of the item whose URLs point at the cached files listed in group.resUrls. The
     * first "web:" entry becomes the page URL, and if it cannot be resolved the original URL is
     * kept. Returns null when the content or resUrls is missing, or when the content type has no
     * case below. WebVideoContent and WebVideosContent are subtypes of WebContent, so they must
     * stay ahead of the WebContent case.
     */
    private fun applyCachePaths(origin: ItemData, cache: ResourceCacheInfo): ItemData? {
        val info = origin.content ?: return null
        val paths = cache.group.resUrls ?: return null
        val newInfo = when (info) {
            is ItemData.WebVideoContent -> {
                run {
                    val subInfo = info.videoInfo
                    val originUrl = info.url
                    var webCache = originUrl
                    val webPath = paths.firstOrNull {
                        it.startsWith("web:")
                    }
                    if (webPath != null) {
                        webCache = resolveWebUrl(webPath) ?: originUrl
                    }
                    val cacheVideoUrl = paths.firstOrNull {
                        it.endsWith(".mp4", ignoreCase = true)
                    } ?: subInfo.videoUrl
                    val cacheImageUrl = paths.firstOrNull {
                        it.endsWith(".mp4.jpg", ignoreCase = true)
                    } ?: subInfo.thumbUrl
                    return@run ItemData.WebVideoContent(
                        info.id,
                        info.title,
                        webCache,
                        info.version,
                        info.mode,
                        info.width,
                        info.height,
                        info.style,
                        info.extra,
                        ItemData.VideoInfo(
                            subInfo.x, subInfo.y, subInfo.width, subInfo.height,
                            cacheVideoUrl, cacheImageUrl,
                            subInfo.loop, subInfo.isLive, subInfo.title, subInfo.startTime,
                            subInfo.endTime, subInfo.volume, subInfo.source, subInfo.sourceType,
                            subInfo.extra, subInfo.tag, subInfo.soldOut
                        )
                    )
                }
            }
            is ItemData.WebVideosContent -> {
                // Non-live videos take the next .mp4 and the next .jpg in list order, while live
                // videos keep their URLs. Once either list runs out, the remaining videos keep
                // their original URLs. For example, paths [a.mp4, b.mp4, a.jpg] with videos [live,
                // v1, v2] give v1 = a.mp4/a.jpg and leave v2 unchanged. A ".mp4.jpg" entry also
                // counts as a .jpg here.
                var webUrl: String? = null
                val cachePaths = paths.filter {
                    if (it.endsWith(".mp4", ignoreCase = true)) {
                        return@filter true
                    } else {
                        return@filter false
                    }
                }.toMutableList()
                val imgPaths = paths.filter {
                    if (it.endsWith(".jpg", ignoreCase = true)) {
                        return@filter true
                    } else {
                        return@filter false
                    }
                }.toMutableList()

                paths.firstOrNull { it.startsWith("web:") }?.let {
                    webUrl = resolveWebUrl(it)
                }
                run {
                    val sections = ArrayList<ItemData.VideoInfo>()
                    info.videoInfos.forEach { item ->
                        if (item.isLive) {
                            sections.add(item)
                            return@forEach
                        }

                        if (cachePaths.isEmpty() || imgPaths.isEmpty()) {
                            sections.add(item)
                            return@forEach
                        }
                        val videoUrl = cachePaths.removeAt(0)
                        val imgUrl = imgPaths.removeAt(0)
                        sections.add(
                            ItemData.VideoInfo(
                                item.x, item.y, item.width, item.height,
                                videoUrl, imgUrl,
                                item.loop, item.isLive, item.title, item.startTime,
                                item.endTime, item.volume, item.source, item.sourceType,
                                item.extra, item.tag, item.soldOut
                            )
                        )
                    }
                    ItemData.WebVideosContent(
                        info.id,
                        info.title,
                        webUrl ?: info.url,
                        info.version,
                        info.mode,
                        info.width,
                        info.height,
                        info.style,
                        info.extra, sections
                    )
                }
            }
            is ItemData.WebContent -> {
                val webUrl = paths.firstOrNull {
                    it.startsWith("web:")
                }?.let {
                    resolveWebUrl(it)
                } ?: info.url
                ItemData.WebContent(
                    info.id, info.title, webUrl, info.version,
                    info.mode, info.width, info.height, info.style,
                    info.extra
                )
            }
            is ItemData.ArkContent -> {
                ItemData.ArkContent(paths.firstOrNull { it.endsWith(".zip", ignoreCase = true) } ?: info.zipUrl)
            }
            else -> return null
        }
        // Every field is copied from origin except the content and cache.group.version, so the
        // rebuilt item carries the cached group's version.
        return ItemData(
            origin.itemId, newInfo, origin.programId, origin.programName, origin.scheduleId,
            origin.materialId, cache.group.version, origin.startTime, origin.posterUrl, origin.thumbUrl,
            origin.duration, origin.endTime, origin.priority, origin.playCount, origin.layoutId,
            origin.templateId, origin.groupId, origin.tags, origin.extraInfo, origin.createTime,
            origin.updateTime, origin.videoUrl
        )
    }

    /**
     * The text is added to the failed block's own container with the block's content rotation, so
     * it covers the video area and reads upright.
     */
    private fun showMessage(block: Block, isUrlEmpty: Boolean) {
        val textView = TextView(AppContext.appContext())
        textView.textSize = 30f
        textView.setTextColor(-0x109400)
        textView.gravity = Gravity.CENTER
        if (isUrlEmpty) {
            textView.setText(TipStrings.videoUrlEmpty)
        } else {
            textView.setText(TipStrings.videoUnavailable)
        }

        val angle = block.getInt("content-rotation", 0)
        val params = RotationLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
            angle
        )
        val parent = block.container()
        parent?.addView(textView, params)
    }

    private fun didReadInfor(response: JSONObject?, ignore: Throwable?) {
        showContent(rootLayout2!!, cacheInfo, response)
    }

    /**
     * 0 when the profile is missing or the screen supports rotation. Otherwise orientation 2 or 4
     * gives 270, and every other value gives 0.
     */
    private fun contentRotation(): Int {
        val screenInfo = ScreenManager.get().screenInfo()
        val orientation = screenInfo?.orientation
        val app = PlayerApp.get().profile() ?: return 0
        if (app.screenInfo.supportRotate) {
            return 0
        }
        when (orientation) {
            2 -> return 270
            1 -> return 0
            4 -> return 270
            3 -> return 0
            else -> return 0
        }
    }

    /**
     * Unlike contentRotation, a missing profile counts as supporting rotation.
     */
    private fun supportsRotation(): Boolean {
        ScreenManager.get().screenInfo()
        val app = PlayerApp.get().profile() ?: return true
        return app.screenInfo.supportRotate
    }

    /**
     * Only acts once a web block exists. Offline-capable pages are told the link state through
     * window.reportWifi(true|false). Online-only items fail as soon as the connection drops.
     */
    private fun checkNetwork(data: ItemData, connected: Boolean, name: String?, info: String?) {
        val web = webBlock ?: return
        if (data.supportOffline()) {
            val code = String.format(Locale.CHINA, "window.reportWifi(%b)", connected)
            web.sendCommand("exec-js", code)
        } else if (!connected) {
            sendError(PlayError.ofType(3).build())
        }
    }

    /**
     * Submits every URL of the group with forceUpdate, so the files are fetched again even if the
     * group version is unchanged.
     */
    private fun prefetchResources() {
        val cache = this.cacheInfo ?: return
        val manager = this.cacheManager ?: return
        val group = cache.group
        val adRes = CacheTask.Builder(group.groupId, group.version)
        val resources = cache.group.resUrls ?: return
        resources.forEach {
            adRes.addUrl(it)
        }
        adRes.forceUpdate()
        manager.submit(adRes.build())
    }

    /**
     * Chooses blocks in a fixed order: a doc or ppt file wins over everything, then Ark content,
     * then web content. Video sections are added after the web block so they can sit over it. Does
     * nothing unless status() is 2. Missing content is an error.
     */
    private fun showContent(container: RotationLayout, info: ResourceCacheInfo?, ext: JSONObject?) {
        if (status() != 2) {
            return
        }

        val action = data.content ?: run {
            val err = PlayError.ofType(2).build()
            sendError(err)
            return
        }

        // Armed before any block is created. If some block never reports prepared within 30 s,
        // prepareTimeout sends an error. The doc and Ark branches also rely on this timer.
        timeoutTask = AppContext.mainRunner().postTaskDelayed(SupplierTask(::prepareTimeout), 30000L)

        var isBaseOnWeb = false
        if (ext != null && ext.optInt("show_in_front") == 1) {
            isBaseOnWeb = true
        }

        var docFile: String? = null
        findDoc@ for (item in info?.group?.resUrls ?: emptyArray<String>()) {
            when {
                item.endsWith(".doc", ignoreCase = true) || item.endsWith(".docx", ignoreCase = true) -> {
                    docFile = item
                    break@findDoc
                }
                item.endsWith(".ppt", ignoreCase = true) || item.endsWith(".pptx", ignoreCase = true) -> {
                    docFile = item
                    break@findDoc
                }
                else -> continue
            }
        }

        if (!docFile.isNullOrEmpty()) {
            showDocBlock(container, docFile!!)
            return
        }

        if (action is ItemData.ArkContent) {
            showArkBlock(container, action)
            return
        }

        if (action is ItemData.WebContent) {
            // Returns before the video-section step below, so only the item's own videoUrl and
            // posterUrl are played, as a single video.
            if (PlayFlags.useVideoForWeb) {
                showCachedVideo(container, data)
                return
            } else if (posterIds.contains(data.templateId)) {
                showImageBlock(container, info)
                return
            } else {
                // A web page is shown behind a video except when a non-alpha video exactly fills
                // the design viewport. In that case the page is shown only if infor.txt sets
                // show_in_front to 1.
                val shouldShowWeb = when (action) {
                    is ItemData.WebVideoContent -> {
                        if (action.videoInfo.sourceType == "alpha_left_right") {
                            true
                        } else {
                            if (action.videoInfo.width == action.width && action.videoInfo.height == action.height) {
                                isBaseOnWeb
                            } else {
                                true
                            }
                        }
                    }
                    else -> {
                        true
                    }
                }
                if (shouldShowWeb) {
                    showWebBlock(container, action, resourcesByUrl)
                }
            }
        }

        // Any video with a float_normal source type makes the web block come to the front, so that
        // video ends up beneath the page.
        var showInFront = isBaseOnWeb
        when (action) {
            is ItemData.WebVideoContent -> {
                val videoInfo = action.videoInfo
                val block = prepareVideoBlock(container, videoInfo, action)
                if (block.getBoolean("show-in-bottom", false)) {
                    showInFront = true
                }
            }
            is ItemData.WebVideosContent -> {
                // Non-live videos get a texture view when the device uses one, or on this model
                // when a live HDMI-input section is present. Live sections keep the default.
                val isF50 = Build.MODEL == "Dorsazo_T963"
                val useTexture = DeviceCaps.useTextureView()
                val supportHdmiIn = useTexture || (isF50 && action.videoInfos.any {
                    it.isLive && it.sourceType == "mstar-hdmi-in"
                })
                val extra = HashMap<String, Any?>()
                if (supportHdmiIn) {
                    extra["use-texture-view"] = true
                }
                action.videoInfos.forEach { item ->
                    val block: Block = if (item.isLive) {
                        prepareVideoBlock(container, item, action)
                    } else {
                        prepareVideoBlock(container, item, action, extra)
                    }
                    if (block.getBoolean("show-in-bottom", false)) {
                        showInFront = true
                    }
                }
            }
        }

        if (showInFront) {
            webBlock?.sendCommand("show-in-front")
        }
    }

    private fun prepareTimeout() {
        timeoutTask?.cancel()
        timeoutTask = null
        val err = PlayError.ofType(51).build()
        sendError(err)
    }

    /**
     * Places the video section inside the container. When the screen can rotate or is portrait,
     * one scale maps the long side of the design to the long side of the container and the short
     * side to the short side, so a design's orientation does not matter. For example, a 1080x1920
     * container with a 540x960 design gives scale 2, and a section at (10,20) of size 100x50
     * becomes 200x100 at (20,40). Adding 0.5 before toInt() rounds to the nearest pixel.
     */
    private fun prepareVideoBlock(
        container: FrameLayout,
        subInfo: ItemData.VideoInfo,
        action: ItemData.WebContent,
        extra: Map<String, Any?> = emptyMap()
    ): Block {
        val videoCache = resourcesByUrl[subInfo.videoUrl]
        val imageCache = resourcesByUrl[subInfo.thumbUrl]
        val app = PlayerApp.get().profile()
        app!!

        val screenInfo = app.screenInfo
        val screenRotationSupported = screenInfo.supportRotate
        var portraitScreen = false
        when (screenInfo.orientation) {
            1 -> portraitScreen = true
            3 -> portraitScreen = true
        }

        val rootGroup = RotationLayout(container.context)
        rootGroup.setBackgroundColor(Color.TRANSPARENT)
        val videoLP: FrameLayout.LayoutParams
        val minLength = min(container.width, container.height)
        if (screenRotationSupported || portraitScreen) {
            val width = container.width
            val height = container.height
            val longSide = max(width, height).toFloat()
            val shortSide = min(width, height).toFloat()
            val scale = max(
                longSide / max(action.width, action.height),
                shortSide / min(action.width, action.height)
            )
            val videoW = (subInfo.width * scale + 0.5F).toInt()
            val videoH = (subInfo.height * scale + 0.5F).toInt()
            val left = (subInfo.x * scale + 0.5F).toInt()
            val top = (scale * subInfo.y + 0.5F).toInt()
            videoLP = FrameLayout.LayoutParams(videoW, videoH)
            videoLP.leftMargin = left
            videoLP.topMargin = top
        } else {
            // 内容旋转90度显示, 宽高与坐标互换
            val scale = minLength.toFloat() / action.width
            val videoW = (subInfo.height * scale + 0.5F).toInt()
            val videoH = (subInfo.width * scale + 0.5F).toInt()
            val left = (subInfo.y * scale + 0.5F).toInt()
            val top = (scale * (action.width - subInfo.x - subInfo.width) + 0.5F).toInt()
            println(String.format(Locale.CHINA, "w:%d h:%d x:%d y:%d", videoW, videoH, left, top))
            videoLP = FrameLayout.LayoutParams(videoW, videoH)
            videoLP.leftMargin = left
            videoLP.topMargin = top
        }
        // A section that rounds to 0x0 at left 0 fills the parent. rightMargin is never set on new
        // params, so this branch depends only on width, height and leftMargin, and the top is
        // reset to 0.
        if (videoLP.width == 0 && videoLP.height == 0) {
            if (videoLP.leftMargin == 0 && videoLP.rightMargin == 0) {
                videoLP.leftMargin = 0
                videoLP.topMargin = 0
                videoLP.width = ViewGroup.LayoutParams.MATCH_PARENT
                videoLP.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        container.addView(rootGroup, videoLP)
        addSoldOutOverlay(container, subInfo, videoLP)
        return prepareVideoBlock(rootGroup, subInfo, videoCache, imageCache, extra)
    }

    /**
     * Builds the block parameters. Caller extras are applied last, so they override the defaults
     * above, such as use-texture-view. Live sources choose a block by sourceType and by
     * Build.MODEL; the "3288" substring is checked first, so it wins over the later model checks.
     */
    private fun prepareVideoBlock(
        container: RotationLayout,
        subInfo: ItemData.VideoInfo,
        videoCache: Resource?,
        imageCache: Resource?,
        extra: Map<String, Any?> = emptyMap()
    ): Block {
        val params = HashMap<String, Any?>()
        params["video-info"] = subInfo
        params["prepare-after-start"] = !DeviceCaps.prepareBeforeStart()
        params["use-texture-view"] = DeviceCaps.useTextureView()
        params["mute"] = muted
        params["show-control"] = showControl
        params["content-rotation"] = contentRotation()
        params["section-duration"] = data.duration
        val type = subInfo.sourceType
        params["show-in-bottom"] = type != null && type.startsWith("float_normal")
        params["no-thumb-animation"] = PlayerApp.get().profile().channel == "starbucks"
        if (videoCache != null) {
            params["video-cache"] = videoCache
        }
        if (imageCache != null) {
            params["thumb-cache"] = imageCache
        }
        params.putAll(extra)
        val block: Block = if (subInfo.isLive) {
            when (subInfo.sourceType) {
                "mstar-hdmi-in" -> {
                    val model = Build.MODEL
                    val mstarModels = arrayOf("dorsazo-ms928-01", "MStar Android TV", "dorsazo-ms358-01")
                    if (model.contains("3288")) {
                        Rk3288HdmiBlock()
                    } else if (model == "Hi3751V351") {
                        HisiHdmiBlock()
                    } else if (model == "Dorsazo_T963") {
                        AmlHdmiBlock()
                    } else if (!mstarModels.contains(model) && !model.contains("mstar")) {
                        VideoBlock()
                    } else {
                        MstarHdmiBlock()
                    }
                }
                "normal" -> {
                    if (supportsRotation() && subInfo.videoUrl.startsWith("rtsp://")) {
                        params["video-rotation"] = contentRotation()
                    } else if (subInfo.videoUrl.startsWith("rtmp://")) {
                        params["video-rotation"] = contentRotation()
                    } else if (subInfo.videoUrl.startsWith("rtp://")) {
                        params["video-rotation"] = contentRotation()
                    }
                    VideoBlock()
                }
                "hikvision" -> {
                    params["section-duration"] = data.duration
                    HikvisionBlock()
                }
                "alpha_left_right" -> AlphaVideoBlock()
                else -> VideoBlock()
            }
        } else if (subInfo.sourceType == "alpha_left_right") {
            AlphaVideoBlock()
        } else {
            VideoBlock()
        }
        // Registered before prepare(), because onBlockFinished ignores blocks that are not in
        // activeBlocks, so a block that reports prepared during prepare() must already be there.
        activeBlocks.add(block)
        block.prepare(container, blockListener, params)
        return block
    }

    /**
     * Only added when soldOut is non-empty. It shares the video's layout and is added after it, so
     * it draws above the video. It counts toward the prepared set.
     */
    private fun addSoldOutOverlay(container: FrameLayout, subInfo: ItemData.VideoInfo, pLayout: FrameLayout.LayoutParams) {
        val soldOutInfo = subInfo.soldOut
        if (soldOutInfo.isNullOrEmpty()) {
            return
        }

        val overlay = RotationLayout(container.context)
        overlay.setBackgroundColor(Color.TRANSPARENT)
        container.addView(overlay, pLayout)

        val params = HashMap<String, Any?>()
        params["content-rotation"] = contentRotation()
        params["video-info-starbucks-sold-out"] = subInfo.soldOut

        val block = SoldOutBlock()
        activeBlocks.add(block)
        block.prepare(overlay, blockListener, params)
    }

    private fun showArkBlock(container: RotationLayout, action: ItemData.ArkContent) {
        val arkCache = resourcesByUrl[action.zipUrl]
        if (arkCache == null) {
            val err = PlayError.ofType(1).build()
            sendError(err)
            return
        }
        val block = ArkBlock()
        val extra = HashMap<String, Any?>()
        extra["ark-cache"] = arkCache
        activeBlocks.add(block)
        block.prepare(container, blockListener, extra)
    }

    /**
     * Plays the item's videoUrl as one looping full-container video with posterUrl as its
     * thumbnail. Both must already be cached, or a cache error is sent.
     */
    private fun showCachedVideo(container: RotationLayout, info: ItemData) {
        val w = container.width
        val h = container.height

        val rawVideoUrl = info.videoUrl
        val rawImageUrl = info.posterUrl

        val subInfo = ItemData.VideoInfo(
            0,
            0,
            w,
            h,
            rawVideoUrl,
            rawImageUrl,
            true,
            false,
            null, null, null, null, null, null, null, null, null
        )

        val videoCache = resourcesByUrl[rawVideoUrl]
        val imageCache = resourcesByUrl[rawImageUrl]

        if (videoCache != null && imageCache != null) {
            prepareVideoBlock(container, subInfo, videoCache, imageCache)
        } else {
            val err = PlayError.ofType(1).build()
            sendError(err)
        }
    }

    /**
     * Resources are scanned in order. The one matching thumbUrl is kept as imageCache and the scan
     * continues. The first other image, by mime type or a jpg/jpeg/png ending, stops the scan and
     * is preferred. An octet-stream resource is used only when neither is found.
     */
    private fun showImageBlock(container: RotationLayout, info: ResourceCacheInfo?) {
        var imageCache: Resource? = null
        var thumbCache: Resource? = null
        if (info != null) {
            val thumbUrl = data.thumbUrl
            val iter = info.resources.iterator()
            while (iter.hasNext()) {
                val res = iter.next()
                if (res.url == thumbUrl) {
                    imageCache = res
                    continue
                }
                if (res.mimeType?.startsWith("image/") == true) {
                    thumbCache = res
                    break
                } else if (res.url.endsWith("jpg", ignoreCase = true)) {
                    thumbCache = res
                    break
                } else if (res.url.endsWith("jpeg", ignoreCase = true)) {
                    thumbCache = res
                    break
                } else if (res.url.endsWith("png", ignoreCase = true)) {
                    thumbCache = res
                    break
                }
            }

            if (thumbCache == null && imageCache == null) {
                thumbCache = info.resources.firstOrNull {
                    it.mimeType == "application/octet-stream"
                }
            }
        }

        if (imageCache == null && thumbCache == null) {
            val msg = "thumbUrl: ${data.thumbUrl}，cache: ${info?.resources}"
            if (Log.isLoggable("TAG", 6)) {
                Log.e("TAG", null, msg)
            }
            val err = PlayError.ofType(1).build()
            sendError(err)
            return
        }

        val extra = HashMap<String, Any?>()
        extra["content-rotation"] = contentRotation()
        extra["image-cache"] = thumbCache ?: imageCache
        val action = data.content
        // The ratio is set only for a positive design size, which avoids division by zero. For
        // example, 1920x1080 gives about 1.78.
        if (action is ItemData.WebContent && action.height > 0 && action.width > 0) {
            val ratio: Float = action.width / action.height.toFloat()
            extra["image-ratio"] = ratio
        }
        val block = ImageBlock()

        activeBlocks.add(block)
        block.prepare(container, blockListener, extra)
    }

    private fun showDocBlock(container: RotationLayout, docFile: String) {
        val cache = resourcesByUrl[docFile]
        if (cache == null) {
            val err = PlayError.ofType(1).build()
            sendError(err)
            return
        }
        val block = TbsBlock()
        val extra = HashMap<String, Any?>()
        extra["doc-cache"] = cache
        activeBlocks.add(block)
        block.prepare(container, blockListener, extra)
    }

    /**
     * The resource map is shared by the page and the audio handlers. Web audio support is enabled
     * only in preview mode, where muted is set. webBlock is kept for JS calls and network reports.
     */
    private fun showWebBlock(container: RotationLayout, action: ItemData.WebContent, map: HashMap<String, Resource>) {
        val block = ReportWebView()
        val extra = HashMap<String, Any?>().apply {
            put("url", action.url)
            put("web-cache", map)
        }

        webHandlers = WebAudioSupport(map)
        if (muted) {
            if (Log.isLoggable("WebAudioSupport", 3)) {
                Log.d("WebAudioSupport", null, "mWaitPrepareBlocks ~ AudioSupport #1")
            }
            webHandlers?.enable()
        }
        webHandlers?.let { extra["web-handlers"] = listOf(it) }
        val waitRenderTime = DeviceCaps.waitRenderTime()
        extra["wait-render-time"] = waitRenderTime
        extra["transparent"] = transparent
        val viewport = Point(action.width, action.height)
        extra["view-port-size"] = viewport

        // Online requests are allowed when the item allows them or its template is listed in
        // onlineAllowedIds.
        val enableOnline = if (data.allowOnline()) {
            true
        } else {
            onlineAllowedIds.contains(data.templateId)
        }
        extra["allow-online-request"] = enableOnline

        activeBlocks.add(block)
        webBlock = block
        block.prepare(container, blockListener, extra)
    }

    /**
     * Online-only items fail at once without a connection, before any view or listener is added.
     * The root layout goes in at index 0, behind the container's other children.
     */
    override fun doPrepare(container: FrameLayout) {
        this.container = container
        if (!data.supportOffline()) {
            if (!networkMonitor2.isConnected()) {
                val err = PlayError.ofType(3).build()
                sendError(err)
                return
            }
        }

        // 开始监听网络
        networkMonitor2.addListener(networkListener2)

        val root = RotationLayout(container.context)
        container.addView(root, 0)
        rootLayout2 = root

        if (data.needCache()) {
            queryCache()
        } else {
            showContent(root, null, null)
        }
    }

    /**
     * Position is converted from ms to seconds, for example 12500 becomes 12.5.
     */
    override fun reportPlayerState() {
        val pos = getPosition().toFloat() / 1000F
        PlayReporter.report(
            data.programId, data.programName, data.materialId, data.scheduleId,
            data.resourceVersion, data.duration, pos
        )
    }

    /**
     * The timeout is cancelled first so it cannot send an error during teardown. Blocks are
     * released whether or not they finished preparing.
     */
    override fun doRelease() {
        timeoutTask?.let {
            val task = it
            task.cancel()
            timeoutTask = null
        }

        webHandlers?.release()

        cacheQuery?.let {
            val query = it
            if (!query.isFinished()) {
                it.cancel()
            }
            cacheQuery = null
        }

        for (item in activeBlocks) {
            item.release()
        }
        for (item in finishedBlocks) {
            item.release()
        }
        networkMonitor2.removeListener(networkListener2)

        rootLayout2?.let {
            container?.removeView(it)
            it.removeAllViews()
        }
        resourceTask?.cancel()
        resourceTask = null
    }

    /**
     * Returns false when no web block exists, so callers can tell the script was not sent.
     */
    override fun runJsOnWeb(code: String): Boolean {
        val web = webBlock ?: return false
        web.sendCommand("exec-js", code)
        return true
    }

    override fun runJsOnWebWithCallback(code: String, callback: ValueCallback<String>?): Boolean {
        val web = webBlock ?: return false
        val params = ReportWebView.JsPair(code, callback)
        web.sendCommand("exec-js-with-result", params)
        return true
    }

    /**
     * When an HDMI-input block is present, video blocks are not started here. They start on the
     * "video-available" event instead.
     */
    override fun doStart() {
        val hasHdmiIn = finishedBlocks.any { it is AmlHdmiBlock }
        finishedBlocks.forEach {
            if (hasHdmiIn && it is VideoBlock) {
                // 存在HDMI输入块时, 视频块不自动播放
                return@forEach
            }
            it.start()
        }
        // Under never-stop no end is scheduled. Otherwise the end is reported 5 s early unless
        // some video block prepares the next item at its own end. For example, duration 15 is
        // reported at 10000 ms, while playEnd still fires at 15000 ms.
        if (!neverStop2) {
            var duration = (data.duration * 1000).toLong()
            val activeCount = finishedBlocks.filter { it is VideoBlock }.count {
                it.getBoolean("prepare-next-at-end")
            }
            if (activeCount == 0) {
                // 没有视频块在结束时准备下一项, 提前5秒通知
                duration -= 5000L
            }
            reportPlayEnd(duration)
            playEnd((data.duration * 1000).toLong())
        }
        reportPlayerState()
    }

    override fun doStop() {
    }

    override fun isLegacyCallSupported(): Boolean {
        return false
    }

    override fun isLegacyPosSupported(): Boolean {
        return false
    }

    /**
     * Setting the same value twice does nothing. Leaving never-stop schedules the end at the full
     * item duration.
     */
    override fun setNeverStop(value: Boolean) {
        if (neverStop2 == value) {
            return
        }
        neverStop2 = value
        val msg = "$tag[$id]~ markNeverStop: $value"
        if (Log.isLoggable("player", 3)) {
            Log.d("player", null, msg)
        }
        if (!value) {
            playEnd((data.duration * 1000).toLong())
        }
    }

    override fun setTransparentBackground() {
        transparent = true
    }

    override fun setPreviewEnabled() {
        muted = true
    }

    override fun setShowControlFrame() {
        showControl = true
    }

    override fun getView2(): RotationLayout? {
        return rootLayout2
    }

    /**
     * Returns the live list, not a copy, so changes affect doStart and doRelease.
     */
    protected fun getFinishedBlocks(): ArrayList<Block> {
        return finishedBlocks
    }

    override fun removeListener(listener: PlayItem.WebEventListener) {}

    companion object {
        /**
         * Channels whose failed live video shows a message instead of an error.
         */
        private val liveSources = setOf("hdl", "hdl_gray")

        /**
         * Templates shown as one cached image instead of a web page.
         */
        private val posterIds = arrayOf(
            "HD_welposterH_0002853",
            "HD_welposterH_0002854",
            "HD4K_welposterH_0007417",
            "HD_welposterH_0008738",
            "emptyH_0001",
            "HD4K_welposter_0005108",
            "HD_welposter_00012134",
            "HD_welposter_0008743"
        )

        /**
         * Lookups use contains(), so repeated ids have no effect.
         */
        private val onlineAllowedIds = arrayOf(
            "HD_welposterH_00012338",
            "HD_welposterH_00012303",
            "HD_welposterH_00012305",
            "HD_welposterH_00012834",
            "HD_welposterH_00012872",
            "HD_welposterH_00012871",
            "HD_welposterH_00012834",
            "HD_welposterH_00012303",
            "HD_welposterH_00012338",
            "HD_welposterH_00014464"
        )

        /**
         * A null result makes callers keep the original page URL.
         */
        private fun resolveWebUrl(url: String): String? {
            return CacheTask.webUrlOf(url)
        }
    }
}
