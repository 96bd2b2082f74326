/*
 * Plays one cast item (image, video or document) inside a RotationLayout that is added to the host
 * container. Preparation has two stages: doPrepare asks the cache manager for the item, then
 * cacheQueried indexes the returned resources, arms a timeout and attaches one display block
 * chosen by the item type. Each attached block stays in activeBlocks until its onPrepare callback
 * moves it to finishedBlocks. When no block is left active, the item reports prepared and the
 * timeout is cancelled. doStart starts the prepared blocks, and the video methods forward controls
 * to the video block if there is one.
 */
package app.cast

import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import app.cache2.CacheLoadTask
import app.cache2.CacheManager
import app.callback.BlockCallback
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.cover2.Section
import device.DeviceCheck
import app.resource.CacheInfo as ResourceCacheInfo
import app.resource.ResourceInfo
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import ashy.earl.player_normal.block.DisplayBlock
import ashy.earl.player_normal.block.ImageBlock
import ashy.earl.player_normal.block.TbsBlock
import ashy.earl.player_normal.block.VideoBlock
import ashy.earl.player_normal.util.RotationLayout

class CastPlayItemController(
    item: CastData,
    private val cacheClient: CacheManager,
) : PlayItem("CastPlayItem", item) {

    private val cacheCallback = this::cacheQueried
    private var rotationLayout: RotationLayout? = null
    private var container: FrameLayout? = null
    private var resourceCacheInfo: ResourceCacheInfo? = null
    private var cacheRequest: CacheLoadTask? = null
    private var pendingTimeout: Task? = null
    /**
     * Resources from the latest cache result, keyed by ResourceInfo.key; the start*Block methods
     * look up the item's url and thumb here.
     */
    private val cachedResources: MutableMap<String, ResourceInfo> = HashMap<String, ResourceInfo>()
    /**
     * Blocks that are attached but not yet prepared; preparation completes when this list empties.
     */
    private val activeBlocks: MutableList<DisplayBlock> = ArrayList<DisplayBlock>();
    /**
     * Blocks whose onPrepare has fired; these are the ones doStart starts.
     */
    private val finishedBlocks: MutableList<DisplayBlock> = ArrayList<DisplayBlock>();
    /**
     * onPrepare is routed to onBlockFinished, errors are routed to onBlockError, and other events
     * are only logged.
     */
    private val blockCallback: BlockCallback = object : BlockCallback {
        override fun onPrepare(block: DisplayBlock) {
            onBlockFinished(block)
        }

        override fun onError(block: DisplayBlock, info: String, extra: Any?) {
            onBlockError(block, info, extra)
        }

        override fun onEvent(block: DisplayBlock, event: String, payload: Any?) {
            onBlockEvent(block, event, payload)
        }
    }
    private var videoBlock: VideoBlock? = null

    /**
     * Logs when the player tag allows ERROR, then reports TYPE_WEB_LOAD_FAILED carrying extra,
     * whatever kind of block failed.
     */
    private fun onBlockError(block: DisplayBlock, info: String, extra: Any?) {
        val sb = StringBuilder()
        sb.append(name)
        sb.append("[")
        sb.append(instanceIndex)
        sb.append("]~ ")
        sb.append("blockError, block:")
        sb.append(block.instanceId)
        sb.append(", info:")
        sb.append(info)
        sb.append(", extra:")
        sb.append(extra)
        if (Logger2.isLoggable("player", Log.ERROR)) {
            Logger2.errorThrowable("player", null, sb.toString());
        }
        reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withExtra(extra).build())
    }

    /**
     * Events are only logged at DEBUG level and do not change the item's state.
     */
    private fun onBlockEvent(block: DisplayBlock, event: String, payload: Any?) {
        val sb = StringBuilder()
        sb.append(name)
        sb.append("[")
        sb.append(instanceIndex)
        sb.append("]~ ")
        sb.append("blockNewEvent, block:")
        sb.append(block.instanceId)
        sb.append(", event:")
        sb.append(event)
        sb.append(", data:")
        sb.append(payload)
        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.debugThrowable("player", null, sb.toString());
        }
    }

    private fun onBlockFinished(block: DisplayBlock) {
        // remove returns false for a block that is not active, so a repeated onPrepare is ignored
        // and cannot report prepared twice.
        if (!activeBlocks.remove(block)) {
            return
        }
        finishedBlocks.add(block)
        // Example: a single image block moves from active to finished, which leaves the list
        // empty, so reportPrepared(0) runs and the pending timeout is cancelled.
        if (activeBlocks.isEmpty()) {
            reportPrepared(0)
            if (pendingTimeout != null) {
                pendingTimeout!!.cancel()
            }
            pendingTimeout = null
        }
    }

    override fun doPrepare(container: FrameLayout) {
        this.container = container
        val layout = RotationLayout(container.context)
        // Index 0 places the layout beneath any views already in the container.
        container.addView(layout, 0)
        rotationLayout = layout
        val castItem = (data as CastData).item
        // The cache lookup pairs the uri with lastModify as text, and the result arrives in
        // cacheQueried.
        cacheRequest = cacheClient.loadCache(castItem.uri, castItem.lastModify.toString(), cacheCallback)
    }

    override fun doRelease() {
        if (pendingTimeout != null) {
            pendingTimeout!!.cancel()
            pendingTimeout = null
        }

        if (cacheRequest != null) {
            if (!cacheRequest!!.isDone) {
                cacheRequest!!.cancel()
            }
            cacheRequest = null
        }

        // Blocks in both lists are released, whether or not they were prepared.
        for (block in activeBlocks) {
            block.release()
        }
        for (block in finishedBlocks) {
            block.release()
        }

        // The layout is removed from the container and then emptied of block views.
        rotationLayout?.let {
            container?.let { c ->
                c.removeView(it)
            }
            it.removeAllViews()
        }
    }



    override fun doStart() {
        for (block in finishedBlocks) {
            block.start()
        }
        // The item's own duration is passed to reportPlayEnd right after the blocks start.
        reportPlayEnd((data as CastData).item.duration);
    }

    override fun doStop() {
    }

    private fun cacheQueried(success: Boolean, cacheInfo: ResourceCacheInfo?) {
        // The request has completed, so its handle is dropped first and doRelease has nothing to
        // cancel.
        cacheRequest = null

        // A result that arrives when state is not PREPARING is dropped: no block is attached and no
        // timeout is posted.
        if (state != PlayItem.PREPARING) {
            return
        }
        // A null cacheInfo leaves cachedResources unchanged, so image and video fall back to
        // converted URLs and ppt reports TYPE_NOT_CACHED.
        if (cacheInfo != null) {
            resourceCacheInfo = cacheInfo
            cachedResources.clear()
            for (ri in cacheInfo.resources) {
                cachedResources[ri.key] = ri
            }
        }

        // The timeout is armed before any block is attached. A type other than image, video or ppt
        // attaches nothing, so only prepareTimeout ends preparation.
        pendingTimeout = AppContext.taskExecutor().postTaskDelayed(SupplierTask(this::prepareTimeout), PREPARE_TIMEOUT)

        when ((data as CastData).item.type) {
            "image" -> {
                startImageBlock()
            }
            "video" -> {
                startVideoBlock()
            }
            "ppt" -> {
                startDocBlock()
            }
        }
    }

    private fun startImageBlock() {
        val params = HashMap<String, Any>()
        val castItem = (data as CastData).item
        // A cached copy keyed by the item url takes precedence. Otherwise the url is converted,
        // and if that fails convertUrl has already reported the error.
        val cacheResource = cachedResources[castItem.url]
        if (cacheResource != null) {
            params["image-cache"] = cacheResource
        } else {
            val url = convertUrl(castItem.url) ?: return
            params["image-url"] = url
        }
        params["image-scale-type"] = ImageView.ScaleType.FIT_CENTER

        val block = ImageBlock()
        activeBlocks.add(block)
        block.attach(rotationLayout!!, blockCallback, params)
    }

    private fun startDocBlock() {
        val castItem = (data as CastData).item
        val cacheResource = cachedResources[castItem.url]
        // Documents have no network fallback: without a cached copy the item fails with
        // TYPE_NOT_CACHED.
        if (cacheResource == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build())
            return
        }

        val block = TbsBlock()
        val params = HashMap<String, Any>()
        params["doc-cache"] = cacheResource
        activeBlocks.add(block)
        block.attach(rotationLayout!!, blockCallback, params)
    }

    private fun startVideoBlock() {
        val params = HashMap<String, Any>()
        val castItem = (data as CastData).item

        val cacheVideo = cachedResources[castItem.url]
        val cacheThumb = cachedResources[castItem.thumb]
        // The cached path needs both the video and the thumbnail. For example, a cached video with
        // an uncached thumb takes the else branch, and both URLs are converted.
        if (cacheVideo != null && cacheThumb != null) {
            params["video-cache"] = cacheVideo
            params["thumb-cache"] = cacheThumb
            val vi = Section.VideoInfo(0, 0, 0, 0, castItem.url, castItem.thumb, true,
                false, "", "", "", "", "", "", "", "", "")
            params["video-info"] = vi
        } else {
            val videoUrl = convertUrl(castItem.url) ?: return
            val thumbUrl = convertUrl(castItem.thumb) ?: return
            val vi = Section.VideoInfo(0, 0, 0, 0, videoUrl, thumbUrl, true,
                true, "", "", "", "", "", "", "", "", "")
            params["video-info"] = vi
        }

        // Device-specific playback flags are added on both paths.
        params["prepare-after-start"] = DeviceCheck.shouldPrepareAfterStart()
        params["use-texture-view"] = DeviceCheck.useTextureView()

        val block = VideoBlock()
        // Kept so that the pause, seek and position methods can reach this block.
        videoBlock = block
        activeBlocks.add(block)
        block.attach(rotationLayout!!, blockCallback, params)
    }

    /**
     * Returns the converted URL. When conversion gives null or an empty string, it reports
     * TYPE_PLAY_ATTR_ERROR naming the input and returns null, and callers simply return.
     */
    private fun convertUrl(u: String): String? {
        val url = CastManager.getInstance().convertCastUrl(u)
        if (url == null || url.isEmpty()) {
            reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR)
                    .setMessage("url convert faield: $u").build())
            return null
        }
        return url
    }

    /**
     * Runs when the delayed task fires: it clears the handle so that doRelease skips it, then
     * reports TYPE_WEB_LOAD_TIMEOUT.
     */
    private fun prepareTimeout() {
        if (pendingTimeout != null) {
            pendingTimeout!!.cancel()
        }
        pendingTimeout = null
        reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_TIMEOUT).build())
    }

    override fun getView2(): RotationLayout? {
        return rotationLayout
    }

    /**
     * False when no video block exists, as for image or document items.
     */
    fun isVideoPlaying() : Boolean {
        videoBlock?.let {
            return !it.isPaused()
        }
        return false
    }

    fun setPaused(paused: Boolean) {
        videoBlock?.control("pause", paused)
    }

    fun seekVideo(pos: Int) {
        videoBlock?.control("seekto", pos)
    }

    /**
     * Returns 0 when there is no video block.
     */
    fun getVideoPosition(): Long {
        videoBlock?.let {
            return it.getPlayPosition()
        }
        return 0
    }

    companion object {
        /**
         * Delay passed to postTaskDelayed for the prepare timeout.
         */
        private const val PREPARE_TIMEOUT = 30000L
    }
}
