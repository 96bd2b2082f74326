/*
 * Plays one schedule section as a stack of display blocks inside a rotation-aware layout.
 * doPrepare checks the network and inserts a root RotationLayout. Delayed-cache sections then
 * query the cache manager: cacheQueried may rebuild the section around cached paths and may read
 * an infor.txt JSON before calling showContent. Other sections go straight to showContent.
 * showContent attaches doc, Ark, image, web and video blocks and adds each to activeBlocks; each
 * block's prepare callback moves it to finishedBlocks, and when activeBlocks is empty the item
 * reports prepared and cancels the 30-second timeout. doStart starts the finished blocks and
 * schedules end reports, and doRelease cancels pending work and releases every block.
 */
package ashy.earl.player_normal.items

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.TextView
import app.resource.ResourceInfo
import app.resource.CacheInfo
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import ashy.earl.player_normal.block.AlphaVideoBlock
import ashy.earl.player_normal.block.ArkBlock
import ashy.earl.player_normal.block.DisplayBlock
import ashy.earl.player_normal.block.HdmiInAndroidBlock
import ashy.earl.player_normal.block.HkCameraBlock
import ashy.earl.player_normal.block.HdmiInHisiBlock
import ashy.earl.player_normal.block.ImageBlock
import ashy.earl.player_normal.block.ReportWebView
import ashy.earl.player_normal.block.HdmiInRockchipBlock
import ashy.earl.player_normal.block.StarbucksSoldOutBlock
import ashy.earl.player_normal.block.TbsBlock
import ashy.earl.player_normal.block.VideoBlock
import ashy.earl.player_normal.util.RotationLayout
import app.cache2.CacheManager
import app.cache2.CacheLoadTask
import app.cache2.ResourceSetParams
import com.dorsazo.player.base.app.RealtimeReporter
import device.DeviceCheck
import com.dorsazo.player.base.app.AppContext
import app.cover2.Section
import app.cover2.PlayItemCodec
import org.json.JSONObject
import app.callback.BlockCallback
import app.callback.WebAudioBlock
import res.TipStrings
import com.dorsazo.player.base.app.ScreenManager
import app.sysservice.SystemPropertiesService
import app.core.Logger2
import app.core.NetworkMonitor
import app.core.StringUtils
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * cacheManager may be null; a delayed-cache section then fails in queryCache with TYPE_NOT_CACHED,
 * and prefetchResources does nothing.
 */
