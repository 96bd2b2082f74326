/*
 * Plays one Lottie animation as a page item, drawn over the base video page view and cropped to
 * this screen's slice of a wider composition. doPrepare parses the LottieContent JSON from the
 * init map and builds a LottieItemView. That view loads the cached resource set, unzips the
 * composition on the compute executor, then creates and configures a LottieAnimationView inside an
 * overlay. Readiness and errors come back through itemListener as reportPrepared and reportError.
 * Start, stop, release and position changes are forwarded to the item view, and position changes
 * seek the animation against the synced server clock.
 */
package app.lottie.page

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorsazo.player.base.app.AppContext
import app.cache2.CacheLoadTask
import app.cache2.CacheManager
import app.core.Logger2
import ashy.earl.player_normal.data.LottieTask
import app.rensavel.ChannelManager
import app.page.PageVideoItem
import app.resource.CacheInfo
import app.resource.ResourceInfo
import app.resource.ResourceKey
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.player.PlayError
import com.airbnb.lottie.FontAssetDelegate
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieImageAsset
import com.airbnb.lottie.TextDelegate
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import java.io.FileInputStream
import java.util.zip.ZipInputStream
import torralix.content.TorralixContents

class LottiePlayerPage(
    data: TorralixContents.TorralixContent,
    cacheClient: CacheManager,
    ntpEnabled: Boolean,
    channel: ChannelManager,
    initData: HashMap<String, String>?,
) : PageVideoItem(
    data,
    cacheClient,
    ntpEnabled,
    channel
) {
    private val resourceData = data
    private val cacheClient = cacheClient
    private val ntpEnabled = ntpEnabled
    private val channel = channel
    private val initData = initData


    /**
     * Deserializing with this instance is not affected by the exclusion rule, which applies only
     * when serializing.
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

    /**
     * Null until doPrepare finds a usable cache key, so every forwarding method below does nothing
     * without it.
     */
    private var itemView: LottieItemView? = null


    override fun doPrepare(container: FrameLayout) {
        super.doPrepare(container)

        val layout = getView() as FrameLayout

        val index = channel.getScreenIndexOffset()
        val infoData = initData?.get("lottie_cache_key")
        // A missing or empty key, as produced when the scheduler finds no LottieContent, fails the
        // page with a play-attribute error instead of building a view.
        if (infoData != null && infoData.isNotEmpty()) {

            val pageInfo = gson.fromJson(infoData, LottieTask.LottieContent::class.java)
            val presentView = LottieItemView(cacheClient, pageInfo!!, pageOffset = index, initData, channel)
            itemView = presentView
            presentView.setListener(itemListener)

            // The animation goes into its own full-size overlay brought to the front of the page
            // layout, so it draws above the base page content; attach then starts the cache load.
            val overlay = FrameLayout(layout.context)
            layout.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.bringToFront()
            itemView?.attach(overlay)
        } else {
            reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).build())
        }
    }

    override fun doRelease() {
        super.doRelease()
        itemView?.release()
    }

    override fun doStart() {
        super.doStart()
        itemView?.play()
    }

    override fun doStop() {
        super.doStop()
        itemView?.pause()
    }

    override fun onPositionChanged(position: Long) {
        // The new position is passed on as the NTP start time used to compute animation progress,
        // before the base class handles it.
        itemView?.startPlayAt(position)
        super.onPositionChanged(position)
    }

    override fun canStartImmediately(): Boolean {
        return false
    }

    override fun startAt(ntpStart: Int) {

    }

    override fun getView(): View {
        return super.getView()
    }

    /**
     * Owns the load and display of one composition: attach starts the cache load, the callback
     * schedules unzipping, didLoadComposition builds the view and calls notifyReady, and release
     * tears it down. play, pause and startPlayAt act only once lottieView exists.
     */
    class LottieItemView(
        private val cache: CacheManager,
        private val lottie: LottieTask.LottieContent,
        private val pageOffset: Int,
        private val initData: HashMap<String, String>?,
        private val channel: ChannelManager
    ) {
        private val storage = cache
        private val ntpClock = channel.getSyncStats()

        var lottieView: LottieAnimationView? = null
            private set
        private var container: FrameLayout? = null
        private var hiddenAtStart = false
        private var compositionLoad: CacheLoadTask? = null
        private var loadTask: Task? = null
        /**
         * Cached resources by key; it serves both the composition zip and image assets looked up
         * by their id.
         */
        private val resourceMap = HashMap<String, ResourceInfo>()

        fun attach(container: FrameLayout) {
            this.container = container
            compositionLoad = storage.loadCacheWithOldFlag(
                lottie.name, lottie.cacheKey, cacheCallback, false
            )
        }

        private val cacheCallback = CacheManager.LoadCallback { success, value ->
            onResourcesLoaded(value, success)
        }

        private fun onResourcesLoaded(value: CacheInfo?, success: Boolean) {
            compositionLoad = null
            if (container == null) {
                // release() ran before the cached resources arrived.
                return
            }
            if (value == null) {
                notifyError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build())
                return
            }
            // If two resources share a key, the last one in the list wins.
            resourceMap.putAll(value.resources.associateBy { it.key })
            // The zip for the composition itself must be among the loaded resources, otherwise the
            // item fails as not cached.
            val resource = resourceMap[lottie.resourceKey] ?: run {
                notifyError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build())
                return
            }
            // 启动任务执行
            loadTask = AppContext.computeExecutor().postTask(
                UnaryTask(::loadComposition, resource).then(::didLoadComposition)
            )
        }

        /*
        * 创建并配置LottieAnimationView
        *
        * */
        private fun didLoadComposition(composition: LottieComposition?, throwable: Throwable?) {
            Log.e("LottieItemView", "onPrepare: onPrepare didLoadComposition file...... #6")
            // Clearing the handle first means release will not cancel a task that has already
            // finished.
            loadTask = null
            if (throwable != null || composition == null) {
                notifyError(PlayError.ofType(PlayError.TYPE_PAGE_ERROR)
                    .withExtra("Can't load: " + throwable)
                    .build())
            } else {
                val container = container
                if (container == null) {
                    notifyError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).build())
                } else {
                    val width = container.width.toFloat()
                    val height = container.height.toFloat()
                    val lt = LottieAnimationView(container.context).also {
                        lottieView = it
                    }

                    lt.adjustViewBounds = true
                    lt.maxHeight = container.height
                    // With no screen layouts the width limit assumes three screens; otherwise
                    // maxWidth is the container width times the layout count.
                    val screenCount = channel.getGroupInfo().screenLayouts.size.let {
                        if (it == 0) 3 else it
                    }
                    lt.maxWidth = container.width * screenCount

                    // The scale fills the container on both axes and the shift selects this
                    // screen's slice. For a 1920x1080 container and a 5760x1080 composition, s =
                    // max(1920/5760, 1080/1080) = 1; with pageOffset 1, pOff = 1920, so
                    // composition x 1920..3840 lands at view x 0..1920.
                    val pOff = pageOffset * width
                    lt.scaleType = ImageView.ScaleType.MATRIX
                    val m = Matrix()
                    val s = Math.max(width / composition.bounds.width(), height / composition.bounds.height())
                    m.setScale(s, s)
                    m.postTranslate(-pOff, 0F)
                    lt.imageMatrix = m
                    lt.speed = 1.0F

                    // 接入
                    container.addView(lt, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                    // 字体
                    lt.setFontAssetDelegate(object : FontAssetDelegate() {
                        // Font families containing the given name get the bundled asset typeface;
                        // all others fall back to the default typeface.
                        override fun fetchFont(fontFamily: String?): Typeface? {
                            Logger2.d(TAG, null) { "FontAssetDelegate fetchFont for $fontFamily" }
                            if (fontFamily?.contains("Source Han Sans CN") == true) {
                                return Typeface.createFromAsset(AppContext.context().assets, "ALIBABAPUHUITI-2-115-BLACK.ttf")
                            }
                            return Typeface.DEFAULT
                        }
                    })

                    lt.setTextDelegate(object : TextDelegate(lt) {
                        override fun getText(lot: String?): String? {
                            Logger2.d(TAG, null) { "getText for $lot" }
                            // Text equal to an init-map key is replaced by its value; any other
                            // text is returned unchanged.
                            val new_text = remapKey(lot ?: "")
                            if (new_text == null || new_text != lot) {
                                Logger2.d(TAG, null) { "No txt change for $lot" }
                            }
                            return new_text ?: lot
                        }
                    })

                    lt.setImageAssetDelegate { asset ->
                        Logger2.d(TAG, null) { "getImage for ${asset.id}" }
                        // Image assets found in the cached resources are decoded from their file;
                        // a missing entry or a failed decode falls back to the bitmap embedded in
                        // the composition.
                        val resource = resourceMap[asset.id] ?: return@setImageAssetDelegate asset.bitmap
                        BitmapFactory.decodeFile(resource.path) ?: asset.bitmap
                    }
                    lt.setComposition(composition)

                    // After setComposition, any image id whose init-map value starts with http is
                    // fetched remotely, and its bitmap is replaced when the download arrives.
                    composition.images?.entries?.forEach {
                        val key = remapKey(it.key)
                        Logger2.d(TAG, null) { "forEach images for ${it.key} -> $key" }
                        if (key.isNotEmpty() && key.startsWith("http")) {
                            loadRemoteImage(it.key, key, it.value)
                        }
                    }
                    lt.repeatCount = ValueAnimator.INFINITE
                    lt.repeatMode = ValueAnimator.RESTART
                    // Clips drawing to this screen's slice, using the same offset as the matrix.
                    // After the matrix shift, the slice pOff..pOff+width of the composition is the
                    // view's own rect.
                    lt.clipBounds = Rect(0, 0, width.toInt(), height.toInt())
                    if (hiddenAtStart) {
                        lt.alpha = 0.0F
                    }
                    // Readiness is reported as progress 0, which itemListener passes to
                    // reportPrepared.
                    notifyReady(0)
                }
            }
        }

        /**
         * Returns the init-map value for the key, or the key itself when there is no map or no
         * entry.
         */
        private fun remapKey(key: String): String {
            initData?.let {
                return it[key] ?: key
            }
            return key
        }

        private fun loadComposition(resource: ResourceInfo): LottieComposition? {
            // Runs on the compute executor and uses the resource id as the cache key. Only the
            // result's value is returned, so a parse failure reaches didLoadComposition as a null
            // composition.
            val fin = ZipInputStream(FileInputStream(resource.path))
            val result = LottieCompositionFactory.fromZipStreamSync(
                AppContext.context(),
                fin,
                "" + resource.id,
                true
            )
            return result.value
        }

        private fun loadRemoteImage(
            assetId: String,
            url: String,
            asset: LottieImageAsset,
        ) {
            val size = Pair(asset.width, asset.height)
            // Assets without a positive width and height are skipped, because the download is
            // scaled to exactly that size; a released view also stops the request.
            if (size.first > 0 && size.second > 0) {
                val container = container ?: return
                Glide.with(container.context)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .load(url)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            val imgBitmap = Bitmap.createScaledBitmap(resource, size.first, size.second, true)
                            applyBitmap(assetId, imgBitmap)
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }

        private fun applyBitmap(assetId: String, imgBitmap: Bitmap) {
            // 主线程更新图片
            val lt = lottieView ?: return
            // The update is posted to the UI executor with the view captured now; if the view was
            // already gone, nothing is posted.
            AppContext.uiExecutor().postTask(SupplierTask {
                lt.updateBitmap(assetId, imgBitmap)
            })
        }

        /*
        * 错误上报
        * */
        private fun notifyError(error: PlayError) {
            listener?.onError(error)
        }

        /*
        * 进度上报
        * */
        private fun notifyReady(progress: Int) {
            listener?.onProgress(progress)
        }

        fun setListener(listener: ItemListener) {
            this.listener = listener
        }

        fun release() {
            // Removing all children of the overlay clears the view. Nulling container makes a late
            // cache callback return early, and cancelling loadTask stops a pending composition
            // load.
            container?.let {
                it.removeView(lottieView)
                it.removeAllViews()
                lottieView = null
                container = null
            }
            loadTask?.cancel()
            loadTask = null
        }

        fun pause() {
            lottieView?.pauseAnimation()
        }

        fun play() {
            // Resets the repeat count before resuming, so play after pause keeps looping
            // indefinitely.
            lottieView?.run {
                repeatCount = ValueAnimator.INFINITE
                resumeAnimation()
            }
        }

        fun startPlayAt(ntpStart: Long) {
            lottieView?.let {
                Logger2.d(TAG, null) { "onStartPlay startBaseNtpTime ~ ntpStart = $ntpStart" }
                // NTP或外部时钟同步
                // The current time is taken from the synced server clock, so screens stay aligned:
                // elapsed server time since ntpStart, modulo the composition's duration.
                val duration = it.composition?.duration ?: 0f
                if (duration > 0f) {
                    // Example: server time 7500 ms after ntpStart with a 3000 ms composition gives
                    // 7500 % 3000 = 1500, so progress 0.5; a start time in the future clamps to 0.
                    it.progress = ((ntpClock.getServerTime() - ntpStart).coerceAtLeast(0L) % duration.toLong()) / duration
                }
                Logger2.d(TAG, null) { "onStartPlay startBaseNtpTime ~ ntpStart = ${ntpClock.getServerTime()}" }
                it.resumeAnimation()
            }
        }

        interface ItemListener {
            fun onProgress(progress: Int)
            fun onError(error: PlayError)
        }

        private var listener: ItemListener? = null


        companion object {
            private const val TAG: String = "LottieItemView"
        }
    }

    /**
     * Maps item progress to reportPrepared and item errors to reportError.
     */
    private val itemListener: LottieItemView.ItemListener = object : LottieItemView.ItemListener {
        override fun onProgress(value: Int) {
            reportPrepared(value)
        }

        override fun onError(error: PlayError) {
            this@LottiePlayerPage.reportError(error)
        }
    }
}
