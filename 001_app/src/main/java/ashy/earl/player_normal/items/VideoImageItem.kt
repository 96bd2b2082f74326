/*
 * Shows a video with an image cover beneath it while the video prepares. The cover is a local file
 * when localSource is set, and the video thumbnail otherwise. The item reports prepared to its
 * listener once, on the first of cover load, cover failure or player prepare, and never after
 * release. The video view is either added and loaded at construction or, when the video info is
 * supported, passed to loadAndPlay at once and inserted into the container only by attachView.
 * When the player prepares, the cover fades and is removed.
 */
package ashy.earl.player_normal.items

import com.dorsazo.player.base.app.AppContext
import device.DeviceCheck
import ashy.earl.player.PlayError
import ashy.earl.player.widget.DorsazoMediaPlayer
import ashy.earl.player.widget.DorsazoVideoView
import ashy.earl.player_normal.util.RotateLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dorsazo.player.base.app.ScreenManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

class VideoImageItem(container: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener) : PlayerItem(container, attr, listener) {
    companion object

    private val videoView = DorsazoVideoView(container.context)
    /**
     * True when PlayerItem.isSupported accepts the video info; the video view then stays out of
     * the container until attachView.
     */
    private val attachLater = PlayerItem.isSupported(attr.videoInfo)
    private val imageView = ImageView(container.context)

    /**
     * Cover success and failure both count as prepared, so a missing cover does not hold the item
     * back. Returning false leaves Glide to its default handling of the result.
     */
    private val loadListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
            markPrepared()
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable?>, dataSource: DataSource,
                                     isFirstResource: Boolean): Boolean {
            (resource as BitmapDrawable?)?.bitmap
            markPrepared()
            return false
        }

    }

    /**
     * stopped is set by release and blocks any later prepared report; prepared makes markPrepared
     * report only once.
     */
    private var stopped = false
    private var prepared = false
    /**
     * Stored by setStartPosition and applied only in onPrepared, so it has effect only if set
     * before the player prepares; zero skips the seek.
     */
    private var seekPosition: Long = 0

    init {
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        val sc = ScreenManager.getInstance().screenInfo.serverInfo
        // rotated orientation that the system cannot rotate itself
        if (!sc.supportRotate && (sc.orientation == 2 || sc.orientation == 4)) {
            val rotateView = RotateLayout(container.context)
            rotateView.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            imageView.alpha = 0.99f
            rotateView.setEnableRotate(true)
            // Index 0 keeps the cover beneath every view added later.
            container.addView(rotateView, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER))
        } else {
            container.addView(imageView, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER))
        }
        videoView.setDisplayMode(attr.videoInfo.fullscreen, attr.videoInfo.width > attr.videoInfo.height)
        videoView.setOnPlayListener(object : DorsazoMediaPlayer.OnPlayListener {
            override fun onPrepared(player: DorsazoMediaPlayer) {
                if (seekPosition > 0) player.seekTo(seekPosition.toInt())
                imageView.animate().startDelay = 200
                // After a 200 ms delay the cover fades to 0.3 over 300 ms, then the image is
                // removed from its direct parent, which is the RotateLayout when one was used,
                // leaving that layout in place.
                imageView.animate().alpha(0.3f).setDuration(300).withEndAction {
                    (imageView.parent as ViewGroup?)?.removeView(imageView)
                }.start()
                markPrepared()
            }

            override fun onPlayEnd(player: DorsazoMediaPlayer) {
                listener.onPlayEnd()
            }

            override fun onError(player: DorsazoMediaPlayer, e: Exception?) {
                listener.onError(PlayError.ofType(PlayError.TYPE_VIDEO_PLAY_ERROR).message(e?.message.toString()).cause(e).build())
            }

        })
        if (attr.videoInfo.isStream) videoView.setReady()
        val altSource = attr.altSource
        // altSource's path takes precedence over the video URL. An empty or null result reports
        // TYPE_VIDEO_EMPTY_URL and skips loading, but the cover is still requested below.
        val altItem = if (altSource == null) attr.videoInfo.videoUrl else altSource.path
        if (altItem.isNullOrEmpty()) {
            listener.onError(PlayError.ofType(PlayError.TYPE_VIDEO_EMPTY_URL).build())
        } else {
            if (attachLater) {
                videoView.loadAndPlay(altItem, attr.silent)
            } else {
                container.addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER))
                videoView.load(altItem, attr.silent)
            }
            // Added last, the nearly transparent overlay lies above both the cover and the video
            // view, including when attachView inserts the video later.
            if (DeviceCheck.needOverlay()) {
                val overlay = View(container.context)
                overlay.setBackgroundColor(Color.RED)
                overlay.alpha = 0.01f
                container.addView(overlay)
            }
        }
        // A local file is loaded bypassing Glide's memory and disk caches; the thumbnail URL uses
        // Glide's default caching.
        val localW = attr.localSource?.run {
            Glide.with(AppContext.getContext()).load("file://$path").skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        } ?: Glide.with(AppContext.getContext()).load(attr.videoInfo.videoThumb)
        localW.listener(loadListener).into(imageView)
    }

    private fun markPrepared() {
        if (!stopped && !prepared) {
            prepared = true
            listener.onPrepared()
        }
    }

    override fun getPlayer(): DorsazoMediaPlayer? {
        return videoView.player
    }

    /**
     * Repeated calls do nothing, and after the first call prepare callbacks no longer reach the
     * listener.
     */
    override fun release() {
        if (stopped) return
        stopped = true
        videoView.releasePlayer()
    }

    override fun setStartPosition(position: Long): Boolean {
        seekPosition = position
        return true
    }

    /**
     * In the deferred case the video view goes directly above the cover or its RotateLayout. If
     * the image was already removed, cover is null, indexOfChild gives -1, and the view goes to
     * index 0. Otherwise the video loaded at construction is started here.
     */
    override fun attachView() {
        if (attachLater) {
            val coverParent = imageView.parent
            val cover: View? = if (coverParent === container) imageView else coverParent as View?
            container.addView(videoView, container.indexOfChild(cover) + 1, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER))
        } else {
            videoView.play()
        }
    }
}
