/*
 * Adapts an ijkplayer IjkMediaPlayer to the DorsazoMediaPlayer interface for rtsp and rtp sources.
 * Construction loads the native libraries and builds a configured player. The caller then sets the
 * data source and listeners and calls the three-argument prepare with a surface, which attaches
 * everything and prepares asynchronously. Native error, completion, prepare and video-size
 * callbacks are forwarded to the registered listeners, while info events are only logged. After
 * stopAndRelease the player reference is null, so every player-backed method does nothing or
 * returns 0.
 */
package ashy.earl.player_normal.live

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Build
import android.os.SystemProperties
import android.text.TextUtils
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.dorsazo.player.base.app.AppContext
import ashy.earl.player.widget.DorsazoMediaPlayer
import java.io.IOException
import app.core.Logger2
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class NormalIjkPlayer : DorsazoMediaPlayer {
    private val TAG = "NormalIjkPlayer"
    /**
     * Written by setDataSource and read in openAndStart, which passes it on as is, so it must be
     * set before prepare runs.
     */
    @Volatile
    private var dataSource: String? = null
    /**
     * Assigned once in init and set back to null only by stopAndRelease. Nothing recreates it, so
     * a released instance cannot play again.
     */
    private var player: IMediaPlayer? = null
    private var playListener: DorsazoMediaPlayer.OnPlayListener? = null
    private var videoSizeChangeListener: DorsazoMediaPlayer.OnVideoSizeChangeListener? = null
    private var looping = false
    /**
     * Packs the native what and extra codes into the exception message, so the listener sees both
     * values.
     */
    private val errorListener: IMediaPlayer.OnErrorListener = IMediaPlayer.OnErrorListener { mp, what, extra ->
        Log.e(TAG, "onError() $what")
        playListener?.onError(this, java.lang.Exception("[NormalIjkPlayer] error:$what   $extra"))
        // Returning true marks the error as handled, so no completion follows it.
        true
    }
    private val completionListener: IMediaPlayer.OnCompletionListener = IMediaPlayer.OnCompletionListener { mp ->
        Log.e(TAG, "onCompletion() ")
        playListener!!.onPlayEnd(this);
    }
    /**
     * Forwards only width and height. The sample aspect ratio numerator and denominator are logged
     * and then dropped.
     */
    private val videoSizeChangedListener =
        IMediaPlayer.OnVideoSizeChangedListener { mp, width, height, sar_num, sar_den ->
            Log.d(
                "lk",
                "[NormalIjkPlayer] onVideoSizeChanged:$width  $height  $sar_num   $sar_den"
            )
            if (videoSizeChangeListener != null) {
                videoSizeChangeListener?.onVideoSizeChanged(this@NormalIjkPlayer, width, height)
            }
        }
    /**
     * Runs when prepareAsync completes, and forwards to onPrepared only when a play listener is
     * set.
     */
    private val preparedListener = IMediaPlayer.OnPreparedListener { mp ->
        if (playListener != null) {
            // The video height is read twice and not used.
            mp.videoHeight
            mp.videoHeight
            playListener!!.onPrepared(this)
        }
    }

    /**
     * Only logs. Rendering-start events go to Logger2, the others listed go to Log, and any other
     * code matches no branch. It returns true for every code.
     */
    private val infoListener = IMediaPlayer.OnInfoListener { mp, what, extra ->
        when (what) {
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> Logger2.debug(
                TAG,
                "MEDIA_INFO_VIDEO_RENDERING_START:"
            )
            IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> Logger2.debug(
                TAG,
                "MEDIA_INFO_AUDIO_RENDERING_START:"
            )
            IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> Log.d(
                TAG,
                "MEDIA_INFO_UNSUPPORTED_SUBTITLE:"
            )
            IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> Log.d(
                TAG,
                "MEDIA_INFO_SUBTITLE_TIMED_OUT:"
            )
            IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> Log.d(
                TAG,
                "MEDIA_INFO_VIDEO_TRACK_LAGGING:"
            )
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> Log.d(TAG, "MEDIA_INFO_BUFFERING_START:")
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> Log.d(TAG, "MEDIA_INFO_BUFFERING_END:")
            IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH -> Log.d(
                TAG,
                "MEDIA_INFO_NETWORK_BANDWIDTH: $extra"
            )
            IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:")
            IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:")
            IMediaPlayer.MEDIA_INFO_METADATA_UPDATE -> Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE:")
        }
        true
    }

    /**
     * Empty, like the SurfaceHolder overload below. Only the three-argument overload starts
     * playback.
     */
    override fun prepare(
        screenId: Int,
        name: Surface?,
        s: SurfaceTexture?,
        playIndex: Int,
        layerIndex: Int,
        context: Context?
    ) {
    }

    override fun prepare(
        screenId: Int,
        name: Surface?,
        s: SurfaceHolder?,
        playIndex: Int,
        layerIndex: Int,
        context: Context?
    ) {
    }

    /**
     * screenId and context are ignored. Only the surface is used.
     */
    override fun prepare(screenId: Int, name: Surface?, context: Context?) {
        Log.v(TAG, "[NormalIjkPlayer] prepare")
        openAndStart(name)
    }

    /**
     * Requires a non-null string, because the !! assertion throws NullPointerException on null.
     */
    override fun setDataSource(c: String?) {
        dataSource = c!!
        Log.v(TAG, "[NormalIjkPlayer] setDataSource:" + dataSource)
    }

    override fun setOnPlayListener(f: DorsazoMediaPlayer.OnPlayListener?) {
        playListener = f
    }

    override fun setLooping(d: Boolean) {
        looping = d
    }

    override fun setOnVideoSizeChangeListener(e: DorsazoMediaPlayer.OnVideoSizeChangeListener?) {
        videoSizeChangeListener = e
    }

    /**
     * Applies the same level to the left and right channels. It is ignored once the player is
     * released.
     */
    override fun setVolume(f: Float) {
        if (player != null) {
            player!!.setVolume(f, f)
        }
    }

    override fun start() {
        Log.v(TAG, "[NormalIjkPlayer] start")
    }

    override fun pause() {
        Log.v(TAG, "[NormalIjkPlayer] pause")
        if (player != null) {
            player!!.pause()
        }
    }

    /**
     * Returns 0 after release rather than failing, and getDuration does the same.
     */
    override fun getPlayPos(): Long {
        return if (player == null) 0L else player!!.currentPosition
    }

    override fun seekTo(i: Int) {
        if (player != null) {
            player!!.seekTo(i.toLong())
        }
    }

    /**
     * reset runs before release, and the field is nulled last so every other method sees null
     * afterwards. A second call finds null and does nothing. Audio focus is abandoned with a null
     * listener, and the profiling begun in init is ended.
     */
    override fun stopAndRelease() {
        Log.v(TAG, "[NormalIjkPlayer] stopAndRelease")
        if (player != null) {
            player!!.reset()
            player!!.release()
            val audioManager =
                AppContext.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(null)
            IjkMediaPlayer.native_profileEnd()
            player = null
        }
    }

    override fun getDuration(): Long {
        return if (player == null) 0L else player!!.duration
    }

    /**
     * Builds and configures a native player but attaches no source or surface. openAndStart does
     * that later, after every option here is already set.
     */
    private fun createPlayer(): IMediaPlayer {
        Log.e(TAG, "[NormalIjkPlayer] createPlayer()  ")
        val mIjkMediaPlayer = IjkMediaPlayer()

        //兼容多种解码器，主要是兼容不同芯片设备
        mIjkMediaPlayer.setOnMediaCodecSelectListener(object : IjkMediaPlayer.DefaultMediaCodecSelector() {
            override fun onMediaCodecSelect(
                mp: IMediaPlayer,
                mimeType: String,
                profile: Int,
                level: Int
            ): String {
                // A fixed decoder name is returned only for AVC video and only when the model
                // string contains x86. Every other case falls back to the default selection.
                if (Build.MODEL.contains("x86") && mimeType == MediaFormat.MIMETYPE_VIDEO_AVC) {
                    return "c2.dorsazo.avc.decoder"
                }
                return super.onMediaCodecSelect(mp, mimeType, profile, level)
            }
        })
        // Called on the class rather than on this instance.
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR)
        // Forces RTSP to run over TCP in both modes.
        mIjkMediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "rtsp_transport",
            "tcp"
        )
        mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1)
        // Read on every player creation and false when unset. True selects the short cache setting
        // and leaves the buffer-size cap unset.
        val quicklyCreate =
            SystemProperties.getBoolean("persist.sys.ijk_quick_play", false)
        if (quicklyCreate) {
            mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "max_cached_duration",
                1000
            ) //快速启动 持续缓存时长
            mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared",
                1
            ) //在资源准备好时触发播放, 即触发onPrepared回调  1 启动播放
        } else {
            // The normal branch keeps ten times the quick branch's cached duration, 10000 against
            // 1000.
            mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "max_cached_duration",
                10000
            ) //持续缓存时长
            mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared",
                1
            ) //在资源准备好时触发播放, 即触发onPrepared回调  1 启动播放
            // 40 * 1024 * 1024 = 41943040 bytes. Only this branch sets this cap.
            mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "max-buffer-size",
                40 * 1024 * 1024
            )
        }
        return mIjkMediaPlayer
    }

    /**
     * Returns silently on a null surface or a released player, so no listener hears of either
     * case.
     */
    private fun openAndStart(surface: Surface?) {
        if (surface == null) {
            return
        }
        try {
            // The local val shadows the field, so the calls below use one non-null reference.
            val player = player ?: return
            player.setSurface(surface)
            player.dataSource = dataSource

            player.setScreenOnWhilePlaying(false)
            player.setOnErrorListener(errorListener)
            player.setOnVideoSizeChangedListener(videoSizeChangedListener)
            player.setOnPreparedListener(preparedListener)
            player.setOnCompletionListener(completionListener)
            player.setOnInfoListener(infoListener)
            player.prepareAsync()
            // Playback starts through the start-on-prepared option, which both createPlayer
            // branches set to 1. This class's own start() only logs.
            player.start()
        } catch (ex: IOException) {
            // Only IOException and IllegalArgumentException reach the listener. Any other
            // exception propagates to the caller of prepare.
            Log.w("lk", "Unable to open content: $dataSource", ex)
            playListener?.onError(this, ex)
        } catch (ex: IllegalArgumentException) {
            Log.w("lk", "Unable to open content: $dataSource", ex)
            playListener?.onError(this, ex)
        }
    }

    companion object {
        private val factory = DorsazoMediaPlayer.PlayerCreator { s: String? ->
            if (!TextUtils.isEmpty(s) && (s!!.startsWith("rtsp://") || s.startsWith("rtp"))) {
                NormalIjkPlayer()
            } else null
        }

        /**
         * Hands the creator to DorsazoMediaPlayer.MediaPlayerFactory. Every instance the creator
         * makes loads the libraries and creates its own native player.
         */
        fun register() {
            DorsazoMediaPlayer.MediaPlayerFactory.register(factory)
        }
    }

    /**
     * Runs after the property initializers above, so TAG and every listener exist before
     * createPlayer. The player is assigned here, not at its declaration.
     */
    init {
        Log.v(TAG, "[NormalIjkPlayer]")
        try {
            // Any failure here is only printed. Construction goes on and createPlayer still runs.
            IjkMediaPlayer.loadLibrariesOnce(null)
            // Paired with native_profileEnd in stopAndRelease.
            IjkMediaPlayer.native_profileBegin("libijkplayer.so")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        player = createPlayer()
    }
}
