/*
 * Plays looping audio for a web block when its page raises "startMusic", and stops it on
 * "stopMusic". playUrl holds the URL until item state 4 marks the block displayed. It then
 * prepares a player from a cached file in mCaches, or queues a CacheManager download whose success
 * callback prepares one. mIsDisplay is shared by the state handler, load callbacks and play
 * callbacks, and each of them checks it before starting playback. Only one player or load is kept
 * at a time, and further requests are logged and ignored.
 */
package app.callback

import android.text.TextUtils
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.webkit.WebResourceResponse

import app.core.Logger2
import app.download.CacheManager
import app.resource.ResourceInfo

import ashy.earl.common.task.DebugTracker
import ashy.earl.player.widget.DorsazoMediaPlayer
import ashy.earl.player_normal.block.ReportWebView
import ashy.earl.player_normal.block.ResourceInterceptor

import com.dorsazo.player.base.app.AppContext

import java.util.HashMap

/**
 * URL-to-resource map that is read before downloading; this class never writes to it.
 */
class WebAudioBlock(private val mCaches: HashMap<String, ResourceInfo>) : ResourceInterceptor {
    private var mWebPlayer: DorsazoMediaPlayer? = null

    private var mLoadJob: CacheManager.LoadRequest? = null
    private var mIsDisplay = false
    private var mIsMute = false

    /**
     * URL requested while not displayed; empty means nothing is pending. preparePlayer clears it
     * so a later state 4 after stop does not replay it.
     */
    private var mWaitInMs = ""

    /**
     * No requests are intercepted; every request gets null.
     */
    override fun shouldInterceptRequest(block: ReportWebView, url: String, method: String): WebResourceResponse? = null

    override fun onEvent(block: ReportWebView, method: String, vararg args: Any?) {
        when (method) {
            "startMusic" -> {
                if (args == null || args.isEmpty() || args !is Array<*>) return
                // The first argument must itself be an array whose first element is the URL
                // string, e.g. args = [["a.mp3"]] gives url "a.mp3". Any other shape returns
                // without action.
                val urlArgs = args[0]
                if (urlArgs !is Array<*>) return
                val url = urlArgs[0]
                if (url !is String) return
                if (Logger2.isLoggable("DorsazoMediaPlayer", DEBUG)) {
                    Logger2.debugThrowable("DorsazoMediaPlayer", null, "startMusic url:$url")
                }
                playUrl(url)
            }
            "stopMusic" -> stop()
        }
    }

    override fun onItemState(block: ReportWebView, state: Int) {
        when (state) {
            // These states only clear the flag, and an existing player and pending load are kept.
            2, 3 -> {
                mIsDisplay = false
            }
            4 -> {
                mIsDisplay = true
                // Replays the pending URL. An empty one is ignored by playUrl's first check.
                playUrl(mWaitInMs)
            }
            5 -> {
                mIsDisplay = false
                // Besides stopping, it drops the pending download request so a later playUrl can
                // queue a new one.
                stop()
                if (mLoadJob != null) {
                    CacheManager.getInstance().removeRequest(mLoadJob!!)
                    mLoadJob = null
                }
            }
        }
    }

    fun mute() {
        // The flag is set even with no player, so preparePlayer silences players created later
        // too.
        mIsMute = true
        if (mWebPlayer != null) {
            mWebPlayer!!.setVolume(0f)
            if (Logger2.isLoggable("WebAudioSupport", DEBUG)) {
                Logger2.debugThrowable(
                    "WebAudioSupport",
                    null,
                    "mWaitPrepareBlocks ~ AudioSupport #2"
                )
            }
        }
    }

