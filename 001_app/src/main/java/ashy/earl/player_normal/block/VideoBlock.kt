/*
 * Plays one video inside a RotationLayout, optionally with a thumbnail image over it that is faded
 * out once playback begins. onAttach reads the block attributes and adds the thumbnail, the video
 * view, or both. If prepare-after-start is set, the video view is added in onStart instead.
 * Readiness is tracked in pendingKeys: showThumbnail and addVideoView add a key, and the Glide and
 * player callbacks remove it. The surface callbacks and addVideoView each call preparePlayer,
 * which only acts once both a player and a surface exist. startPlayback runs only after onStart
 * has set attached and every pending key is cleared; onRelease then drops the player, views and
 * surface.
 */
package ashy.earl.player_normal.block

import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import com.dorsazo.player.base.app.AppContext
import ashy.earl.player.widget.DorsazoMediaPlayer
import ashy.earl.player_normal.items.ControlFrame
import ashy.earl.player_normal.util.RotationLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import device.DeviceCheck
import app.core.Logger2
import app.resource.ResourceInfo
import app.cover2.Section.VideoInfo
import app.video.SurfaceCallback
import app.video.TextureListener

/**
 * The "video" name goes to DisplayBlock, and each setting is read from an attribute through
 * getAttr, attrBool or attrInt.
 */
internal class VideoBlock : DisplayBlock("video") {
    /**
     * Attribute keys read by readAttributes; P_VIDEO_INFO is mandatory, and P_VIDEO_CACHE is
     * mandatory for non-stream videos.
     */
    companion object {
        private const val P_VIDEO_INFO = "video-info"
        private const val P_VIDEO_CACHE = "video-cache"
        private const val P_THUMB_CACHE = "thumb-cache"
        private const val P_PREPARE_AFTER_START = "prepare-after-start"
        private const val P_USE_TEXTURE_VIEW = "use-texture-view"
        private const val P_CONTENT_ROTATION = "content-rotation"
        private const val P_VIDEO_ROTATION = "video-rotation"
        private const val P_SHOW_CONTROL = "show-control"
        private const val P_MUTE = "mute"
        private const val P_NO_THUMB_ANIM = "no-thumb-animation"
    }

    /**
     * Called with each size the player reports, so the surface can be refitted to that video's
     * aspect ratio.
     */
    private val videoSizeListener = DorsazoMediaPlayer.OnVideoSizeChangeListener { _, width, height ->
        adjustSurfaceSize(width, height)
    }
    private val playListener = object : DorsazoMediaPlayer.OnPlayListener {
        override fun onPrepared(player: DorsazoMediaPlayer) {
            // Clears the gate set by addVideoView; startPlayback below still returns early unless
            // onStart has run and the thumbnail key is also gone.
            pendingKeys.remove("video-prepared")
            maybeStart()

            startPlayback()
        }

        override fun onPlayEnd(player: DorsazoMediaPlayer) {
            this@VideoBlock.notifyEvent("play-end")
        }

        override fun onError(player: DorsazoMediaPlayer, e: Exception) {
            this@VideoBlock.notifyError("error-video-play", e)
        }
    }

