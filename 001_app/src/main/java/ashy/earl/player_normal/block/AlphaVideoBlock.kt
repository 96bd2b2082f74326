/*
 * Shows a video in a non-opaque GL texture view whose renderer hands its surface to a media
 * player. onAttach checks the attributes, then builds the view and player, then wires the
 * renderer. The player is prepared once both it and the renderer's surface exist. Readiness is
 * gated by names in pendingTasks: preparation removes its entry, the block schedules its own
 * prepare once, and playback starts after onStart has marked it resumed.
 */
package ashy.earl.player_normal.block

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.player.widget.DorsazoMediaPlayer
import ashy.earl.player_normal.items.alpha.GLTextureView
import ashy.earl.player_normal.items.alpha.TextureRenderer
import ashy.earl.player_normal.util.RotationLayout
import app.cover2.Section
import device.DeviceCheck
import app.core.Logger2
import app.resource.ResourceInfo

class AlphaVideoBlock : DisplayBlock("alpha-video") {

    private var surface: Surface? = null
    private var textureView: GLTextureView? = null
    private var renderer: TextureRenderer? = null
    private var player: DorsazoMediaPlayer? = null

    private var started = false
    private var resumed = false
    private lateinit var mVideoInfo: Section.VideoInfo
    private var cache: ResourceInfo? = null
    private var contentRotation: Int = 0
    private var videoRotation: Int = 0

    /**
     * Names of steps that must finish before the block counts as ready; playback and the first
     * schedulePrepare wait until this is empty.
     */
    private val pendingTasks = HashSet<String>()

    private val playListener = object : DorsazoMediaPlayer.OnPlayListener {
        override fun onError(player: DorsazoMediaPlayer, e: Exception?) {
            notifyError("error-video-play", e)
        }

        override fun onPlayEnd(player: DorsazoMediaPlayer) {
            notifyEvent("play-end")
        }

        // Clears the preparation gate, then reports readiness and starts playback if onStart
        // already ran, so whichever of onPrepared or onStart comes last starts the player.
        override fun onPrepared(player: DorsazoMediaPlayer) {
            pendingTasks.remove(TASK_VIDEO_PREPARED)
            checkReadyToStart()
            startIfResumed()
        }
    }

    private val sizeListener =
        DorsazoMediaPlayer.OnVideoSizeChangeListener { _, width, height ->
            adjustSurfaceSize(width, height)
        }

