/*
 * Plays a one-shot transparent video effect, with an image on top, through the player scheduling
 * framework. playAlpha wraps the request data in an AlphaVideoItem and commits it as a priority-2
 * schedule that plays once. The item inflates its layout into the container. It loads the image
 * with Glide and loads the video either from a debug path or from the cache. It reports itself
 * prepared only after both have finished, in either order. Playback starts from doStart or from a
 * position callback, and the scheduler passes the item's end or error back to
 * AlphaPlayer.finishPlay.
 */
package app.alpha

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorsazo.player.R
import app.rensavel.ChannelManager
import app.resource.CacheInfo
import ashy.earl.common.task.SupplierTask
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import ashy.earl.player.PlayScheduler
import ashy.earl.player.PositionListener
import ashy.earl.player.ScheduleInfo
import ashy.earl.player.widget.DorsazoMediaPlayer
import ashy.earl.player_normal.items.alpha.DorsazoAlphaVideoView
import com.dorsazo.player.base.app.AppContext
import app.cache2.CacheManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ExtraAlphaScheduler : PlayScheduler("ExtraAlphaScheduler") {

    companion object {
        private const val TAG = "ExtraAlphaScheduler"
    }

    /**
     * 实现播放透明特效
     */
    fun playAlpha(url: GetAlphasRequest.ExtraAlpha, cache: CacheManager, skipAnimation: Boolean) {
        // A priority of 2 and a play count of 1 make the effect a single pass, and the commit is
        // labelled "playNow".
        newSchedule(AlphaVideoItem(url, cache, skipAnimation))
            .setPriority(2)
            .setPlayCount(1)
            .commit("playNow")
    }

    /**
     * 透明动画
     * @skipAnimation: 是否跳过开始时的动画
     */
    class AlphaVideoItem(data: GetAlphasRequest.ExtraAlpha, private val cache: CacheManager, private val skipAnimation: Boolean) :
        PlayItem("ExtraAlphaItem", data), PositionListener {

        private var rootView: View? = null
        private var container: FrameLayout? = null
        private var alphaView: DorsazoAlphaVideoView? = null
        /**
         * Both flags start false and are set by the video and image callbacks; startWhenReady
         * needs both to be true, so whichever of the two finishes last triggers reportPrepared.
         */
        private var imageLoaded = false
        private var videoPrepared = false
        override fun doPrepare(container: FrameLayout) {
            this.container = container
            val inflater = LayoutInflater.from(container.context)
            val rootView = inflater.inflate(R.layout.extra_alpha, container, false)
            // Index 0 places the effect's view beneath any views already in the container.
            container.addView(rootView, 0)
            this.rootView = rootView

            val imageView = rootView.findViewById<ImageView>(R.id.extra_alpha_image)!!
            // The listener below either feeds the image result into the readiness check or reports
            // a web load failure.
            Glide.with(AppContext.context())
                .load((data as GetAlphasRequest.ExtraAlpha).url)
                .listener(glideListener)
                .into(imageView)

            val alphaView = rootView.findViewById<DorsazoAlphaVideoView>(R.id.alpha)!!
            alphaView.setFullscreen(true, true)
            alphaView.setOnPlayListener(object : DorsazoMediaPlayer.OnPlayListener {
                override fun onPrepared(player: DorsazoMediaPlayer) {
                    player.setLooping(false)
                    videoPrepared = true
                    Log.e(TAG, "video onPrepared")
                    startWhenReady()
                }

                override fun onError(player: DorsazoMediaPlayer, e: Exception?) {
                    reportError(PlayError.ofType(PlayError.TYPE_VIDEO_PLAY_ERROR)
                        .setMessage(e?.toString() ?: "")
                        .build())
                }

                override fun onPlayEnd(player: DorsazoMediaPlayer) {
                    reportPlayEnd(0L)
                }

            })
            this.alphaView = alphaView
            // A non-empty debug path plays the video straight from that path and skips the cache
            // lookup entirely.
            if ((data as GetAlphasRequest.ExtraAlpha).videoDebugPath.isNotEmpty()) {
                alphaView.playDataSource((data as GetAlphasRequest.ExtraAlpha).videoDebugPath, false)
                return
            }
            // The cache entry is keyed by "app-alpha" plus the current AlphaPlayer version, so a
            // version change looks up a different entry.
            cache.loadCache("app-alpha", AlphaPlayer.getInstance().getVersion().toString()) { complete, cacheInfo ->
                loadVideoResource(alphaView, complete, cacheInfo)
            }
        }

        override fun doRelease() {
            alphaView?.release()
            alphaView = null
            // Keying the removal on container makes a second release a no-op for the view.
            container?.let {
                it.removeView(rootView)
                rootView = null
                container = null
            }
        }

        override fun doStart() {
            // With skipAnimation set, playback is not started here; in this class it then starts
            // only through onPositionChanged.
            if (!skipAnimation) {
                startPlay()
            }
        }

        override fun doStop() {
        }

        private fun startWhenReady() {
            if (imageLoaded && videoPrepared) {
                reportPrepared(0)
            }
        }

        private fun loadVideoResource(alphaView: DorsazoAlphaVideoView, complete: Boolean, cacheInfo: CacheInfo?) {
            // A null rootView means the item was released before the cache answered, so it is
            // reported as not cached and the released views are not touched.
            if (cacheInfo == null || rootView == null) {
                reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED)
                    .build())
                return
            }
            val resources = cacheInfo.resources
            if (resources.isEmpty()) {
                reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED)
                    .build())
                return
            }
            // Only the first cached resource is played, and looping was already switched off in
            // onPrepared.
            alphaView.playDataSource(resources.first().path, false)
        }

        private val glideListener = object : RequestListener<Drawable> {
            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                imageLoaded = true
                startWhenReady()
                // Returning false lets Glide still set the drawable into the ImageView.
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED)
                    .setMessage(e.toString())
                    .build())
                return false
            }
        }

        /**
         * Compares the reported position with the sync server time. If the position is ahead by
         * less than 500, startPlay is posted on the main loop after that gap; otherwise, or when
         * the position is not ahead, it starts at once. For example, position 10300 against server
         * time 10000 delays by 300, while position 11000 starts immediately.
         */
        override fun onPositionChanged(position: Long) {
            val syncOffset = ChannelManager.getInstance().syncStats.serverTime
            if (position > syncOffset) {
                val delay = position - syncOffset
                if (delay < 500) {
                    AppContext.mainLoop().postTaskDelayed(
                        SupplierTask(::startPlay),
                        delay
                    )
                    return
                }
            }
            startPlay()
        }

        override fun getView2(): View? {
            return rootView
        }

        private fun startPlay() {
            // 播放动画
            val alphaView = alphaView ?: return
            alphaView.resume()
            // The player's duration is passed to reportPlayEnd right after resuming, before the
            // logo animation is set up.
            reportPlayEnd(alphaView.player.duration)

            // 播放logo动画
            val rootView = rootView ?: return
            val extraLogo = rootView.findViewById<ImageView>(R.id.extra_alpha_image) ?: return
            val alpha = this.alphaView!!
            val duration = alpha.player.duration
            // The logo grows to 110% over the last two thirds of the video. With a duration of
            // 3000, integer division gives a start delay of 1000 and a run of 2000, so the
            // animation ends with the video.
            extraLogo.animate()
                .scaleX(1.1f)
                .scaleY(1.1f)
                .setDuration(duration * 2 / 3)
                .setStartDelay(duration /3)
                .start()
        }
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun onOkPlayChanged(ok: Boolean, info: ScheduleInfo?) {
    }

    /**
     * PLAY_END and ERROR both hand the item's data to finishPlay. ERROR also passes the position.
     */
    override fun onItemStateChanged(item: PlayItem, state: Int, position: Any?) {
        when (state) {
            PlayItem.PLAY_END -> {
                AlphaPlayer.getInstance().finishPlay((item.data as GetAlphasRequest.ExtraAlpha))
            }
            PlayItem.ERROR -> {
                AlphaPlayer.getInstance().finishPlay((item.data as GetAlphasRequest.ExtraAlpha), position)
            }
        }
    }

    override fun dumpPlayList(saveTo: StringBuilder, pre: String) {

    }
}
