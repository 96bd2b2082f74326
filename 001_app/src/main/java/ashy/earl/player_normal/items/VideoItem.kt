/*
 * Plays one video in a texture video view, with a thumbnail beneath it until playback is prepared.
 * The constructor builds the thumbnail, wires player callbacks to the item listener and starts
 * loading. attachView then either adds the view (inline) or starts playback (not inline), so it
 * depends on the constructor's work. Inline items begin playing at once and report prepared
 * through a posted task, while non-inline files only load until attachView. release stops the
 * player once and silences that posted callback.
 */
package ashy.earl.player_normal.items

import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import ashy.earl.common.task.SupplierTask
import ashy.earl.player.PlayError
import ashy.earl.player.widget.DorsazoMediaPlayer
import ashy.earl.player.widget.DorsazoTextureVideoView
import ashy.earl.player_normal.util.RotateLayout
import ashy.earl.unstable_module.client.HkCameraClient
import app.core.Logger2
import com.bumptech.glide.Glide
import com.dorsazo.player.base.app.ScreenManager
import device.DeviceCheck
import com.dorsazo.player.base.app.AppContext
import text.util.Strings
import java.io.File

internal class VideoItem(container: FrameLayout, attr: ItemAttr, listener: ItemListener)
    : PlayerItem(container, attr, listener) {
    private val videoView = DorsazoTextureVideoView(container.context)
    /**
     * Set once by release; postPrepared checks it so a task posted before release does not report
     * prepared afterwards.
     */
    private var released = false
    /**
     * Chooses between the two load paths in the constructor and attachView; see
     * PlayerItem.isSupported.
     */
    private val inlineVideo: Boolean = PlayerItem.isSupported(attr.videoInfo)
    private val thumbView = ImageView(container.context)
    /**
     * Set through setStartPosition and applied in onPrepared only when above zero.
     */
    private var startPosition = 0L
    init {

        val info = attr.videoInfo
        // Outside stream mode every item gets a thumbnail; in stream mode only URLs with the rtmp
        // prefix below get one.
        if (!DeviceCheck.isStreamMode()) {
            thumbView.scaleType = ImageView.ScaleType.FIT_XY
            thumbView.maxHeight = info.height
            thumbView.maxWidth = info.width
            // A local file is preferred over the online thumbnail URL.
            if (attr.localSource == null) {
                // use online url
                Glide.with(AppContext.context()).load(info.videoThumb).into(thumbView)
            } else {
                Glide.with(AppContext.context()).load(File(attr.localSource.path)).into(thumbView)
            }
            val screenInfo = ScreenManager.getInstance().screenInfo.serverInfo
            // When the server info reports no rotation support and orientation 2 or 4, the
            // thumbnail is wrapped in a RotateLayout; otherwise it is added directly.
            if (!screenInfo.supportRotate && (screenInfo.orientation == 2 || screenInfo.orientation == 4)) {
                Logger2.error("ddd", "rotate for video thumb")
                val rotateLayout = RotateLayout(container.context)
                rotateLayout.addView(thumbView)
                thumbView.alpha = 0.99F
                rotateLayout.setEnableRotate(true)
                val imageParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
                // Index 0 puts the thumbnail, or its RotateLayout, under any view added later,
                // including the video view.
                container.addView(rotateLayout, 0, imageParams)
            } else {
                Logger2.error("ddd", "no rotate for video thumb")
                val imageParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
                container.addView(thumbView, 0, imageParams)
            }
        } else {
            if (info.videoUrl.startsWith("rtmp://hdl_live_rtmp")) {
                thumbView.scaleType = ImageView.ScaleType.FIT_XY
                thumbView.maxHeight = info.height
                thumbView.maxWidth = info.width
                if (attr.localSource == null) {
                    // use online url
                    Glide.with(AppContext.context()).load(info.videoThumb).into(thumbView)
                } else {
                    Glide.with(AppContext.context()).load(File(attr.localSource.path)).into(thumbView)
                }
                val screenInfo = ScreenManager.getInstance().screenInfo.serverInfo
                if (!screenInfo.supportRotate && (screenInfo.orientation == 2 || screenInfo.orientation == 4)) {
                    Logger2.error("ddd", "rotate for video thumb")
                    val rotateLayout = RotateLayout(container.context)
                    rotateLayout.addView(thumbView)
                    thumbView.alpha = 0.99F
                    rotateLayout.setEnableRotate(true)
                    if (container.childCount != 0) {
                        container.removeView(rotateLayout)
                    }
                    val imageParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
                    container.addView(rotateLayout, 0, imageParams)
                } else {
                    Logger2.error("ddd", "no rotate for video thumb")
                    val imageParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
                    if (container.childCount != 0) {
                        container.removeView(thumbView)
                    }
                    container.addView(thumbView, 0, imageParams)
                }
            }
        }

        // The second argument is true for landscape sizes, for example 1920x1080.
        videoView.setDisplayMode(info.fullscreen, info.width > info.height)
        videoView.setOnPlayListener(object: DorsazoMediaPlayer.OnPlayListener {
            override fun onPlayEnd(mp: DorsazoMediaPlayer) {
                listener.onPlayEnd()
            }

            override fun onError(mp: DorsazoMediaPlayer, error: Exception?) {
                // A null error or null message becomes the text "null" through toString, and that
                // text is passed on as the message.
                val errorString = error?.message.toString()
                run {
                    if (!TextUtils.isEmpty(errorString)){
                        // An rtspError message also sends a localized error text to the camera
                        // client before the listener hears of it.
                        if (errorString == "rtspError") {
                            val string = AppContext.context().getString(Strings.rtspError)
                            HkCameraClient.getInstance().notifyError(string)
                        }
                    }
                }
                listener.onError(PlayError.ofType(PlayError.TYPE_VIDEO_PLAY_ERROR)
                    .message(errorString)
                    .cause(error)
                    .build())
            }

            override fun onPrepared(mp: DorsazoMediaPlayer) {
                // Positive start positions are applied once the player is prepared, before the
                // thumbnail fade.
                if (startPosition > 0) {
                    mp.seekTo(startPosition.toInt())
                }

                if (!DeviceCheck.isStreamMode()) {
                    // Waits 200 ms, fades the thumbnail to 0.3 alpha over 300 ms, then removes it
                    // and only then reports prepared.
                    thumbView.animate().setStartDelay(200L).alpha(0.3F)
                        .setDuration(300L).withEndAction {
                            container.removeView(thumbView)
                            listener.onPrepared()
                        }.start()
                } else {
                    if (info.videoUrl.startsWith("rtmp://hdl_live_rtmp")) {
                        thumbView.animate().setStartDelay(200L).alpha(0.3F)
                            .setDuration(300L).withEndAction {
                                container.removeView(thumbView)
                                listener.onPrepared()
                            }.start()
                    } else {
                        // Streams with no thumbnail report prepared at once.
                        listener.onPrepared()
                    }
                }

            }
        })
        if (info.isStream) {
            videoView.setReady()
        }
        // altSource takes precedence over the section's URL; a null or empty result is reported as
        // an empty-URL error and nothing loads.
        val url:String? = if (attr.altSource == null) {
            info.videoUrl
        } else {
            attr.altSource.path
        }

        if (url.isNullOrEmpty()) {
            listener.onError(PlayError.ofType(PlayError.TYPE_VIDEO_EMPTY_URL).build())
        } else if (inlineVideo) {
            videoView.loadAndPlay(url, attr.silent)
            // Reports prepared through a posted task right after loading starts; the task does
            // nothing if the item was released first.
            AppContext.taskRunner().postTask(SupplierTask{ postPrepared() })
        } else {
            // Non-inline items put the video view in the container now; inline ones wait for
            // attachView.
            container.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            if (info.isStream) {
                videoView.loadAndPlay(url, attr.silent)
                AppContext.taskRunner().postTask(SupplierTask{ postPrepared() })
            } else {
                // Files only load here; attachView starts them with play().
                videoView.load(url, attr.silent)
            }
        }
    }

    private fun postPrepared() {
        if (released) return
        mListener.onPrepared()
    }

    override fun getPlayer(): DorsazoMediaPlayer? {
        return videoView.player
    }

    override fun release() {
        // Repeat calls return early, so the player is released once.
        if (released) {
            return
        }
        released = true
        videoView.releasePlayer()
    }

    override fun setStartPosition(pos: Long): Boolean {
        startPosition = pos
        return true
    }

    override fun attachView() {
        if (inlineVideo) {
            mContainer.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        } else {
            // Plays the view loaded in the constructor; inline items already play and only need
            // adding to the container.
            videoView.play()
        }
    }

    override fun stopLooping(): Boolean {
        val player = videoView.player
        if (player != null) {
            // Turns off looping on a live player but still returns the base result, false.
            player.setLooping(false)
        }
        return super.stopLooping()
    }
}
