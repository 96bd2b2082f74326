/*
 * Plays a Lottie animation taken from a cached zip inside a player container, and keeps its loop
 * in step with a shared server clock. doPrepare asks the cache manager for the entry, and
 * handleResources indexes the returned resources by key. It then decodes the composition on the
 * background executor, and didLoadComposition builds the view, wires the font, text and image
 * delegates, and reports prepared. Afterwards onPositionChanged seeks and resumes, doStop pauses,
 * and doRelease tears down the views and cancels the pending decode. Subclasses supply
 * translateText, which can rewrite text layers and can point image keys at http URLs fetched with
 * Glide.
 */
package ashy.earl.lottie

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorsazo.player.base.app.AppContext
import app.resource.CacheInfo
import app.resource.ResourceInfo
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.player.PositionListener
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import app.cache2.CacheLoadTask
import app.cache2.CacheManager
import app.rensavel.ChannelManager
import com.airbnb.lottie.FontAssetDelegate
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieImageAsset
import com.airbnb.lottie.TextDelegate
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import ashy.earl.player_normal.data.LottieTask.LottieContent
import app.core.Logger2
import app.ntp.SyncClock
import java.io.FileInputStream
import java.util.zip.ZipInputStream
import kotlin.math.max

/**
 * Seek position comes from PositionListener callbacks, while PlayItem drives the prepare, stop and
 * release lifecycle.
 */
abstract class LottieItem(private val cache: CacheManager, lottie: LottieContent, private val offsetRatio: Int) : PlayItem("LottieItem", lottie), PositionListener {
    /**
     * Set in doPrepare and cleared when the cache callback arrives.
     */
    private var cacheRequest: CacheLoadTask? = null
    private var lottieView: LottieAnimationView? = null
    private var container: FrameLayout? = null
    /**
     * Held so that doRelease can cancel a composition decode that has not finished.
     */
    private var pendingTask: Task? = null
    /**
     * Read only when the view is built, so markHidden must be called before preparation completes
     * for the alpha to apply.
     */
    private var hidden: Boolean = false
    private val timeSource: SyncClock = ChannelManager.getInstance().syncStats
    /**
     * Filled from the cache entry's resources, keyed by resource key, and read later by the image
     * asset delegate to find files for asset ids.
     */
    private val resourceMap: MutableMap<String, ResourceInfo> = HashMap<String, ResourceInfo>()

    private val resourceCallback = CacheManager.LoadCallback { isOldCache, cacheInfo -> handleResources(cacheInfo, isOldCache) }

    override fun getView2(): LottieAnimationView? {
        return lottieView
    }

    private fun handleResources(cacheInfo: CacheInfo?, isOldCache: Boolean) {
        this.cacheRequest = null

        // Results that arrive when the state is anything other than PREPARING are dropped, so a late
        // callback does nothing after the item has moved on.
        if (this.state != PlayItem.PREPARING) {
            return
        }

        if (cacheInfo == null) {
            this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build())
            return
        }

        val resourceList = cacheInfo.resources
        this.resourceMap.putAll(resourceList.associateBy { it.key })

