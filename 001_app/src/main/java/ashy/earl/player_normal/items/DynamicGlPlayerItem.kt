/*
 * Plays the item's alternate source through a GL renderer class loaded at runtime from a plugin
 * dex and shown in a GLSurfaceView. attachView creates the renderer, whose surface-created
 * callback delivers a Surface on the main loop. startPlayback prepares a DorsazoMediaPlayer on
 * that Surface and, once the player is prepared, switches the renderer into 3D mode by reflection.
 * Rendering is on demand and begins only after the player is prepared. The companion caches the
 * loaded class and reflected methods for every instance.
 */
package ashy.earl.player_normal.items

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.opengl.GLSurfaceView.Renderer
import android.util.Log
import android.view.Surface
import android.widget.FrameLayout
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.player.widget.DorsazoMediaPlayer
import assets.AssetCopier
import app.core.Logger2
import dalvik.system.DexClassLoader
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class DynamicGlPlayerItem(view: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener) :
    PlayerItem(view, attr, listener), SurfaceTexture.OnFrameAvailableListener {

    private val glView by lazy { createGlView(view) }
    /**
     * Stays false until the player's onPrepared, so frames that arrive earlier request no render.
     */
    private var frameReady = false
    /**
     * Holds the Surface from the renderer callback until startPlayback takes it; it is null before
     * delivery and again once playback has taken it.
     */
    private var surface: Surface? = null
    private var idle = true
    /**
     * Set by release so that a Surface delivered afterwards is freed instead of starting playback.
     */
    private var released = false
    private var playerSurface: Surface? = null
    private lateinit var mediaPlayer: DorsazoMediaPlayer

    init {
        listener.onPrepared()
    }

    private fun createGlView(view: FrameLayout): GLSurfaceView {
        return GLSurfaceView(view.context).apply {
            setEGLContextClientVersion(2)
        }
    }

    private lateinit var renderer: Renderer
    override fun attachView() {
        view.addView(glView)
        // The callback may come after release, so released is checked before the Surface is used.
        renderer = create { surface, surfaceTexture ->
            if (released) {
                surface.release()
                return@create false
            }
            surfaceTexture.setOnFrameAvailableListener(this)
            this@DynamicGlPlayerItem.surface = surface
            startPlayback()
            false
        }
        glView.setRenderer(renderer)
        // renderMode goes through the GL thread that setRenderer starts, so it must be set
        // afterwards.
        glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // Normally returns at once because the Surface has not arrived yet; playback then starts
        // from the callback.
        startPlayback()
    }

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        if (Logger2.isLoggable("dd", Log.ERROR)) {
            Logger2.error("dd", null, "onFrameAvailable")
        }
        if (frameReady) {
            glView.requestRender()
        }

    }

    /**
     * Needs a pending Surface and a non-null attr.altSource; moving the Surface into playerSurface
     * makes a second call return early.
     */
    private fun startPlayback() {
        val surface = this.surface
            ?: return
        val resource = attr.altSource!!
        val source = resource.path
        mediaPlayer = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(source)
        mediaPlayer.setOnPlayListener(object : DorsazoMediaPlayer.OnPlayListener {
            override fun onError(player: DorsazoMediaPlayer, exception: Exception?) {
            }

            override fun onPlayEnd(player: DorsazoMediaPlayer) {
            }

            // A failing reflective call is only printed; frameReady is still set, so rendering
            // goes ahead.
            override fun onPrepared(player: DorsazoMediaPlayer) {
                player.start()
                try {
                    Companion.setMediaTypeMethod.invoke(renderer, 1.0f)
                    Companion.set3dModeMethod.invoke(renderer, true)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                frameReady = true
                glView.requestRender()
            }

        })
        mediaPlayer.setDataSource(source)
        mediaPlayer.prepare(3, surface, AppContext.context());
        playerSurface = surface
        this.surface = null
        idle = false
    }

    /**
     * With no player started it returns after setting released; otherwise it stops the player and
     * frees the Surface the player drew into.
     */
    override fun release() {
        released = true
        if (idle)
            return
        idle = true
        mediaPlayer.stopAndRelease()
        playerSurface?.release()
        playerSurface = null
    }

    companion object {
        /**
         * Null until the first create, which loads the dex once and fills every lateinit field
         * below.
         */
        private var rendererClass: Class<*>? = null
        private lateinit var pluginLoader: DexClassLoader
        private lateinit var rendererConstructor: Constructor<*>
        private lateinit var listenerClass: Class<*>
        private lateinit var setListenerMethod: Method
        private lateinit var setMediaTypeMethod: Method
        private lateinit var set3dModeMethod: Method

        // Loads the GL renderer from the "3d_video" plugin dex once and creates a new instance of it.
        private fun create(p: (Surface, SurfaceTexture) -> Any): Renderer {
            if (rendererClass == null) {
                val groundDir = File(AppContext.context().filesDir, "3d_video")
                if (!groundDir.exists()) {
                    AssetCopier.copy(AppContext.context(), "3d_video", AppContext.context().filesDir)
                }
                // The parent is the loader of Context, so framework types such as Renderer and
                // SurfaceTexture match those the app uses; cacheDir receives the optimised dex.
                pluginLoader = DexClassLoader(
                    groundDir.absolutePath,
                    AppContext.context().cacheDir.absolutePath,
                    null,
                    Context::class.java.classLoader
                )
                rendererClass =
                    pluginLoader.loadClass("com.android.kdxmediaplayerservice.utils.GLRenderer")
                rendererConstructor = rendererClass!!.getConstructor(Context::class.java)
                listenerClass =
                    pluginLoader.loadClass("com.android.kdxmediaplayerservice.utils.GLRenderer\$setSurfaceCreatedListion")
                setListenerMethod = rendererClass!!.getMethod(
                    "setOnSurfaceCreatedListion",
                    listenerClass
                )
                setMediaTypeMethod = rendererClass!!.getMethod(
                    "SetMediaType", Float::class.javaPrimitiveType
                )
                set3dModeMethod = rendererClass!!.getMethod(
                    "Set3Dmode", Boolean::class.javaPrimitiveType
                )
            }
            val renderer = rendererConstructor.newInstance(AppContext.context())
            // The surface-created callback of the plugin is forwarded to the main loop.
            val handlerProxy = Proxy.newProxyInstance(
                pluginLoader,
                arrayOf(listenerClass)
            ) { _, method, args ->
                val surfaceTexture = args[0] as SurfaceTexture
                // The plugin passes the SurfaceTexture as the first argument; the Surface is
                // wrapped here, while p runs later on the main loop.
                val surface = Surface(surfaceTexture)
                AppContext.mainLoop().postTask(SupplierTask {
                    p.invoke(surface, surfaceTexture)
                })
            }
            setListenerMethod.invoke(renderer, handlerProxy)
            return renderer as Renderer
        }
    }

}