    /**
     * In fullscreen the view fills the container. Otherwise it is resized only while a dimension
     * is still MATCH_PARENT, so the first size report fixes the size and later reports leave it
     * alone. The video is fitted with its aspect kept, swapping container sides when videoRotation
     * is not a multiple of 180: a 1920x1080 video in a 1920x1080 layout rotated 90 fits into
     * 1080x1920, and 1.78 ≥ 0.5625 gives 1080x607.
     */
    private fun adjustSurfaceSize(width: Int, height: Int) {
        val textureView = textureView ?: return
        val params = textureView.layoutParams
        if (mVideoInfo.fullscreen) {
            if (
                params.width != ViewGroup.LayoutParams.MATCH_PARENT
                || params.height != ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                textureView.layoutParams = params
            }
        } else {
            if (
                params.width == ViewGroup.LayoutParams.MATCH_PARENT
                || params.height == ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                // Without a layout the view keeps MATCH_PARENT, so a later size report tries
                // again.
                val container = layout ?: return
                val rotatedContainerWidth = if ((videoRotation % 180) != 0) {
                    container.height
                } else {
                    container.width
                }
                val rotatedContainerHeight = if ((videoRotation % 180) != 0) {
                    container.width
                } else {
                    container.height
                }
                val videoAspectRatio = width.toFloat() / height
                if (videoAspectRatio >= rotatedContainerWidth.toFloat() / rotatedContainerHeight) {
                    params.width = rotatedContainerWidth
                    params.height = (rotatedContainerWidth / videoAspectRatio).toInt()
                } else {
                    params.height = rotatedContainerHeight
                    params.width = (rotatedContainerHeight * videoAspectRatio).toInt()
                }
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Logger2.d(
                        TAG,
                        null,
                        "adjustSurfaceSize: ${width}x${height} -> ${params.width}x${params.height}"
                    )
                }
                textureView.layoutParams = params
            }
        }
    }

    /**
     * Returns true when the block cannot run, after notifying why. A stream needs a non-empty URL,
     * while a non-stream needs a video-cache resource.
     */
    private fun readVideoInfo(): Boolean {
        val info = getAttr("video-info") as? Section.VideoInfo
        if (info == null) {
            notifyError("attr", "video-info is required")
            return true
        }
        if (info.isStream && info.videoUrl.isEmpty()) {
            notifyEvent(VALUE_ERROR_VIDEO_URL_EMPTY)
            return true
        }
        mVideoInfo = info
        cache = getAttr("video-cache") as? ResourceInfo
        if (!info.isStream && cache == null) {
            notifyError("attr", "video-cache is required")
            return true
        }
        contentRotation = attrInt(ATTR_CONTENT_ROTATION, 0)
        videoRotation = attrInt(ATTR_VIDEO_ROTATION, 0)
        return false
    }

    /**
     * started is reset in onAttach, so this schedules prepare at most once per attach, after all
     * pending steps finish.
     */
    private fun checkReadyToStart() {
        if (pendingTasks.isNotEmpty()) return
        if (!started) {
            started = true
            schedulePrepare()
        }
    }

    private fun initRenderer() {
        val renderer = TextureRenderer()
        // Storing the surface and preparing are posted to the main executor instead of running
        // inside the listener call.
        renderer.setSurfaceListener { surface ->
            AppContext.mainExecutor.postTask(SupplierTask {
                Log.d("ddd", "surfacePrepared() called")
                this.surface = surface
                preparePlayer()
            })
        }
        // Does nothing once release has cleared the player; otherwise playback is held paused with
        // looping on and the block's prepare is scheduled.
        renderer.setFrameListener {
            val player = player ?: return@setFrameListener
            Log.d(TAG, "pause at first frame")
            player.pause()
            player.setLooping(true)
            schedulePrepare()
        }
        this@AlphaVideoBlock.renderer = renderer
        // Needs textureView from setupPlayer, which is why onAttach calls this second; the config
        // asks for 8 bits per RGBA channel and a 16-bit depth buffer, and the non-opaque view lets
        // alpha show through.
        textureView?.also {
            it.setEGLContextClientVersion(2)
            it.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            it.preserveEGLContextOnPause = true
            it.isOpaque = false
            it.setRenderer(renderer)
        }
    }

    private fun setupPlayer(
        container: RotationLayout,
        info: Section.VideoInfo,
        cache: ResourceInfo?,
    ) {
        // Counts as pending until the play listener's onPrepared removes this entry.
        pendingTasks.add(TASK_VIDEO_PREPARED)
        val view: GLTextureView = object : GLTextureView(container.context) {
            // Dropping the surface here keeps preparePlayer from using a destroyed one.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                this@AlphaVideoBlock.surface = null
                return super.onSurfaceTextureDestroyed(surface)
            }
        }
        // Index 0 keeps the video below views added later, such as the overlay.
        container.addView(
            view,
            0,
            RotationLayout.RotationParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
                videoRotation,
            )
        )
        textureView = view
        // A cache path, when present, wins over the URL, even for streams.
        val path = cache?.path ?: info.videoUrl
        val player = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(path)
        player.setOnVideoSizeChangeListener(sizeListener)
        player.setOnPlayListener(playListener)
        player.setDataSource(path)
        player.setLooping(true)
        this@AlphaVideoBlock.player = player
        if (DeviceCheck.isSupportedDevice()) {
            container.addView(View(container.context).also {
                it.setBackgroundColor(0xffff0000.toInt())
                it.alpha = 0.01f
            })
        }
        // Returns early while no surface has arrived; the surface listener calls it again, so
        // whichever comes last prepares.
        preparePlayer()
    }

    private fun preparePlayer() {
        val player = player ?: return
        val surface = surface ?: return
        // A null layout throws here.
        player.prepare(3, surface, layout!!.context)
    }

    private fun startIfResumed() {
        if (resumed && pendingTasks.isEmpty()) {
            player?.start()
        }
    }

    override fun onControl(action: String, value: Any?) {
        when (action) {
            ACTION_CHANGE_LOOP -> {
                // A null or non-Boolean value makes this cast throw.
                val loop = value as Boolean
                player?.setLooping(loop)
            }
        }
    }

    override fun onAttach(container: RotationLayout) {
        started = false
        // readVideoInfo has already reported the error, so nothing is built.
        if (readVideoInfo()) {
            return
        }
        setupPlayer(container, mVideoInfo, cache)
        initRenderer()
    }

    override fun onRelease() {
        cache = null
        contentRotation = 0
        videoRotation = 0

        player?.stopAndRelease()
        player = null
        surface = null
        textureView = null
        // Clearing the callbacks stops a late surface or frame report from reaching this block.
        renderer?.also {
            it.setFrameListener(null)
            it.setSurfaceListener(null)
            renderer = null
        }
    }

    override fun onStart() {
        resumed = true
        startIfResumed()
    }

    companion object {

        const val VALUE_ERROR_VIDEO_URL_EMPTY = "error-video-url-empty"

        const val TAG = "AlphaVideoBlock"

        const val ACTION_CHANGE_LOOP = "change-loop"

        const val TASK_VIDEO_PREPARED = "video-prepared"

        const val ATTR_CONTENT_ROTATION = "content-rotation"

        const val ATTR_VIDEO_ROTATION = "video-rotation"
    }
}