open class MediaItem(data: Section, private val cacheManager: CacheManager?) :
    SectionItem(data, cacheManager, false, 0L) {

    /** The section this item plays (PlayItem keeps it as data). */
    private val section: Section
        get() = data as Section

    /**
     * Set by doPrepare. It is the context source for "js-start-ui" activity launches and the
     * parent from which doRelease removes rootLayout.
     */
    private var container: FrameLayout? = null
    /**
     * Set in doPrepare. cacheQueried and didReadInfor dereference it with !!, so they rely on
     * doPrepare having run first.
     */
    private var rootLayout: RotationLayout? = null
    /**
     * When true, doStart schedules no end reports and block "play-end" events are ignored; change
     * it only through setNeverStop.
     */
    private var neverStop: Boolean = false
    /**
     * This flag and the two below are read only when blocks are attached, so they affect only
     * blocks created after their setter runs.
     */
    private var transparent: Boolean = false
    private var muted: Boolean = false
    private var showControl: Boolean = false

    /**
     * Latest result passed to cacheQueried; didReadInfor and prefetchResources read it later.
     */
    private var cacheInfo: CacheInfo? = null
    /**
     * Pending infor.txt read; doRelease cancels it.
     */
    private var resourceTask: Task? = null
    /**
     * Posted by showContent. Cancelled when every block has prepared, when the timeout fires, or
     * on release.
     */
    private var timeoutTask: Task? = null
    /**
     * Non-null only while a cache query is outstanding.
     */
    private var cacheQuery: CacheLoadTask? = null
    /**
     * Maps each cached resource URL to its ResourceInfo and is rebuilt on every cacheQueried. It
     * stays empty for sections that skip the cache query, so every lookup in it returns null for
     * them.
     */
    private var resourcesByUrl = HashMap<String, ResourceInfo>()
    /**
     * Blocks attached but not yet prepared. A block moves once from this list to finishedBlocks
     * through onBlockFinished.
     */
    private val activeBlocks = ArrayList<DisplayBlock>()
    private val finishedBlocks = ArrayList<DisplayBlock>()
    private val cacheListener = CacheManager.LoadCallback { useOld, info -> cacheQueried(useOld, info) }
    private val networkMonitor = NetworkMonitor.getInstance()
    /**
     * Registered in doPrepare only after the connectivity check passes, and removed in doRelease.
     */
    private val networkListener = NetworkMonitor.NetworkChangeListener { connected, name, info ->
        checkNetwork(data, connected, name, info)
    }
    /**
     * One listener shared by every block this item attaches. A block's onPrepare counts as that
     * block finishing preparation.
     */
    private val blockListener = object : BlockCallback {
        override fun onPrepare(block: DisplayBlock) {
            onBlockFinished(block)
        }

        override fun onError(block: DisplayBlock, info: String, extra: Any?) {
            onBlockError(block, info, extra)
        }

        override fun onEvent(block: DisplayBlock, event: String, extra: Any?) {
            onBlockEvent(block, event, extra)
        }
    }
    /**
     * The most recently attached web block. It receives JS calls, network reports and the
     * show-in-front control.
     */
    private var webBlock: ReportWebView? = null
    /**
     * Created with each web block; muted in preview mode and stopped in doRelease.
     */
    private var webHandlers: WebAudioBlock? = null

    /**
     * Maps a block's error string to a PlayError. Video errors are the one case that may not fail
     * the item: on screens whose token is in liveSources, and when the URL lacks the listed rtmp
     * prefix, the block shows a message and counts as prepared. Every other error is reported.
     */
    private fun onBlockError(block: DisplayBlock, info: String, extra: Any?) {
        val msg = "$name[$instanceIndex]~ blockError, block:${block.instanceId}, info:$info, extra:$extra"
        if (Logger2.isLoggable("player", Log.ERROR)) {
            Logger2.e("player", null, msg)
        }
        when (info) {
            "attr" -> {
                reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).withExtra(info).withData(extra).build())
            }
            "not-cache" -> {
                reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).withExtra(info).withData(extra).build())
                // A "not-cache" error from an Ark block also resubmits the current cache set's
                // resources through prefetchResources.
                if (block is ArkBlock) {
                    prefetchResources()
                }
            }
            "camera-code-err" -> {
                reportError(PlayError.ofType(PlayError.TYPE_VIDEO_PLAY_ERROR).withExtra(info).withData(extra).build())
            }
            else -> {
                if (block is VideoBlock) {
                    // Without screen info the error is dropped and nothing is reported.
                    val app = ScreenManager.getInstance().screenInfo ?: return
                    val videoInfo = (block.attr("video-info") as? Section.VideoInfo)
                    val sources = liveSources
                    if (sources.contains(app.token) && videoInfo != null
                        && !videoInfo.videoUrl.startsWith("rtmp://hdl_live_rtmp")
                    ) {
                        // For example, info "error-video-url-empty" shows
                        // TipStrings.videoUrlEmpty; any other info string shows videoUnavailable.
                        showMessage(block, info == "error-video-url-empty")
                        // Marking the failed block as prepared lets the item still reach
                        // reportPrepared once its other blocks prepare.
                        onBlockFinished(block)
                    } else {
                        reportError(PlayError.ofType(PlayError.TYPE_VIDEO_PLAY_ERROR).withExtra(info).withData(extra).build())
                    }
                } else {
                    // Every non-video error uses TYPE_WEB_LOAD_FAILED. Only "ark-price-changed"
                    // sets the flags and passes the info string, not extra, as data.
                    when (info) {
                        "web-error" -> {
                            reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withData(extra).build())
                        }
                        "image-load" -> {
                            reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withData(extra).build())
                        }
                        "ark-price-changed" -> {
                            reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withFlags(true).withData(info).build())
                        }
                        else -> {
                            reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withData(extra).build())
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the model string contains the listed chip name or the 4k2k system property is
     * true. It then clears never-stop, which reports play end, and tells the first prepared video
     * block to stop looping.
     */
    override fun onClear() {
        val is4k2k = SystemPropertiesService.getBoolean("persist.sys.display.4k2k", false)
        val model = Build.MODEL
        if (model.contains("Hi3751V351") || is4k2k) {
            // With no prepared video block the method returns and neverStop is left unchanged.
            val video = finishedBlocks.firstOrNull { it is VideoBlock } ?: return
            setNeverStop(false)
            video.control("change-loop", false)
        }
    }

    /**
     * Handles non-error notifications from blocks. "video-available" starts every prepared video
     * block, including the ones doStart skips when an HDMI input block is present.
     */
    private fun onBlockEvent(block: DisplayBlock, event: String, data: Any?) {
        val msg = "$name[$instanceIndex]~ blockNewEvent, block:${block.instanceId}, event:$event, data:$data"
        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.d("player", null, msg)
        }
        when (event) {
            "video-available" -> {
                val videoBlocks = finishedBlocks.filterIsInstance<VideoBlock>()
                videoBlocks.forEach {
                    it.start()
                }
            }
            "js-skip" -> {
                reportError(PlayError.ofType(PlayError.TYPE_NEED_SKIP).withExtra("Need skip").build())
            }
            "js-start-ui" -> {
                val i = data as Intent
                try {
                    // The Intent is launched from the container's context. A launch failure is
                    // only printed, and the item keeps playing.
                    val ctx = container?.context ?: return
                    ctx.startActivity(i)
                } catch (exc: Throwable) {
                    exc.printStackTrace()
                }
            }
            "js-close" -> {
                reportError(PlayError.ofType(PlayError.TYPE_NEED_CLOSE).withExtra("Need close").build())
            }
            "play-end" -> {
                // With neverStop set, a block's own end is ignored, and the item ends only after
                // setNeverStop(false).
                if (neverStop) return
                reportPlayEnd(0)
            }
        }
    }

    /**
     * Returns early for a block that is not active, so a repeated onPrepare is not counted twice.
     * Example: a web block plus two video blocks gives three active blocks, and reportPrepared
     * fires only after the third one prepares.
     */
    private fun onBlockFinished(block: DisplayBlock) {
        if (!activeBlocks.remove(block)) return
        finishedBlocks.add(block)
        if (activeBlocks.isEmpty()) {
            reportPrepared(0)
            timeoutTask?.cancel()
            timeoutTask = null
        }
    }

    /**
     * Web event listeners are not kept; removeListener is likewise empty.
     */
    override fun addListener(listener: WebEventListener) {
    }

    /**
     * Called by the cache manager. cacheQuery is cleared first so doRelease does not cancel a
     * query that has already finished. The result is ignored once getState() is not 2, for example
     * after release.
     */
    private fun cacheQueried(useOld: Boolean, newInfo: CacheInfo?) {
        cacheQuery = null
        if (getState() != PlayItem.PREPARING) {
            return
        }
        if (newInfo == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build())
            return
        }
        cacheInfo = newInfo
        // Clearing first drops URLs from an earlier result. When two resources share a URL, the
        // later one wins.
        resourcesByUrl.clear()
        newInfo.resources.forEach { res ->
            resourcesByUrl[res.url] = res
        }
        // useOld means the cache manager answered with an older set. The section is rebuilt to
        // point at that set's paths, and a section that cannot be mapped fails as not cached.
        if (useOld) {
            val oldData = applyCachePaths(section, newInfo)
            if (oldData == null) {
                val error = PlayError.ofType(PlayError.TYPE_NOT_CACHED).build()
                reportError(error)
                return
            } else {
                // Replacing data changes what section returns for every later step, including
                // showContent and reportPlayerState.
                data = oldData
                val msg = "$name[$instanceIndex]~ cacheQueried use old cache: $oldData"
                if (Logger2.isLoggable("player", Log.DEBUG)) {
                    Logger2.d("player", null, msg)
                }
            }
        }
        // Only the first resource whose URL ends in infor.txt is read, on the main executor. Its
        // JSON goes through didReadInfor into showContent as ext; with no such resource,
        // showContent runs now with a null ext.
        val inforResources = newInfo.resources.filter {
            it.url.endsWith("infor.txt")
        }
        if (inforResources.isNotEmpty()) {
            val executor = AppContext.mainExecutor()
            val task = UnaryTask(::readInforJson, inforResources.first())
            resourceTask = executor.postTask(task.setResultCallback(::didReadInfor))
        } else {
            showContent(rootLayout!!, newInfo, null)
        }
    }

    /**
     * Returns null for an unreadable file or invalid JSON, so showContent then runs with no extra
     * settings.
     */
    private fun readInforJson(res: ResourceInfo): JSONObject? {
        val data = StringUtils.readFile(res.filePath) ?: return null
        return try {
            JSONObject(data)
        } catch (exc: Throwable) {
            null
        }
    }

    /**
     * hasSub is false only when every video in the section is a stream. For example, a multi-video
     * section with one stream and one file gives true; a plain web or Ark section always gives
     * true.
     */
    private fun queryCache() {
        if (cacheManager == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build())
            return
        }
        val hasSub = when (val info = section.playAttrs) {
            is Section.WebVideoAttr -> {
                !info.videoInfo.isStream
            }
            is Section.WebMultiVideoAttr -> {
                (info.videoInfos as List<Section.VideoInfo>).any { !it.isStream }
            }
            else -> {
                true
            }
        }
        cacheQuery = cacheManager.loadCacheWithOldFlag(
            section.cacheName,
            section.cacheVersion,
            cacheListener,
            hasSub
        )
    }

    /**
     * Returns a copy of origin whose content points at cached paths, or null when the section has
     * no play attributes, the cache set has no resUrls, or the attribute type is unsupported. The
     * two video cases must come before Section.WebAttr, because both are passed as WebAttr
     * elsewhere; otherwise they would be rebuilt as plain web content and lose their video info.
     */
    private fun applyCachePaths(origin: Section, cache: CacheInfo): Section? {
        val info = origin.playAttrs ?: return null
        val paths = cache.set.resUrls ?: return null
        val newInfo = when (info) {
            is Section.WebVideoAttr -> {
                run {
                    val subInfo = info.videoInfo
                    val originUrl = info.playUrl
                    var webCache = originUrl
                    // The first "web:" path replaces the page URL with its prefix stripped, and
                    // the first .mp4 and .mp4.jpg paths replace the video and thumbnail. Each
                    // keeps its original value when no path matches.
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
                    } ?: subInfo.videoThumb
                    return@run Section.WebVideoAttr(
                        info.templateId,
                        info.productId,
                        webCache,
                        info.editUrl,
                        info.html5CacheUrl,
                        info.width,
                        info.height,
                        info.pic3DFlag,
                        info.tplOriginPic,
                        Section.VideoInfo(
                            subInfo.x, subInfo.y, subInfo.width, subInfo.height,
                            cacheVideoUrl, cacheImageUrl,
                            subInfo.fullscreen, subInfo.isStream, subInfo.name, subInfo.streamHost,
                            subInfo.streamUser, subInfo.streamPass, subInfo.streamDid, subInfo.streamType,
                            subInfo.streamMip, subInfo.videoMd5, subInfo.dmbSoldOutSites
                        )
                    )
                }
            }
            is Section.WebMultiVideoAttr -> {
                var webUrl: String? = null
                // The .jpg filter also keeps ".mp4.jpg" paths. Both lists are consumed front to
                // back, one pair per non-stream video.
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
                    val sections = ArrayList<Section.VideoInfo>()
                    (info.videoInfos as List<Section.VideoInfo>).forEach { item ->
                        if (item.isStream) {
                            sections.add(item)
                            return@forEach
                        }

                        // Once either list runs out, the remaining videos keep their original
                        // URLs. Example: three file videos with paths [a.mp4, b.mp4, a.jpg] give
                        // the first video a.mp4 and a.jpg, and the other two stay unchanged.
                        if (cachePaths.isEmpty() || imgPaths.isEmpty()) {
                            sections.add(item)
                            return@forEach
                        }
                        val videoUrl = cachePaths.removeAt(0)
                        val imgUrl = imgPaths.removeAt(0)
                        sections.add(
                            Section.VideoInfo(
                                item.x, item.y, item.width, item.height,
                                videoUrl, imgUrl,
                                item.fullscreen, item.isStream, item.name, item.streamHost,
                                item.streamUser, item.streamPass, item.streamDid, item.streamType,
                                item.streamMip, item.videoMd5, item.dmbSoldOutSites
                            )
                        )
                    }
                    Section.WebMultiVideoAttr(
                        info.templateId,
                        info.productId,
                        webUrl ?: info.playUrl,
                        info.editUrl,
                        info.html5CacheUrl,
                        info.width,
                        info.height,
                        info.pic3DFlag,
                        info.tplOriginPic, sections
                    )
                }
            }
            is Section.WebAttr -> {
                // Only the page URL is replaced for plain web content.
                val webUrl = paths.firstOrNull {
                    it.startsWith("web:")
                }?.let {
                    resolveWebUrl(it)
                } ?: info.playUrl
                Section.WebAttr(
                    info.templateId, info.productId, webUrl, info.editUrl,
                    info.html5CacheUrl, info.width, info.height, info.pic3DFlag,
                    info.tplOriginPic
                )
            }
            is Section.ArkAttr -> {
                // Ark content takes the first cached .zip path, else its original zip.
                Section.ArkAttr(paths.firstOrNull { it.endsWith(".zip", ignoreCase = true) } ?: info.zip)
            }
            else -> return null
        }
        // Every field is copied from origin except the content and cache.set.version, so the
        // rebuilt item carries the cached set's version.
        return Section(
            origin.playType, newInfo, origin.scheduleId, origin.scheduleEtag, origin.sectionType,
            origin.sectionId, cache.set.version, origin.modifyTime, origin.bigTplSnap, origin.thumbUrl,
            origin.duration, origin.cachePolicy, origin.adSector, origin.playOrder, origin.minPlayCount,
            origin.tplName, origin.shouldCacheThumb, origin.interactEvent, origin.intervalTime, origin.partnerAttrs,
            origin.proJsonAttrs, origin.costdownUrl
        )
    }

    /**
     * Draws a centered text message over the failed block, filling its layout and rotated by the
     * block's own content-rotation. Nothing is shown when the block has no layout.
     */
    private fun showMessage(block: DisplayBlock, isUrlEmpty: Boolean) {
        val textView = TextView(AppContext.getContext())
        textView.textSize = 30f
        textView.setTextColor(-0x109400)
        textView.gravity = Gravity.CENTER
        if (isUrlEmpty) {
            textView.setText(TipStrings.videoUrlEmpty)
        } else {
            textView.setText(TipStrings.videoUnavailable)
        }

        val angle = block.attrInt("content-rotation", 0)
        val params = RotationLayout.RotationParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
            angle
        )
        val parent = block.layout_
        parent?.addView(textView, params)
    }

    /**
     * The error argument is ignored, so a failed read still shows content, with a null ext.
     */
    private fun didReadInfor(response: JSONObject?, ignore: Throwable?) {
        showContent(rootLayout!!, cacheInfo, response)
    }

    /**
     * Returns 0 without screen info or when the server reports rotation support. Otherwise
     * orientation 2 or 4 gives 270 and any other value gives 0; for example, orientation 4 on a
     * non-rotating screen yields 270.
     */
    private fun contentRotation(): Int {
        val screenInfo = ScreenManager.getInstance().screenInfo
        val orientation = screenInfo?.serverInfo?.orientation
        val app = screenInfo ?: return 0
        if (app.serverInfo.supportRotate) {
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
     * Defaults to true without screen info, which matches contentRotation returning 0 in that
     * case.
     */
    private fun supportsRotation(): Boolean {
        val app = ScreenManager.getInstance().screenInfo ?: return true
        return app.serverInfo.supportRotate
    }

    /**
     * Acts only once a web block exists. Preload-cache sections pass the state to the page, for
     * example "window.reportWifi(false)"; for other sections, a lost connection fails the item and
     * a regained one is ignored.
     */
    private fun checkNetwork(data: Section, connected: Boolean, name: String?, info: String?) {
        val web = webBlock ?: return
        if (data.isPreloadCache()) {
            val code = String.format(Locale.CHINA, "window.reportWifi(%b)", connected)
            web.control("exec-js", code)
        } else if (!connected) {
            reportError(PlayError.ofType(PlayError.TYPE_STOP_PLAY_NO_NET).build())
        }
    }

    /**
     * Rebuilds the current cache set's parameters with all its resource URLs, marks them as
     * needing an update and hands them to removeParam. Returns quietly without cache info, a cache
     * manager or resUrls.
     */
    private fun prefetchResources() {
        val cache = this.cacheInfo ?: return
        val manager = this.cacheManager ?: return
        val group = cache.set
        val adRes = ResourceSetParams.Builder(group.uri, group.version)
        val resources = cache.set.resUrls ?: return
        resources.forEach {
            adRes.addResource(it)
        }
        adRes.markNeedsUpdate()
        manager.removeParam(adRes.build())
    }

    /**
     * Chooses blocks in a fixed order: a doc or ppt file wins over everything, then Ark content,
     * then web content. Video sections are added after the web block so they can sit over it. Does
     * nothing unless getState() is 2. Missing content is an error.
     */
    private fun showContent(container: RotationLayout, info: CacheInfo?, ext: JSONObject?) {
        if (getState() != PlayItem.PREPARING) {
            return
        }

        val action = section.playAttrs ?: run {
            val err = PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).build()
            reportError(err)
            return
        }

        // The timeout is posted before any block is attached. If activeBlocks has not emptied
        // within 30 seconds, prepareTimeout fails the item.
        timeoutTask = AppContext.mainExecutor().postTaskDelayed(SupplierTask(::prepareTimeout), 30000L)

        var isBaseOnWeb = false
        // show_in_front comes only from the infor.txt JSON.
        if (ext != null && ext.optInt("show_in_front") == 1) {
            isBaseOnWeb = true
        }

        var docFile: String? = null
        // The first doc, docx, ppt or pptx path in resUrls order is used. Without cache info the
        // loop has nothing to scan.
        findDoc@ for (item in info?.set?.resUrls ?: emptyArray<String>()) {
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
            showDocBlock(container, docFile)
            return
        }

        if (action is Section.ArkAttr) {
            showArkBlock(container, action)
            return
        }

        if (action is Section.WebAttr) {
            // The cost-down flag takes precedence over the poster list, and both paths return
            // early, so they never add web or video blocks.
            if (PlayItemCodec.costDownEnabled) {
                showCachedVideo(container, section)
                return
            } else if (posterIds.contains(section.tplName)) {
                showImageBlock(container, info)
                return
            } else {
                val shouldShowWeb = when (action) {
                    is Section.WebVideoAttr -> {
                        if (action.videoInfo.streamType == "alpha_left_right") {
                            true
                        } else {
                            // A video exactly the size of the page hides the web block unless
                            // show_in_front is set. Example: page and video both 1920x1080 with no
                            // infor flag give only a video block.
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

        // Becomes true from the infor flag or from any video whose stream type starts with
        // float_normal, through its show-in-bottom attribute. The web block is then raised above
        // the videos.
        var showInFront = isBaseOnWeb
        when (action) {
            is Section.WebVideoAttr -> {
                val videoInfo = action.videoInfo
                val block = prepareVideoBlock(container, videoInfo, action)
                if (block.attrBool("show-in-bottom", false)) {
                    showInFront = true
                }
            }
            is Section.WebMultiVideoAttr -> {
                val isF50 = Build.MODEL == "Dorsazo_T963"
                val useTexture = DeviceCheck.useTextureView()
                val videoInfos = action.videoInfos as List<Section.VideoInfo>
                // Only non-stream videos receive the texture-view extra. The extra is added when
                // the device uses texture views, or when this model has an HDMI-in stream.
                val supportHdmiIn = useTexture || (isF50 && videoInfos.any {
                    it.isStream && it.streamType == "mstar-hdmi-in"
                })
                val extra = HashMap<String, Any>()
                if (supportHdmiIn) {
                    extra["use-texture-view"] = true
                }
                videoInfos.forEach { item ->
                    val block: DisplayBlock = if (item.isStream) {
                        prepareVideoBlock(container, item, action)
                    } else {
                        prepareVideoBlock(container, item, action, extra)
                    }
                    if (block.attrBool("show-in-bottom", false)) {
                        showInFront = true
                    }
                }
            }
        }

        if (showInFront) {
            webBlock?.control("show-in-front")
        }
    }

    /**
     * Reports one timeout no matter which block is slow.
     */
    private fun prepareTimeout() {
        timeoutTask?.cancel()
        timeoutTask = null
        val err = PlayError.ofType(PlayError.TYPE_WEB_LOAD_TIMEOUT).build()
        reportError(err)
    }

    /**
     * Places a video from page design coordinates into container pixels, wrapping it in its own
     * RotationLayout. The block it creates is added to activeBlocks. Throws when there is no
     * screen info.
     */
    private fun prepareVideoBlock(
        container: FrameLayout,
        subInfo: Section.VideoInfo,
        action: Section.WebAttr,
        extra: Map<String, Any> = emptyMap()
    ): DisplayBlock {
        val videoCache = resourcesByUrl[subInfo.videoUrl]
        val imageCache = resourcesByUrl[subInfo.videoThumb]
        val app = ScreenManager.getInstance().screenInfo
        app!!

        val screenInfo = app.serverInfo
        val screenRotationSupported = screenInfo.supportRotate
        var portraitScreen = false
        // Orientations 1 and 3 count as portrait.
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
            // Example: a 3840x2160 container with a 1920x1080 page gives scale max(2, 2) = 2, so a
            // 960x540 video at (100, 50) becomes 1920x1080 at (200, 100).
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
            // Example: a 1920x1080 container (min 1080) with page width 1080, and a video at x=0,
            // y=0, width 1080, height 608. That gives scale 1, size 608x1080, left 0 and top
            // (1080-0-1080)*1 = 0.
            val videoW = (subInfo.height * scale + 0.5F).toInt()
            val videoH = (subInfo.width * scale + 0.5F).toInt()
            val left = (subInfo.y * scale + 0.5F).toInt()
            val top = (scale * (action.width - subInfo.x - subInfo.width) + 0.5F).toInt()
            println(String.format(Locale.CHINA, "w:%d h:%d x:%d y:%d", videoW, videoH, left, top))
            videoLP = FrameLayout.LayoutParams(videoW, videoH)
            videoLP.leftMargin = left
            videoLP.topMargin = top
        }
        // A zero-size video whose left margin is also zero is stretched to fill the container, and
        // its margins are reset.
        if (videoLP.width == 0 && videoLP.height == 0) {
            if (videoLP.leftMargin == 0 && videoLP.rightMargin == 0) {
                videoLP.leftMargin = 0
                videoLP.topMargin = 0
                videoLP.width = ViewGroup.LayoutParams.MATCH_PARENT
                videoLP.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        // The video group is added before the sold-out overlay, so the overlay draws on top in the
        // same rectangle.
        container.addView(rootGroup, videoLP)
        addSoldOutOverlay(container, subInfo, videoLP)
        return prepareVideoBlock(rootGroup, subInfo, videoCache, imageCache, extra)
    }

    /**
     * Builds the block's parameter map and picks the block class. Entries in extra are applied
     * last, so they override defaults such as use-texture-view. The block joins activeBlocks
     * before attach, so a prepare callback raised during attach is still counted.
     */
    private fun prepareVideoBlock(
        container: RotationLayout,
        subInfo: Section.VideoInfo,
        videoCache: ResourceInfo?,
        imageCache: ResourceInfo?,
        extra: Map<String, Any> = emptyMap()
    ): DisplayBlock {
        val params = HashMap<String, Any>()
        params["video-info"] = subInfo
        params["prepare-after-start"] = DeviceCheck.shouldPrepareAfterStart()
        params["use-texture-view"] = DeviceCheck.useTextureView()
        params["mute"] = muted
        params["show-control"] = showControl
        params["content-rotation"] = contentRotation()
        params["section-duration"] = section.duration
        val type = subInfo.streamType
        // For example, stream type "float_normal_x" gives show-in-bottom true.
        params["show-in-bottom"] = type != null && type.startsWith("float_normal")
        // Thumbnail animation is turned off only for one specific screen token.
        params["no-thumb-animation"] = ScreenManager.getInstance().screenInfo?.token == "starbucks"
        if (videoCache != null) {
            params["video-cache"] = videoCache
        }
        if (imageCache != null) {
            params["thumb-cache"] = imageCache
        }
        params.putAll(extra)
        val block: DisplayBlock = if (subInfo.isStream) {
            when (subInfo.streamType) {
                "mstar-hdmi-in" -> {
                    val model = Build.MODEL
                    val mstarModels = arrayOf("dorsazo-ms928-01", "MStar Android TV", "dorsazo-ms358-01")
                    if (model.contains("3288")) {
                        HdmiInRockchipBlock()
                    } else if (model == "Hi3751V351") {
                        HdmiInHisiBlock()
                    } else if (model == "Dorsazo_T963") {
                        HdmiInAndroidBlock()
                    } else if (!mstarModels.contains(model) && !model.contains("mstar")) {
                        VideoBlock()
                    } else {
                        // MStar boards show their HDMI input through the Android TV input framework.
                        HdmiInAndroidBlock()
                    }
                }
                "normal" -> {
                    // rtsp streams are rotated only when the server lacks rotation support. rtmp
                    // and rtp streams always get the key, and its value is itself 0 when rotation
                    // is supported.
                    if (!supportsRotation() && subInfo.videoUrl.startsWith("rtsp://")) {
                        params["video-rotation"] = contentRotation()
                    } else if (subInfo.videoUrl.startsWith("rtmp://")) {
                        params["video-rotation"] = contentRotation()
                    } else if (subInfo.videoUrl.startsWith("rtp://")) {
                        params["video-rotation"] = contentRotation()
                    }
                    VideoBlock()
                }
                "hikvision" -> {
                    params["section-duration"] = section.duration
                    HkCameraBlock()
                }
                "alpha_left_right" -> AlphaVideoBlock()
                else -> VideoBlock()
            }
        } else if (subInfo.streamType == "alpha_left_right") {
            AlphaVideoBlock()
        } else {
            VideoBlock()
        }
        activeBlocks.add(block)
        block.attach(container, blockListener, params)
        return block
    }

    /**
     * Adds a sold-out block only when dmbSoldOutSites is non-empty. The block shares the video's
     * layout params and joins activeBlocks, so the item's preparation also waits for it.
     */
    private fun addSoldOutOverlay(container: FrameLayout, subInfo: Section.VideoInfo, pLayout: FrameLayout.LayoutParams) {
        val soldOutInfo = subInfo.dmbSoldOutSites
        if (soldOutInfo.isNullOrEmpty()) {
            return
        }

        val overlay = RotationLayout(container.context)
        overlay.setBackgroundColor(Color.TRANSPARENT)
        container.addView(overlay, pLayout)

        val params = HashMap<String, Any>()
        params["content-rotation"] = contentRotation()
        params["video-info-starbucks-sold-out"] = subInfo.dmbSoldOutSites

        val block = StarbucksSoldOutBlock()
        activeBlocks.add(block)
        block.attach(overlay, blockListener, params)
    }

    /**
     * The zip must be cached under exactly its URL; otherwise the item fails as not cached without
     * attaching a block.
     */
    private fun showArkBlock(container: RotationLayout, action: Section.ArkAttr) {
        val arkCache = resourcesByUrl[action.zip]
        if (arkCache == null) {
            val err = PlayError.ofType(PlayError.TYPE_NOT_CACHED).build()
            reportError(err)
            return
        }
        val block = ArkBlock()
        val extra = HashMap<String, Any>()
        extra["ark-cache"] = arkCache
        activeBlocks.add(block)
        block.attach(container, blockListener, extra)
    }

    /**
     * Builds a fullscreen, non-stream video from costdownUrl and bigTplSnap sized to the
     * container. Both URLs must be cached, otherwise the item fails as not cached.
     */
    private fun showCachedVideo(container: RotationLayout, info: Section) {
        val w = container.width
        val h = container.height

        val rawVideoUrl = info.costdownUrl
        val rawImageUrl = info.bigTplSnap

        val subInfo = Section.VideoInfo(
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
            val err = PlayError.ofType(PlayError.TYPE_NOT_CACHED).build()
            reportError(err)
        }
    }

    private fun showImageBlock(container: RotationLayout, info: CacheInfo?) {
        var imageCache: ResourceInfo? = null
        var thumbCache: ResourceInfo? = null
        if (info != null) {
            val thumbUrl = section.thumbUrl
            // The resource matching thumbUrl is remembered as imageCache and skipped. The first
            // other resource that is an image by MIME type or by a jpg, jpeg or png ending becomes
            // thumbCache and stops the scan.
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

            // A generic binary resource is tried only when neither image was found.
            if (thumbCache == null && imageCache == null) {
                thumbCache = info.resources.firstOrNull {
                    it.mimeType == "application/octet-stream"
                }
            }
        }

        if (imageCache == null && thumbCache == null) {
            val msg = "thumbUrl: ${section.thumbUrl}，cache: ${info?.resources}"
            if (Logger2.isLoggable("TAG", Log.ERROR)) {
                Logger2.e("TAG", null, msg)
            }
            val err = PlayError.ofType(PlayError.TYPE_NOT_CACHED).build()
            reportError(err)
            return
        }

        val extra = HashMap<String, Any>()
        extra["content-rotation"] = contentRotation()
        // thumbCache takes precedence. Example: resources [thumb.jpg matching thumbUrl,
        // poster.png] show poster.png.
        extra["image-cache"] = (thumbCache ?: imageCache)!!
        val action = section.playAttrs
        if (action is Section.WebAttr && action.height > 0 && action.width > 0) {
            // Example: a 1920x1080 page gives a ratio of about 1.78.
            val ratio: Float = action.width / action.height.toFloat()
            extra["image-ratio"] = ratio
        }
        val block = ImageBlock()

        activeBlocks.add(block)
        block.attach(container, blockListener, extra)
    }

    /**
     * The doc path found in resUrls must also appear in the resource map, or the item fails as not
     * cached.
     */
    private fun showDocBlock(container: RotationLayout, docFile: String) {
        val cache = resourcesByUrl[docFile]
        if (cache == null) {
            val err = PlayError.ofType(PlayError.TYPE_NOT_CACHED).build()
            reportError(err)
            return
        }
        val block = TbsBlock()
        val extra = HashMap<String, Any>()
        extra["doc-cache"] = cache
        activeBlocks.add(block)
        block.attach(container, blockListener, extra)
    }

    /**
     * Passes the whole resource map both as web-cache and to the new WebAudioBlock, and replaces
     * webBlock and webHandlers.
     */
    private fun showWebBlock(container: RotationLayout, action: Section.WebAttr, map: HashMap<String, ResourceInfo>) {
        val block = ReportWebView()
        val extra = HashMap<String, Any>().apply {
            put("url", action.playUrl)
            put("web-cache", map)
        }

        webHandlers = WebAudioBlock(map)
        if (muted) {
            if (Logger2.isLoggable("WebAudioSupport", Log.DEBUG)) {
                Logger2.d("WebAudioSupport", null, "mWaitPrepareBlocks ~ AudioSupport #1")
            }
            webHandlers?.mute()
        }
        webHandlers?.let { extra["web-handlers"] = listOf(it) }
        val waitRenderTime = DeviceCheck.getRenderDelay()
        extra["wait-render-time"] = waitRenderTime
        extra["transparent"] = transparent
        val viewport = Point(action.width, action.height)
        extra["view-port-size"] = viewport

        // Background-cache sections may always make online requests; other sections only when
        // their tplName is in onlineAllowedIds.
        val enableOnline = if (section.isBackgroundCache()) {
            true
        } else {
            onlineAllowedIds.contains(section.tplName)
        }
        extra["allow-online-request"] = enableOnline

        activeBlocks.add(block)
        webBlock = block
        block.attach(container, blockListener, extra)
    }

    override fun doPrepare(container: FrameLayout) {
        this.container = container
        // Only preload-cache sections may prepare while offline.
        if (!section.isPreloadCache()) {
            if (!networkMonitor.isConnected()) {
                val err = PlayError.ofType(PlayError.TYPE_STOP_PLAY_NO_NET).build()
                reportError(err)
                return
            }
        }

        // 开始监听网络
        networkMonitor.addListener(networkListener)

        val root = RotationLayout(container.context)
        // Index 0 places the root below the container's existing children.
        container.addView(root, 0)
        rootLayout = root

        // Only delayed-cache sections fill resourcesByUrl. The others reach showContent with no
        // cache info, so the doc, Ark, image and cost-down paths report not cached.
        if (section.isDelayedCache()) {
            queryCache()
        } else {
            showContent(root, null, null)
        }
    }

    /**
     * The prepare time is converted from ms to seconds, for example 12500 becomes 12.5.
     */
    override fun reportPlayerState() {
        val pos = prepareDuration.toFloat() / 1000F
        RealtimeReporter.reportPlayState(
            section.scheduleId, section.scheduleEtag, section.sectionId, section.sectionType,
            section.etag, section.duration, pos
        )
    }

    /**
     * Cancels the timeout, stops the web handlers and cancels an unfinished cache query, then
     * releases every block in both lists. It finally detaches the root layout and cancels the
     * infor read.
     */
    override fun doRelease() {
        timeoutTask?.let {
            val task = it
            task.cancel()
            timeoutTask = null
        }

        webHandlers?.stop()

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
        networkMonitor.removeListener(networkListener)

        rootLayout?.let {
            container?.removeView(it)
            it.removeAllViews()
        }
        resourceTask?.cancel()
        resourceTask = null
    }

    /**
     * Returns false when no web block has been attached.
     */
    override fun runJsOnWeb(code: String): Boolean {
        val web = webBlock ?: return false
        web.control("exec-js", code)
        return true
    }

    override fun runJsOnWebWithCallback(code: String, callback: ValueCallback<*>?): Boolean {
        val web = webBlock ?: return false
        // The callback is cast unchecked, so callers must pass a ValueCallback<String>.
        @Suppress("UNCHECKED_CAST")
        val params = ReportWebView.JsPair(code, callback as ValueCallback<String>?)
        web.control("exec-js-with-result", params)
        return true
    }

    override fun doStart() {
        // When an HDMI input block prepared, video blocks wait for a "video-available" event
        // instead.
        val hasHdmiIn = finishedBlocks.any { it is HdmiInAndroidBlock }
        finishedBlocks.forEach {
            if (hasHdmiIn && it is VideoBlock) {
                // 存在HDMI输入块时, 视频块不自动播放
                return@forEach
            }
            it.start()
        }
        if (!neverStop) {
            // Example: a 30-second section reports ready-to-prepare-next at 25000 ms, or at 30000
            // ms when some video block has prepare-next-at-end, and play end at 30000 ms.
            var duration = (section.duration * 1000).toLong()
            val activeCount = finishedBlocks.filter { it is VideoBlock }.count {
                it.attrBool("prepare-next-at-end")
            }
            if (activeCount == 0) {
                // 没有视频块在结束时准备下一项, 提前5秒通知
                duration -= 5000L
            }
            reportReadyPrepareOther(duration)
            reportPlayEnd((section.duration * 1000).toLong())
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
     * Repeated calls with the same value do nothing. Clearing the flag reports play end one
     * section duration ahead.
     */
    override fun setNeverStop(value: Boolean) {
        if (neverStop == value) {
            return
        }
        neverStop = value
        val msg = "$name[$instanceIndex]~ markNeverStop: $value"
        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.d("player", null, msg)
        }
        if (!value) {
            reportPlayEnd((section.duration * 1000).toLong())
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
        return rootLayout
    }

    /**
     * Returns the live list, not a copy, so subclasses see later changes.
     */
    protected fun getFinishedBlocks(): ArrayList<DisplayBlock> {
        return finishedBlocks
    }

    override fun removeListener(listener: WebEventListener) {}

    companion object {
        /**
         * Screen tokens whose video errors show a message instead of failing the item.
         */
        private val liveSources = setOf("hdl", "hdl_gray")

        /**
         * Template names that are shown as a single image instead of a web page.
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
         * The list holds repeated entries; contains gives the same result regardless.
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
         * Strips the "web:" prefix from a cached path through ResourceSetParams.
         */
        private fun resolveWebUrl(url: String): String? {
            return ResourceSetParams.stripWebPrefix(url)
        }
    }
}
