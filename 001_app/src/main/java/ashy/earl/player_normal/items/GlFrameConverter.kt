/*
 * Converts bitmaps by drawing each one through a renderer loaded from a dex plugin into an
 * offscreen EGL pbuffer, then reading the frame back as a new bitmap. Callers use the shared
 * instance's convertBitmap, which queues a PendingBitmap and blocks until a worker task fills it
 * in. EglHelper owns the EGL display, context and pbuffer, which initCore sets up once on the
 * worker runner before scheduleConvert drains the queue. The plugin class and its reflective
 * methods are loaded once and cached in companion fields, so createRenderer must run before
 * showPicture is used.
 */
package ashy.earl.player_normal.items

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.ConditionVariable
import android.util.Log
import assets.AssetCopier
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.UnaryTask
import com.dorsazo.player.base.app.AppContext
import dalvik.system.DexClassLoader
import gl.GlUtil
import app.core.Logger2
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

class GlFrameConverter private constructor() {
	/**
	 * Passes one conversion from the caller to the worker task. The condition variable starts
	 * closed, so awaitResult blocks until setResult stores the bitmap and opens it.
	 */
	private class PendingBitmap(val source: Bitmap) {
		private var result: Bitmap? = null
		private val done = ConditionVariable().apply { close() }

		fun setResult(result: Bitmap) {
			this.result = result
			done.open()
		}

		fun awaitResult(): Bitmap {
			done.block()
			return checkNotNull(result)
		}
	}

	private class EglHelper {
		companion object {
			private const val renderableType = 4
			private const val contextVersionAttrib = 0x3098

			/**
			 * Requests 8 bits each for red, green, blue and alpha, with no depth or stencil
			 * buffer. The list must end with EGL_NONE.
			 */
			private fun buildConfigAttribs() = intArrayOf(
				EGL10.EGL_RENDERABLE_TYPE, renderableType,
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 0,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_NONE
			)

			fun throwError(function: String, error: Int): Nothing {
				val msg = formatError(function, error)
				throw RuntimeException(msg)
			}

			fun formatError(function: String, error: Int) =
				"$function failed: $error"

			fun logError(tag: String, function: String, error: Int) {
				Log.w(tag, formatError(function, error))
			}
		}

		private lateinit var egl: EGL10
		private lateinit var display: EGLDisplay
		private var context: EGLContext? = null
		private var surface: EGLSurface? = null
		var config: EGLConfig? = null
			private set

		val gl: GL10
			get() = context!!.gl as GL10

		/**
		 * Asks for at most one matching config. If the driver reports zero matches, this returns
		 * null instead of throwing, and that null is then passed to createContext.
		 */
		private fun chooseConfig(): EGLConfig? {
			val configSize = IntArray(1)
			val configs = arrayOfNulls<EGLConfig>(1)
			val configAttribs = buildConfigAttribs()
			if (!egl.eglChooseConfig(display, configAttribs, configs, 1, configSize)) {
				throw IllegalArgumentException("eglChooseConfig failed ${GLUtils.getEGLErrorString(egl.eglGetError())}")
			} else if (configSize[0] <= 0) {
				return null
			}
			return configs[0]
		}

		fun createContext(egl: EGL10, display: EGLDisplay?, config: EGLConfig?): EGLContext =
			egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, intArrayOf(contextVersionAttrib, 2, EGL10.EGL_NONE))