    private val loadListener = object : CacheManager.LoadListenerAdapter() {
        override fun onLoadProgress(url: String, progress: Long, total: Long) {
            val logLine = StringBuilder()
                .append("onLoadProgress[web audio], url:").append(url)
                .append(": ").append(progress)
                .append("/").append(total)
                .toString()
            if (Logger2.isLoggable("player", DEBUG)) {
                Logger2.debugThrowable("player", null, logLine)
            }
        }

        override fun onLoadSucceed(url: String, resource: ResourceInfo, debugTracker: DebugTracker) {
            val logLine = StringBuilder()
                .append("onLoadSucceed[web audio], url:").append(url)
                .append(", resource:").append(resource)
                .toString()
            if (Logger2.isLoggable("player", DEBUG)) {
                Logger2.debugThrowable("player", null, logLine)
            }
            // The job is forgotten before the display check. A file that finishes while hidden is
            // not played.
            mLoadJob = null
            if (!mIsDisplay) return
            preparePlayer(resource.filePath)
        }

        override fun onLoadError(url: String, reason: Int, error: Throwable, debugTracker: DebugTracker) {
            mLoadJob = null
            val logMsg = StringBuilder()
                .append("onLoadError[web audio], url:").append(url)
                .append(", reason:").append(CacheManager.errorName(reason))
                .toString()
            if (Logger2.isLoggable("player", ERROR)) {
                Logger2.errorThrowable("player", error, logMsg)
            }
            debugTracker.track("--")
        }

    }

    /**
     * Creates the player, prepares it and stores it as mWebPlayer right away, so playUrl rejects
     * new requests while it prepares. Playback begins in onPrepared.
     */
    private fun preparePlayer(url: String) {
        val player = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(url)
        player.setDataSource(url)
        player.setOnPlayListener(playListener)
        player.prepare(2, null, AppContext.get())
        mWebPlayer = player
        if (mIsMute) {
            player.setVolume(0f)
            if (Logger2.isLoggable("WebAudioSupport", DEBUG)) {
                Logger2.debugThrowable(
                    "WebAudioSupport",
                    null,
                    "mWaitPrepareBlocks ~ AudioSupport #3"
                )
            }
        }
        mWaitInMs = ""
    }

    private val playListener = object : DorsazoMediaPlayer.OnPlayListener {
        override fun onPrepared(player: DorsazoMediaPlayer) {
            // If the block was hidden before preparation ended, the player stays unstarted and
            // remains mWebPlayer until stop.
            if (!mIsDisplay) return
            player.setLooping(true)
            player.start()
        }

        override fun onPlayEnd(player: DorsazoMediaPlayer) {
            if (!mIsDisplay) return
            player.start()
        }

        override fun onError(player: DorsazoMediaPlayer, error: Exception) {
            if (Logger2.isLoggable("player", ERROR)) {
                Logger2.errorThrowable("player", error, "Web audio play error!!!")
            }
            // The listener is detached before release so no more callbacks arrive. mWebPlayer is
            // cleared only if it still refers to this player.
            player.setOnPlayListener(null)
            player.stopAndRelease()
            if (mWebPlayer === player) mWebPlayer = null
        }
    }

    private fun playUrl(url: String) {
        if (url.isEmpty()) return
        // Order of checks: an empty URL is dropped, a hidden block stores it, and a displayed
        // block with no player or load uses the cache or downloads.
        if (!mIsDisplay) {
            mWaitInMs = url
            return
        }
        if (mWebPlayer == null && mLoadJob == null) {
            val cache = mCaches[url]
            if (cache == null) {
                mLoadJob = CacheManager.getInstance().enqueue(
                    url,
                    loadListener,
                    null,
                    ""
                )
                return
            }
            // A cached entry with an empty path or the path "web404" plays nothing and queues no
            // download.
            if (!TextUtils.isEmpty(cache.filePath) && "web404" != cache.filePath) {
                preparePlayer(cache.filePath)
            }
            return
        }
        if (Logger2.isLoggable("player", ERROR)) {
            Logger2.errorThrowable(
                "player",
                null,
                "startMusic ignored by only one music can be play: $url"
            )
        }
    }

    fun stop() {
        if (Logger2.isLoggable("player", DEBUG)) {
            Logger2.debugThrowable("player", null, "stopMusic()")
        }
        // With no player this only logs. It leaves mLoadJob alone, so a running download can still
        // prepare and start a player if the block is displayed when it succeeds.
        val player = mWebPlayer ?: return
        // Looping is turned off and the listener removed before release, so onPlayEnd cannot
        // restart the player.
        player.setLooping(false)
        player.setOnPlayListener(null)
        player.stopAndRelease()
        mWebPlayer = null
    }
}