    /**
     * Success and failure both clear the thumbnail gate, so a missing or broken thumbnail never
     * holds back playback; returning false leaves Glide to update the ImageView as usual.
     */
    private val thumbListener = object : RequestListener<Drawable> {
        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            pendingKeys.remove("thumb-prepared")
            maybeStart()
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            pendingKeys.remove("thumb-prepared")
            maybeStart()
            return false
        }
    }

    /**
     * Readiness gates ("thumb-prepared", "video-prepared"); as a set, adding a key twice still
     * needs only one removal.
     */
    private val pendingKeys = HashSet<String>()
    private lateinit var mVideoInfo: VideoInfo

    private var videoCache: ResourceInfo? = null
    private var thumbCache: ResourceInfo? = null
    private var prepareAfterStart: Boolean = false
    private var useTextureView: Boolean = false
    private var contentRotation: Int = 0
    private var videoRotation: Int = 0
    private var showControl: Boolean = false
    private var mute: Boolean = false
    private var noThumbAnimation: Boolean = false

    private var player: DorsazoMediaPlayer? = null
    /**
     * Set only by onStart; startPlayback refuses to run while it is false.
     */
    private var attached: Boolean = false
    /**
     * Mirrors the last "pause" control value, so a repeated pause or resume request is ignored.
     */
    private var paused: Boolean = false

    private var textureView: TextureView? = null
    private var surfaceView: SurfaceView? = null
    private var surface: Surface? = null
    private var thumbView: ImageView? = null
    /**
     * Makes maybeStart call schedulePrepare once per attach; onAttach resets it.
     */
    private var prepared: Boolean = false

    /**
     * This Surface is created by the block from the SurfaceTexture, so the block releases it
     * itself when the texture is destroyed or the block is released.
     */
    private val surfaceTextureListener = object : TextureListener() {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            this@VideoBlock.surface = Surface(surface)
            preparePlayer()
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            this@VideoBlock.surface?.release()
            this@VideoBlock.surface = null
            return super.onSurfaceTextureDestroyed(surface)
        }
    }
    private val surfaceCallback = object : SurfaceCallback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // This surface belongs to the SurfaceView's holder, so surfaceDestroyed only drops the
            // reference and onRelease does not release it.
            this@VideoBlock.surface = holder.surface
            preparePlayer()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            this@VideoBlock.surface = null
        }
    }

    /**
     * Refits whichever view is in use. In fullscreen it is stretched to MATCH_PARENT; otherwise it
     * is letterboxed to the video's ratio. Once both dimensions have been fixed, later size
     * reports leave the view unchanged.
     */
    private fun adjustSurfaceSize(videoWidth: Int, videoHeight: Int) {
        val surface = if (useTextureView) textureView else surfaceView
        if (surface == null) {
            return
        }

        val layoutParams = surface.layoutParams
        if (mVideoInfo.fullscreen) {
            if (layoutParams.width == MATCH_PARENT && layoutParams.height == MATCH_PARENT) {
                return
            }

            layoutParams.width = MATCH_PARENT
            layoutParams.height = MATCH_PARENT
            surface.layoutParams = layoutParams
            return
        } else if (layoutParams.width != MATCH_PARENT && layoutParams.height != MATCH_PARENT) {
            return
        }

        val block = this@VideoBlock
        val container = block.layout ?: return

        val lw: Int
        val lh: Int
        // At 90 or 270 degrees the view is drawn rotated, so the container's sides swap; for
        // example, a 1920x1080 container with videoRotation 90 gives lw=1080 and lh=1920.
        if (videoRotation % 180 != 0) {
            lw = container.height
            lh = container.width
        } else {
            lw = container.width
            lh = container.height
        }

        val vWidth = videoWidth.toFloat()
        val vHeight = videoHeight.toFloat()

        val hRatio = lw / lh.toFloat()
        val vRatio = vWidth / vHeight

        // Example with lw=1920 and lh=1080 (hRatio 1.78): a 640x480 video (vRatio 1.33) takes the
        // else branch and gets height 1080 and width 1440. A 1280x720 video gives 1920x1080.
        if (vRatio >= hRatio) {
            // 宽大于高或者相等
            layoutParams.width = lw
            layoutParams.height = (lw / vRatio).toInt()

        } else {
            layoutParams.height = lh
            layoutParams.width = (lh * vRatio).toInt()
        }

        val msg = "adjustSurfaceSize: ${videoWidth}x$videoHeight -> ${layoutParams.width}x${layoutParams.height}"
        if (Logger2.isLoggable("VideoBlock", Log.DEBUG)) {
            Logger2.debugThrowable("VideoBlock", null, msg)
        }

        surface.layoutParams = layoutParams
    }

    /**
     * If readAttributes fails, it has already reported the error and nothing is added. With
     * prepareAfterStart only the thumbnail is shown now, and the video view is created in onStart.
     */
    override fun onAttach(container: RotationLayout) {
        prepared = false

        if (readAttributes()) {
            return
        }

        if (prepareAfterStart) {
            showThumbnail(container, mVideoInfo, thumbCache)
        } else {
            addVideoView(container, mVideoInfo, videoCache)

            // On the TextureView path no thumbnail is added, so only "video-prepared" gates
            // playback.
            if (!useTextureView) {
                showThumbnail(container, mVideoInfo, thumbCache)
            }
        }
    }

    /**
     * @return true表示参数识别错误
     */
    private fun readAttributes(): Boolean {
        // A stream needs a non-empty videoUrl and a local file needs a video-cache entry; every
        // other attribute falls back to a default.
        val videoInfo = getAttr(P_VIDEO_INFO) as? VideoInfo
        if (videoInfo == null) {
            notifyError("attr", "$P_VIDEO_INFO is required")
            return true
        } else if (videoInfo.isStream
                && videoInfo.videoUrl.isEmpty()
                ) {
            notifyError("error-video-url-empty")
            return true
        }
        mVideoInfo = videoInfo

        if (!videoInfo.isStream) {
            val videoCache = getAttr(P_VIDEO_CACHE) as? ResourceInfo
            this.videoCache = videoCache
            if (videoCache == null) {
                notifyError("not-cache", "$P_VIDEO_CACHE is required")
                return true
            }
        }

        thumbCache = getAttr(P_THUMB_CACHE) as? ResourceInfo

        prepareAfterStart = attrBool(P_PREPARE_AFTER_START, false)
        useTextureView = attrBool(P_USE_TEXTURE_VIEW, false)
        contentRotation = attrInt(P_CONTENT_ROTATION, 0)
        videoRotation = attrInt(P_VIDEO_ROTATION, 0)
        showControl = attrBool(P_SHOW_CONTROL, false)
        mute = attrBool(P_MUTE, false)
        noThumbAnimation = attrBool(P_NO_THUMB_ANIM, false)

        return false
    }

    private fun maybeStart() {
        if (pendingKeys.isNotEmpty()) {
            // 还没准备好
            return
        }

        // 都准备好了
        if (!prepared) {
            // Both listeners call maybeStart, so without this flag schedulePrepare could run more
            // than once.
            prepared = true
            schedulePrepare()
        }
    }

    private fun showThumbnail(container: RotationLayout, videoInfo: VideoInfo, thumbCache: ResourceInfo?) {
        // 添加缩略图
        pendingKeys.add("thumb-prepared")

        val imageView = ImageView(container.context)
        // In fullscreen the thumbnail is stretched to fill the container; otherwise it keeps its
        // ratio and is never scaled beyond the container.
        if (videoInfo.fullscreen) {
            imageView.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        imageView.alpha = 0.99f

        // Added after the video view, which is inserted at index 0, so the thumbnail covers the
        // video until startPlayback removes it.
        container.addView(imageView, RotationLayout.RotationParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER, contentRotation))

        thumbView = imageView

        // A cached thumbnail file is read with Glide's memory and disk caches off; without one,
        // videoThumb is loaded with Glide's default caching.
        if (thumbCache != null) {
            Glide.with(AppContext.get())
                    .load("file://" + thumbCache.filePath)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(thumbListener)
                    .into(imageView)

        } else {
            Glide.with(AppContext.get())
                    .load(videoInfo.videoThumb)
                    .listener(thumbListener)
                    .into(imageView)
        }
    }

    private fun addVideoView(container: RotationLayout, videoInfo: VideoInfo, videoCache: ResourceInfo?) {
        pendingKeys.add("video-prepared")

        if (useTextureView) {
            val textureView = TextureView(container.context)
            textureView.surfaceTextureListener = surfaceTextureListener
            // Index 0 keeps the video beneath the thumbnail, the control frame and any overlay
            // added later.
            container.addView(textureView, 0, RotationLayout.RotationParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER, videoRotation))
            this.textureView = textureView

        } else {
            val surfaceView: SurfaceView = SurfaceView(container.context)
            surfaceView.holder.addCallback(surfaceCallback)
            container.addView(surfaceView, 0)
            this.surfaceView = surfaceView
        }

        val uri = if (videoInfo.isStream) {
            videoInfo.videoUrl
        } else {
            // readAttributes has already rejected a non-stream video without a cache, so
            // videoCache is set on this branch.
            videoCache!!.filePath
        }

        val player = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(uri)
        player.setOnVideoSizeChangeListener(videoSizeListener)
        player.setOnPlayListener(playListener)
        player.setDataSource(uri)
        // Looping is on from the start; the "change-loop" control can turn it off.
        player.setLooping(true)

        this.player = player

        if (showControl) {
            container.addView(ControlFrame(player, container.context))
        }

        if (DeviceCheck.needOverlay()) {
            // Nearly transparent red overlay on top of the video
            val view = View(container.context)
            view.setBackgroundColor(0xFFFF0000.toInt())
            view.alpha = 0.01f
            container.addView(view)
        }

        // Whichever arrives last, the player created here or the surface from a callback, triggers
        // the prepare.
        preparePlayer()
    }

    private fun preparePlayer() {
        // Returns quietly until both the player and a surface exist, so a later call from
        // addVideoView or a surface callback completes it.
        val player = player ?: return
        val surface = surface ?: return
        val container = this.layout!!

        player.prepare(3, surface, container.context)
    }

    /**
     * Called from onPrepared and from onStart; it proceeds only when both see that the block is
     * attached and nothing is pending.
     */
    private fun startPlayback() {
        if (!attached
                || pendingKeys.isNotEmpty()
                ) {
            return
        }

        val player = player ?: return

        if (mute) {
            player.setVolume(0f)
        }

        // Unless noThumbAnimation is set, the thumbnail waits 200 ms, fades to alpha 0.3 over 300
        // ms and is then removed from its parent.
        val thumb = thumbView
        if (thumb != null) {
            if (noThumbAnimation) {
                (thumb.parent as ViewGroup?)?.removeView(thumb)
            } else {
                thumb.animate().setStartDelay(200).alpha(0.3f).setDuration(300).withEndAction {
                    thumb.removeFromParent()
                }.start()
            }
        }

        player.start()
    }

    private fun ImageView.removeFromParent() {
        (parent as ViewGroup?)?.removeView(this)
    }

    /**
     * Resets the attribute fields and drops the player and the views. The surface is released only
     * on the TextureView path, where the block created it.
     */
    override fun onRelease() {
        videoCache = null
        thumbCache = null
        prepareAfterStart = false
        useTextureView = false
        contentRotation = 0
        videoRotation = 0
        showControl = false
        mute = false

        player?.stopAndRelease()

        player = null
        if (textureView != null) {
            surface?.release()
        }
        surface = null
        textureView = null
        surfaceView = null
        thumbView = null
    }

    /**
     * Each param is cast to the type its action expects (Boolean, Boolean or Int), so a wrong type
     * throws. Unknown actions are ignored.
     */
    override fun onControl(action: String, param: Any?) {
        if ("change-loop" == action) {
            val loop = param as Boolean
            player?.setLooping(loop)

        } else if ("pause" == action) {
            val pause = param as Boolean
            if (pause == paused) {
                return
            }

            paused = pause
            if (pause) {
                player?.pause()
            } else {
                // Resuming uses start, the same call that begins playback.
                player?.start()
            }
        } else if ("seekto" == action) {
            val pos = param as Int
            player?.seekTo(pos)
        }
    }

    /**
     * With prepareAfterStart, the video view and player are created only now. startPlayback then
     * returns early, because "video-prepared" is pending, and runs again from onPrepared.
     */
    override fun onStart() {
        attached = true

        if (prepareAfterStart) {
            val container = this.layout!!
            addVideoView(container, mVideoInfo, videoCache)
        }

        startPlayback()
    }

    fun getPlayPosition(): Long {
        // Gives 0 when no player exists, either before the video view is added or after release.
        return player?.playPos ?: 0
    }

    fun isPaused(): Boolean {
        return paused
    }
}