		/**
		 * Unbinds the context before destroying the surface, so the surface is no longer current
		 * when it is destroyed. A null or EGL_NO_SURFACE value is left as it is.
		 */
		private fun destroySurface() {
			if (surface !== null && surface !== EGL10.EGL_NO_SURFACE) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
				egl.eglDestroySurface(display, surface)
				surface = null
			}
		}

		private fun failOn(s: String) {
			throwError(s, egl.eglGetError())
		}

		/**
		 * Replaces any earlier pbuffer with a new one of width by height and makes it current with
		 * the context. Needs initialize to have run first. Returns false instead of throwing when
		 * creation or binding fails.
		 */
		fun createSurface(width: Int, height: Int): Boolean {
			if (!::egl.isInitialized) {
				throw RuntimeException("egl not initialized")
			} else if (!::display.isInitialized) {
				throw RuntimeException("eglDisplay not initialized")
			} else if (config == null) {
				throw RuntimeException("mEglConfig not initialized")
			} else {
				destroySurface()
				val pbufferAttributes = intArrayOf(
					EGL10.EGL_WIDTH, width,
					EGL10.EGL_HEIGHT, height,
					EGL10.EGL_NONE
				)
				surface = egl.eglCreatePbufferSurface(display, config, pbufferAttributes)
				if (surface === null || surface === EGL10.EGL_NO_SURFACE) {
					if (egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
						Log.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.")
					}
					return false
				} else if (!egl.eglMakeCurrent(display, surface, surface, context)) {
					logError("EGLHelper", "eglMakeCurrent", egl.eglGetError())
					return false
				} else {
					return true
				}
			}
		}

		/**
		 * Reads back a fixed 3840x2160 RGBA frame, the same size initCore gives the pbuffer. The
		 * direct buffer holds 3840*2160*4 = 33,177,600 bytes.
		 */
		@Suppress("DEPRECATION")
		fun captureBitmap(): Bitmap {
			val width = 3840
			val height = 2160
			val rgbaBuf = ByteBuffer.allocateDirect(width * height * 4)
			rgbaBuf.order(ByteOrder.LITTLE_ENDIAN)
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuf)
			GlUtil.checkGlError("glReadPixels")
			// Resets the position to zero so copyPixelsFromBuffer starts at the first pixel.
			rgbaBuf.rewind()
			val rgbaBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			rgbaBmp.copyPixelsFromBuffer(rgbaBuf)
			// glReadPixels 读出的行序自下而上，需要上下翻转
			val flipMatrix = Matrix()
			flipMatrix.preScale(1f, -1f)
			return Bitmap.createBitmap(rgbaBmp, 0, 0, width, height, flipMatrix, true)
		}

		/**
		 * Must run before createSurface. Gets the default display, initializes EGL, picks a config
		 * and creates the context, and throws if the display, initialization or context fails.
		 */
		fun initialize() {
			egl = EGLContext.getEGL() as EGL10
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
			if (display === EGL10.EGL_NO_DISPLAY) {
				throw RuntimeException("eglGetDisplay failed")
			}
			val version = IntArray(2)
			if (!egl.eglInitialize(display, version)) {
				throw RuntimeException("eglInitialize failed")
			}
			config = chooseConfig()
			context = createContext(egl, display, config).also {
				// A failed context is cleared before failOn throws, so a later gl access fails its
				// non-null assertion.
				if (it === null || it === EGL10.EGL_NO_CONTEXT) {
					context = null
					failOn("createContext")
				}
			}
			surface = null
		}

		/**
		 * Returns EGL_SUCCESS or the EGL error code; scheduleConvert does not read the value.
		 */
		fun swapBuffers(): Int =
			if (egl.eglSwapBuffers(display, surface)) {
				EGL10.EGL_SUCCESS
			} else {
				egl.eglGetError()
			}
	}

	private var eglHelper = EglHelper()
	private var renderer: GLSurfaceView.Renderer? = null
	/**
	 * Read and set only inside the synchronized ensureInitialized. It is set before init runs, so
	 * only one initCore task is ever posted.
	 */
	private var initStarted = false
	/**
	 * Requests waiting for the worker, served first in, first out; accessed only under
	 * synchronized(this).
	 */
	private val pendingRequests = LinkedList<PendingBitmap>()

	/**
	 * Runs as a worker task. Sets up EGL with a 3840x2160 pbuffer, builds a renderer with media
	 * type 0, and calls onSurfaceCreated while the context is current, before any frame is drawn.
	 */
	private fun initCore() {
		eglHelper.initialize()
		eglHelper.createSurface(3840, 2160)
		val renderer = createRenderer(false, ::ignoreSurfaceTexture)
		this.renderer = renderer
		renderer.onSurfaceCreated(eglHelper.gl, eglHelper.config)
		AppContext.callbackRunner().postTask(UnaryTask(this::coreInited, renderer))
	}

	/**
	 * Handles one queued request per call. It polls under the lock, draws the source through the
	 * renderer, swaps, reads the frame back and wakes the waiting caller, then posts itself again
	 * until the queue is empty. convertBitmap also posts one task per request, so any extra tasks
	 * find the queue empty and return early.
	 */
	private fun scheduleConvert(): Boolean {
		val msg = "scheduleConvert: ${pendingRequests.size} requests"
		if (Logger2.isLoggable("ddd", Log.ERROR)) {
			Logger2.errorThrowable("ddd", null, msg)
		}
		val req = synchronized(this) {
			if (pendingRequests.isEmpty()) {
				return false
			}
			pendingRequests.pollFirst()
		}
		// Drawing needs the renderer stored by initCore, which ensureInitialized posts before the
		// first convert task.
		eglHelper.gl.let { gl ->
			renderer!!.let { renderer ->
				renderer.showPicture(req.source)
				renderer.onDrawFrame(gl)
				eglHelper.swapBuffers()
			}
		}
		// The result is the flipped readback of the pbuffer, not the source bitmap.
		req.setResult(eglHelper.captureBitmap())
		AppContext.workerRunner().postTask(SupplierTask(this::scheduleConvert))
		return false
	}

	@Synchronized
	private fun ensureInitialized() {
		if (initStarted) {
			return
		}
		initStarted = true
		AppContext.workerRunner().postTask(SupplierTask(this::initCore))
	}

	/**
	 * Blocks the calling thread until a worker task completes this request.
	 */
	fun convertBitmap(originalImage: Bitmap): Bitmap {
		ensureInitialized()
		val req = PendingBitmap(originalImage)
		synchronized(this) {
			pendingRequests.add(req)
			AppContext.workerRunner().postTask(SupplierTask(this::scheduleConvert))
		}
		return req.awaitResult()
	}

	/**
	 * Posted from initCore on the callback runner; stores the same renderer that initCore already
	 * assigned.
	 */
	private fun coreInited(renderer: GLSurfaceView.Renderer) {
		this.renderer = renderer
	}

	companion object {
		/**
		 * Kotlin lazy defaults to synchronized mode, so only one converter is created, on first
		 * access to sharedInstance.
		 */
		private val lazyInstance = lazy(::createLazyInstance)

		/**
		 * Does nothing with the surface texture the renderer reports.
		 */
		@Suppress("UNUSED_PARAMETER")
		private fun ignoreSurfaceTexture(@Suppress("UNUSED_PARAMETER") anySurfaceTexture: SurfaceTexture) {
		}

		private fun createLazyInstance() = GlFrameConverter()

		@JvmStatic
		val sharedInstance: GlFrameConverter
			get() = instance

		private val instance: GlFrameConverter
			get() = lazyInstance.value

		/**
		 * 获取渲染器
		 */
		fun createRenderer(soundReuverseR: Boolean, listener: (SurfaceTexture) -> Unit): GLSurfaceView.Renderer {
			// On the first call rendererClass is null, so the plugin is copied and loaded and its
			// constructor and methods are cached. Later calls reuse them.
			val clazz: Class<*>? = rendererClass
			val ctx = AppContext.context()
			if (clazz === null) {
				/** 外部插件文件不存在时先放到 filesDir 下 */
				val dexDir = File(ctx.filesDir, "3d_video")
				// Copies from assets only when the 3d_video directory is missing; an existing
				// directory is used as it is.
				if (!dexDir.exists()) {
					AssetCopier.copy(ctx, "3d_video", ctx.filesDir)
				}
				sDexClassLoader = DexClassLoader(
					dexDir.absolutePath,
					ctx.cacheDir.absolutePath,
					null,
					Context::class.java.classLoader
				)
				/**只加载类和方法一次*/
				val clazz = sDexClassLoader.loadClass("com.android.kdxmediaplayerservice.utils.GLRenderer").also {
					rendererClass = it
				}
				sGlRenderConstructor = clazz.getConstructor(Context::class.java)
				/** GLRenderer 的回调接口 setSurfaceCreatedListion */
				sListenerClass = sDexClassLoader.loadClass("com.android.kdxmediaplayerservice.utils.GLRenderer\$setSurfaceCreatedListion")
				/** .setOnSurfaceCreatedListion设置回调接口的方法*/
				sMethodSetListener = clazz.getMethod("setOnSurfaceCreatedListion", sListenerClass)
				sMethodSetMediaType = clazz.getMethod("SetMediaType", Float::class.javaPrimitiveType)
				sMethodSet3Dmode = clazz.getMethod("Set3Dmode", Boolean::class.javaPrimitiveType)
				sMethodShowPicture = clazz.getMethod("ShowPicture", Bitmap::class.java)
			}
			val renderer = sGlRenderConstructor.newInstance(ctx)
			// The proxy forwards every call on the listener interface to the Kotlin lambda,
			// casting its first argument to SurfaceTexture.
			val listener = Proxy.newProxyInstance(sDexClassLoader, arrayOf(sListenerClass)) { _, _, args ->
				listener(args[0] as SurfaceTexture)
			}
			// Reflection failures while configuring are printed and swallowed, so the renderer is
			// still returned, just left unconfigured.
			try {
				sMethodSetListener(renderer, listener)
				sMethodSet3Dmode(renderer, true)
				// soundReuverseR selects media type 1f when true and 0f otherwise.
				if (soundReuverseR) {
					sMethodSetMediaType(renderer, 1f)
				} else {
					sMethodSetMediaType(renderer, 0f)
				}
			} catch (e: Throwable) {
				e.printStackTrace()
			}
			// The cast succeeds only if the loaded class implements GLSurfaceView.Renderer.
			return renderer as GLSurfaceView.Renderer
		}

		/**
		 * Uses the cached ShowPicture method; if createRenderer has not run yet, the lateinit
		 * field throws.
		 */
		fun GLSurfaceView.Renderer.showPicture(bitmap: Bitmap) {
			sMethodShowPicture(this, bitmap)
		}

		/**
		 * Null means the plugin classes are not loaded yet. It is set as soon as the class loads,
		 * before the constructor and method lookups.
		 */
		private var rendererClass: Class<*>? = null
		private lateinit var sDexClassLoader: DexClassLoader
		private lateinit var sGlRenderConstructor: Constructor<*>
		/** GLRenderer 的回调接口 setSurfaceCreatedListion */
		private lateinit var sListenerClass: Class<*>
		/** .setOnSurfaceCreatedListion设置回调接口的方法*/
		private lateinit var sMethodSetListener: Method
		private lateinit var sMethodSetMediaType: Method
		private lateinit var sMethodSet3Dmode: Method
		private lateinit var sMethodShowPicture: Method
	}
}