        // The lookup uses the original content's resourceKey, before an old cache replaces data
        // below.
        val resourceInfo = this.resourceMap[(this.data as LottieContent).resourceKey]
        if (resourceInfo == null) {
            this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build())
            return
        }

        if (isOldCache) {
            Log.w("LottieItem", "play old page")

            // Old caches: rebuild the content from the cached version and the first resource URL
            val name = if (cacheInfo.set.resUrls.isNotEmpty()) cacheInfo.set.resUrls[0] else null
            if (name == null) {
                this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).withExtra("old cache error").build())
                return
            }

            val lottie = this.data as LottieContent
            // Only data changes here; the decode below still uses the resourceInfo found before
            // the replacement.
            this.data = LottieContent(lottie.type, lottie.id, cacheInfo.set.version, name, lottie.imgUrls)
        }

        // Decoding the zip is file I/O, so it runs off the main thread, and the callback continues
        // on whatever thread the executor's callback uses.
        this.pendingTask = AppContext.backgroundExecutor.submit(
            UnaryTask(this::loadComposition, resourceInfo).withCallback(this::didLoadComposition)
        )
    }

    private fun didLoadComposition(value: LottieComposition?, error: Throwable?) {
        Log.e("LottieItem", "onPrepare: onPrepare didLoadComposition file...... #6")
        this.pendingTask = null
        if (error != null || value == null) {
            this.reportError(PlayError.ofType(PlayError.TYPE_PAGE_ERROR).withExtra("Can't load: $error").build())
            return
        }

        // The container is missing if doRelease ran while the decode was in flight.
        val frameLayout = this.container
        if (frameLayout == null) {
            this.reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).build())
            return
        }

        val width = frameLayout.width.toFloat()
        val height = frameLayout.height.toFloat()

        val lottieView = LottieAnimationView(frameLayout.context)
        this.lottieView = lottieView

        lottieView.setAdjustViewBounds(true)
        lottieView.setMaxHeight(frameLayout.height)
        // Allowing three container widths leaves room for content that is shifted left by
        // offsetRatio widths.
        lottieView.setMaxWidth(frameLayout.width * 3)

        val leftShift = width * this.offsetRatio.toFloat()
        lottieView.setScaleType(ImageView.ScaleType.MATRIX)
        val matrix = Matrix()

        // Scales to cover the container, for example a 1920x1080 container over 1000x1000 bounds
        // gives max(1.92, 1.08) = 1.92, and the overflow is clipped by clipBounds below.
        val scale = max(width / value.bounds.width(), height / value.bounds.height())
        matrix.setScale(scale, scale)
        // The translation is applied after scaling, so the shift is in container pixels;
        // offsetRatio 1 on a 1920-wide container moves the content 1920 px left.
        matrix.postTranslate(-leftShift, 0f)
        lottieView.setImageMatrix(matrix)

        lottieView.setSpeed(1f)

        // Index 0 puts the animation beneath any other children already in the container.
        frameLayout.addView(lottieView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        lottieView.setFontAssetDelegate(object : FontAssetDelegate() {
            override fun fetchFont(fontFamily: String?): Typeface {
                val message = "FontAssetDelegate fetchFont for $fontFamily"
                if (Logger2.isLoggable("LottieItem", Log.DEBUG)) {
                    Logger2.debug("LottieItem", null, message)
                }
                // Only families containing that name get the bundled asset typeface, and all
                // others fall back to the default.
                return if (fontFamily != null && fontFamily.contains("Source Han Sans CN")) {
                    Typeface.createFromAsset(
                        AppContext.context.assets,
                        "ALIBABAPUHUITI-2-115-BLACK.ttf"
                    )
                } else {
                    Typeface.DEFAULT
                }
            }
        })

        lottieView.setTextDelegate(object : TextDelegate(this.getView2()) {
            override fun getText(text: String?): String? {
                val message = "getText for $text"
                if (Logger2.isLoggable("LottieItem", Log.DEBUG)) {
                    Logger2.debug("LottieItem", null, message)
                }
                val translated = translateText(text ?: "")
                if (translated == null || translated != text) {
                    val noChangeMessage = "No txt change for $text"
                    if (Logger2.isLoggable("LottieItem", Log.DEBUG)) {
                        Logger2.debug("LottieItem", null, noChangeMessage)
                    }
                }
                // Falls back to the layer's own text when translateText returns null.
                return translated ?: text
            }
        })

        lottieView.setImageAssetDelegate { asset ->
            val message = "getImage for ${asset.id}"
            if (Logger2.isLoggable("LottieItem", Log.DEBUG)) {
                Logger2.debug("LottieItem", null, message)
            }

            // A missing resource or a failed decode falls back to the bitmap already in the
            // composition's asset.
            val resInfo = resourceMap[asset.id]
            resInfo?.let {
                val bitmap = BitmapFactory.decodeFile(it.path)
                bitmap ?: asset.bitmap
            } ?: asset.bitmap
        }
        lottieView.setComposition(value)

        val imageAssets = value.images
        // Any image key that translates to an http URL is replaced asynchronously once the
        // download finishes, and the embedded image shows until then.
        imageAssets?.forEach {
            val url = translateText(it.key)
            val message = "forEach images for ${it.key} -> $url"
            if (Logger2.isLoggable("LottieItem", Log.DEBUG)) {
                Logger2.debug("LottieItem", null, message)
            }
            if (!url.isNullOrEmpty() && url.startsWith("http")) {
                loadScaledImage(it.key, url, it.value)
            }
        }
        // The view loops indefinitely by restarting, and onPositionChanged only chooses where in
        // the loop playback starts.
        lottieView.setRepeatCount(-1)
        lottieView.setRepeatMode(ValueAnimator.RESTART)
        lottieView.clipBounds = Rect(0, 0, width.toInt(), height.toInt())

        if (this.hidden) {
            lottieView.setAlpha(0f)
        }

        // Prepared is reported without starting playback, which waits for onPositionChanged.
        this.reportPrepared(0)
    }

    private fun loadComposition(resource: ResourceInfo): LottieComposition? {
        val stream = ZipInputStream(FileInputStream(resource.path))
        // The resource id is used as the composition's cache key, and a null value reaches
        // didLoadComposition as a page error.
        return LottieCompositionFactory.fromZipStreamSync(AppContext.context, stream, "" + resource.id, true).value
    }

    /**
     * Returns the replacement text for a text layer or image key, or null for no replacement.
     */
    protected abstract fun translateText(string: String): String?

    private fun loadScaledImage(key: String, url: String, imageAsset: LottieImageAsset) {
        val size = Pair(imageAsset.width, imageAsset.height)
        // Assets that declare no positive size are skipped, because the download is scaled to
        // exactly these dimensions.
        if (size.first <= 0 || size.second <= 0) {
            return
        }

        val frameLayout: FrameLayout = this.container ?: return

        with(Glide.with(frameLayout.context).asBitmap().load(url)) {
            this.into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The downloaded bitmap is resized to the asset's declared width and height so
                    // that it fits the layer's slot.
                    val bitmap = Bitmap.createScaledBitmap(resource, size.first, size.second, true)
                    updateImageBitmap(key, bitmap)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    private fun updateImageBitmap(key: String, bitmap: Bitmap?) {
        val lottieView = this.getView2() ?: return

        // updateBitmap touches the view, so it is posted to the main executor.
        val task = AppContext.mainExecutor.submit(SupplierTask {
            lottieView.updateBitmap(key, bitmap)
        })
    }

    override fun doPrepare(container: FrameLayout) {
        this@LottieItem.container = container

        val lottie = this@LottieItem.data as LottieContent
        // The final false is the old-cache flag, and the result arrives through resourceCallback
        // into handleResources.
        this@LottieItem.cacheRequest = this.cache.loadCacheWithOldFlag(lottie.name, lottie.cacheKey, this@LottieItem.resourceCallback, false)
    }

    override fun doRelease() {
        this.container?.let {
            // Only runs when a container was set, and clears both references so that late
            // callbacks find no view.
            it.removeView(this.lottieView)
            it.removeAllViews()

            this.lottieView = null
            this@LottieItem.container = null
        }

        this.pendingTask?.cancel()
        this.pendingTask = null
    }

    override fun doStop() {
        this.lottieView?.pauseAnimation()
    }

    override fun onPositionChanged(position: Long) {
        val lottieView = this.lottieView ?: return

        val startMessage = "onStartPlay startBaseNtpTime ~ ntpStart = $position"
        if (Logger2.isLoggable("LottieItem", Log.DEBUG)) {
            Logger2.debug("LottieItem", null, startMessage)
        }
        // The loop is placed by the channel's server time, so every screen that started at the same
        // position shows the same frame: elapsed time since position, modulo the composition's
        // duration.
        val serverTime = timeSource.serverTime
        // A composition that is missing or has zero duration skips the seek but still resumes.
        val duration = lottieView.composition?.duration ?: 0f
        if (duration > 0f) {
            // For example, a server time 2500 past position with a 1000 duration gives 500 / 1000
            // = 0.5 progress; a server time before position is clamped to frame 0.
            lottieView.progress = ((serverTime - position).coerceAtLeast(0L) % duration.toLong()) / duration
        }
        val nowMessage = "onStartPlay startBaseNtpTime ~ ntpStart = ${serverTime}"
        if (Logger2.isLoggable("LottieItem", Log.DEBUG)) {
            Logger2.debug("LottieItem", null, nowMessage)
        }
        lottieView.resumeAnimation()
    }

    fun markHidden() {
        this.hidden = true
    }

    companion object
}
