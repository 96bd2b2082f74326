/*
 * Shows HDMI-in video, captured through android.hardware.Camera, on surfaces that clients hand
 * over a binder interface. Binder calls only post tasks to an executor built on the "hdmi"
 * HandlerThread's looper, and those tasks change previews and the camera and GL objects. Adding
 * the first client builds the GL objects and starts a property poller; removing the last one tears
 * them down. The poller opens or closes the camera as the connection and resolution properties
 * change, and each camera frame is drawn to every live client. If no frame arrives within 20
 * seconds, a timer restarts the media server and kills the process.
 */
package ashy.earl.player_normal.app

import android.util.Log
import gles.DrawState
import gles.PlayerCacheManager
import gles.Rect2
import gles.AnimationFrame
import gles.CastPlayItem
import gles.ThreadLocalState
import com.dorsazo.player.base.app.AppContext
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.view.Surface
import ashy.earl.common.task.QuaternaryTask
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import ashy.earl.common.task.UnaryTask
import app.core.Logger2
import app.sysservice.SystemPropertiesService
import app.sysservice.ToolboxService
import ipc.aidl.IHdmiCallback
import ipc.aidl.IRkHdmiService

class RkHdmiService : Service() {

    companion object {
        private val SIZE_MIN = Size(1, 1)
        private val SIZE_720P = Size(1280, 720)
        private val SIZE_1080P = Size(1920, 1080)

        /**
         * Requires a model string containing "3288", then accepts incremental build "2.0.1"
         * outright and otherwise falls back to a boolean system property that defaults to false.
         */
        fun isSupported(): Boolean {
            val model = Build.MODEL
            if (!model.contains("3288")) {
                return false
            }

            if (Build.VERSION.INCREMENTAL == "2.0.1") {
                return true
            }
            return SystemPropertiesService.getBoolean(" ", false)
        }
    }

    private lateinit var mHdmiLoop: TaskExecutor
    private lateinit var handler: Handler

    /**
     * Passed to each opened camera through setErrorCallback.
     */
    private val errorCallback = Camera.ErrorCallback { _, _ ->
        onCameraError()
    }

    /**
     * Registered on cameraTexture, so every frame the camera delivers leads to one renderFrame
     * pass.
     */
    private val frameListener = SurfaceTexture.OnFrameAvailableListener {
        renderFrame()
    }

    /**
     * Both methods only queue work on mHdmiLoop, so they never touch service state on the binder
     * thread. setSurface removes the client for that surface and configureSurface adds one.
     */
    private val binder: IRkHdmiService.Stub = object : IRkHdmiService.Stub() {
        override fun setSurface(surface: Surface) {
            mHdmiLoop.postTask(UnaryTask(::stopPreviewImpl, surface))
        }

        override fun configureSurface(surface: Surface, width: Int, height: Int, callback: IHdmiCallback) {
            mHdmiLoop.postTask(QuaternaryTask(::startPreviewImpl, surface, width, height, callback))
        }
    }

    private var ready = true
    private var supported = false
    private var connected = false

    /**
     * SIZE_MIN while hdmi-in is off or disconnected; otherwise the size used for the camera
     * preview and the texture buffer.
     */
    private var resolution: Size = SIZE_MIN
    /**
     * Set by the first frame after a camera open and cleared by closeCamera, so each reopen sends
     * status 1 to clients again.
     */
    private var frameReceived = false

    /**
     * Keyed by PreviewClient.resolveName, so the same Surface passed to both binder methods maps
     * to the same entry.
     */
    private val previews = HashMap<String, PreviewClient>()

    private var camera: Camera? = null
    private var eglCore: PlayerCacheManager? = null
    private var frameBuffer: AnimationFrame? = null

    private var renderer: CastPlayItem? = null
    private var cameraTexture: SurfaceTexture? = null
    private var oesTexture: ThreadLocalState? = null

    private val transformMatrix = FloatArray(16)
    private val drawState = DrawState()

    /**
     * monitorTask and openCameraTask run on mHdmiLoop, while startupTimeoutTask runs on
     * AppContext.taskExecutor(), a different executor.
     */
    private var monitorTask: Task? = null
    private var openCameraTask: Task? = null
    private var startupTimeoutTask: Task? = null

    private fun stopPreviewImpl(surface: Surface) {
        val surfaceName: String = PreviewClient.resolveName(surface)
        // Captured before the removal, so the log lists the clients as they were before this call.
        val keys = previews.keys.toString()
        val client = previews.remove(surfaceName)
        if (client == null) {
            return
        }

        client.cleanup()
        if (Logger2.isLoggable("player", Log.VERBOSE)) {
            Logger2.verbose("player", null, "RkHdmiService~ stop preview for $surfaceName, all:$keys")
        }

        // If this was the last client, toggleHdmiIn sees an empty map and tears down the camera
        // and GL objects.
        toggleHdmiIn()
    }

    private fun onCameraError() {

    }

    private fun stopMonitor() {
        monitorTask?.cancel()
        monitorTask = null
        connected = false
    }

    /**
     * Does nothing while a camera is already open or before toggleHdmiIn has created
     * cameraTexture.
     */
    private fun tryOpenCamera() {
        if (camera != null) {
            return
        }
        cameraTexture?: return

        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.debug("player", null, "RkHdmiService~ tryOpenCamera")
        }

        camera = openCameraDevice(cameraTexture!!)
        if (camera == null) {
            // A failed open retries every 100 ms until it succeeds or closeCamera cancels the
            // retry.
            openCameraTask = mHdmiLoop.postTaskDelayed(SupplierTask(::tryOpenCamera), 100L)
        }

        // The timeout is armed only once per open cycle; the first frame in renderFrame or
        // closeCamera clears it, and only then can a later call arm it again.
        if (startupTimeoutTask != null) {
            return
        }

        startupTimeoutTask = AppContext.taskExecutor()
            .postTaskDelayed(SupplierTask(::startupTimeout), 20000L)
    }

    // No frame arrived in time: restart the media server and kill this process.
    private fun startupTimeout() {
        val toolbox = ToolboxService.getInstance()
        if (toolbox != null) {
            toolbox.stop("media")
            toolbox.start("media")
        }

        if (Logger2.isLoggable("player", Log.ERROR)) {
            Logger2.error("player", null, "RkHdmiService~ restart media server")
        }
        if (Logger2.isLoggable("player", Log.ERROR)) {
            Logger2.error("player", null, "RkHdmiService~ startupTimeout, kill process")
        }
        Process.killProcess(Process.myPid())
    }

    /**
     * Also cancels a pending open retry and the startup timeout, so closing before any frame
     * neither reopens the camera nor kills the process.
     */
    private fun closeCamera() {
        if (openCameraTask != null) {
            openCameraTask!!.cancel()
            openCameraTask = null
        }

        if (startupTimeoutTask != null) {
            startupTimeoutTask!!.cancel()
            startupTimeoutTask = null
        }

        val toClose = camera
        if (toClose != null) {
            toClose.stopPreview()
            toClose.release()
            camera = null
        }

        frameReceived = false
    }

    /**
     * Frees the textures and every client's renderSurface but keeps the clients in previews.
     * toggleHdmiIn calls it before eglCore is released, because these objects were built on
     * eglCore.
     */
    private fun release() {
        if (cameraTexture != null) {
            cameraTexture?.release()
            cameraTexture = null
        }
        if (oesTexture != null) {
            oesTexture!!.release()
            oesTexture = null
        }

        for(pair in previews) {
            val client = pair.value
            if (client.renderSurface != null) {
                client.renderSurface!!.release()
                client.renderSurface = null
            }
        }
    }

    private fun renderFrame() {
        val texture = cameraTexture ?: return
        // The offscreen buffer is made current first, so updateTexImage latches the camera image
        // into oesTexture, which was created while this buffer was current.
        val buff = frameBuffer!!
        buff.makeCurrent()

        texture.updateTexImage()
        texture.getTransformMatrix(transformMatrix)

        // The first frame proves the camera works: it cancels the startup timeout and sends status
        // 1 to each current client.
        if (!frameReceived) {
            frameReceived = true

            if (startupTimeoutTask != null) {
                startupTimeoutTask?.cancel()
                startupTimeoutTask = null
            }

            if (Logger2.isLoggable("player", Log.ERROR)) {
                Logger2.error("player", null, "RkHdmiService~ got frame[${resolution.width} * ${resolution.height}]")
            }

            for(item in previews.values) {
                item.notifyClient(1)
            }
        }

        if (previews.isEmpty()) {
            return
        }

        for(item in previews.values) {
            // Death is flagged on a binder thread; here it is only acted on by releasing the
            // client's surface. The client stays in previews until stopPreviewImpl removes it.
            if (item.isDead) {
                if (item.renderSurface != null) {
                    item.cleanup()
                }
                continue
            }

            if (item.renderSurface == null) {
                // Each client's render surface is created lazily on the first frame it receives.
                item.renderSurface = Rect2(eglCore, item.surface, true)
            }

            val rs = item.renderSurface!!

            rs.makeCurrent()

            // Clears to red before drawing the camera texture, with the viewport set to the
            // client's own size.
            GLES20.glClearColor(1f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glViewport(0, 0, item.width, item.height)


            try {
                renderer!!.draw(drawState, oesTexture!!.textureId, transformMatrix)
                rs.swapBuffers()
            } catch (e: RuntimeException) {
                item.cleanup()
                if (Logger2.isLoggable("player", Log.WARN)) {
                    Logger2.warn("player", null, "RkHdmiService~ client[${item.surface}] gone")
                }
            }
        }

    }

    /**
     * Property value "2" maps to 1280x720; "1", a missing property (default "1") or any other
     * value map to 1920x1080.
     */
    private fun resolveResolution(): Size {
        val hdmiin_resolution = SystemPropertiesService.get("sys.hdmiin.resolution", "1")
        if (hdmiin_resolution == "1") {
            return SIZE_1080P
        } else if (hdmiin_resolution == "2") {
            return SIZE_720P
        } else {
            return SIZE_1080P
        }
    }

    private fun makeTest() {
        ready = true
    }

    /**
     * Compares whether any client exists with whether eglCore exists, so repeated calls make no
     * change until that balance flips.
     */
    private fun toggleHdmiIn() {
        val targetState = previews.isNotEmpty()
        val currentState = eglCore != null
        if (targetState == currentState) {
            return
        }

        if (targetState) {
            if (Logger2.isLoggable("player", Log.DEBUG)) {
                Logger2.debug("player", null, "RkHdmiService~ enable hdmi-in")
            }
            eglCore = PlayerCacheManager(null, 1)
            // The offscreen buffer is a fixed 1920x1080 and is made current before the renderer
            // and OES texture are created.
            frameBuffer = AnimationFrame(eglCore!!, 1920, 1080)
            frameBuffer?.makeCurrent()
            renderer = CastPlayItem()
            resolution = resolveResolution()

            val oes = ThreadLocalState.createOesTexture()
            val texture = SurfaceTexture(oes.textureId)
            // The buffer size is set once here from the resolution read at enable time.
            texture.setDefaultBufferSize(resolution.width, resolution.height)
            texture.setOnFrameAvailableListener(frameListener)
            oesTexture = oes
            cameraTexture = texture
            // Starts the poll loop; its first pass sees connected as false, so a present signal
            // counts as a change and opens the camera.
            monitorHdmiState()
        } else {
            if (Logger2.isLoggable("player", Log.DEBUG)) {
                Logger2.debug("player", null, "RkHdmiService~ disable hdmi-in")
            }
            // The camera is stopped before release() frees the texture it streams into, and
            // eglCore is released last, after every object built on it.
            closeCamera()
            stopMonitor()
            resolution = SIZE_MIN
            release()
            val toDestroy = eglCore!!

            frameBuffer?.release()
            frameBuffer = null
            renderer?.release()
            renderer = null
            toDestroy.release()
            eglCore = null

            if (openCameraTask != null) {
                openCameraTask!!.cancel()
                openCameraTask = null
            }

            if (startupTimeoutTask != null) {
                startupTimeoutTask!!.cancel()
                startupTimeoutTask = null
            }

        }
    }

    // Polls the hdmi-in system properties and reschedules itself.
    private fun monitorHdmiState() {
        // Any non-empty value of sys.hdmiin.display counts as connected.
        val displayStatus = SystemPropertiesService.get("sys.hdmiin.display")
        val connectedChanged: Boolean
        val targetState = displayStatus.isNotEmpty()
        if (connected != targetState) {
            if (Logger2.isLoggable("player", Log.DEBUG)) {
                Logger2.debug("player", null, "RkHdmiService~ connection changed: $connected -> $targetState")
            }
            connected = targetState
            connectedChanged = true
        } else {
            connectedChanged = false
        }

        val resolutionChanged: Boolean
        if (targetState) {
            val hdmiin_resolution = SystemPropertiesService.get("sys.hdmiin.resolution", "1")
            val targetResolution: Size
            if (hdmiin_resolution == "1") {
                targetResolution = SIZE_1080P
            } else if (hdmiin_resolution == "2") {
                targetResolution = SIZE_720P
            } else {
                targetResolution = SIZE_1080P
            }
            // Size is a data class, so this compares width and height by value. For example, a
            // property change from "1" to "2" replaces 1920x1080 with 1280x720 and reopens the
            // camera at the new preview size.
            if (resolution != targetResolution) {
                if (Logger2.isLoggable("player", Log.DEBUG)) {
                    Logger2.debug("player", null, "RkHdmiService~ hdmi resolution changed: $resolution -> $targetResolution")
                }
                resolution = targetResolution
                resolutionChanged = true
            } else {
                resolutionChanged = false
            }
        } else {
            resolutionChanged = false
            // Resetting to SIZE_MIN on disconnect means a later reconnect is handled only as a
            // connection change, with resolution already updated before tryOpenCamera runs.
            resolution = SIZE_MIN
        }


        // A connection change opens or closes the camera. A resolution change while connected
        // closes and reopens it so the preview size is applied.
        if (connectedChanged) {
            if (!targetState) {
                closeCamera()
            } else {
                tryOpenCamera()
            }
        } else if (targetState && resolutionChanged) {
            closeCamera()
            tryOpenCamera()
        }

        // Polls every second while connected and every half second while waiting for a signal.
        var interval = when {
            connected -> 1000L
            else -> 500L
        }
        monitorTask = mHdmiLoop.postTaskDelayed(SupplierTask(::monitorHdmiState), interval)
    }

    /**
     * Returns null on any Throwable, including a null fps range list, so tryOpenCamera schedules
     * another attempt. A camera opened before the failure is released first.
     */
    private fun openCameraDevice(surfaceTexture: SurfaceTexture): Camera? {
        var opened: Camera? = null
        try {
            opened = Camera.open()
            if (opened == null) {
                return null
            }

            opened.setErrorCallback(errorCallback)
            // Preview is stopped before parameters are changed and started again only after the
            // preview texture is attached.
            opened.stopPreview()

            val parameters = opened.parameters
            parameters.setPreviewSize(resolution.width, resolution.height)
            val fpsRanges = parameters.supportedPreviewFpsRange!!
            if (fpsRanges.isNotEmpty()) {
                // Takes the first reported fps range as it comes, without comparing ranges.
                val pair: IntArray = fpsRanges.first()
                parameters.setPreviewFpsRange(pair[0], pair[1])
            }
            parameters.set("recording-hint", "true")

            // Stabilization is requested only when the camera reports it as supported.
            if (parameters.get("video-stabilization-supported") == "true") {
                parameters.set("video-stabilization", "true")
            }

            opened.parameters = parameters
            opened.parameters
            opened.setPreviewTexture(surfaceTexture)
            opened.startPreview()
            return opened
        } catch (error: Throwable) {
            opened?.release()
            if (Logger2.isLoggable("player", Log.WARN)) {
                Logger2.warn("player", null, "RkHdmiService~ openCamera error: $error")
            }
            return null
        }
    }

    /**
     * Runs on mHdmiLoop for configureSurface. A surface whose name is already registered is
     * ignored, so its size and callback are not updated.
     */
    private fun startPreviewImpl(surface: Surface, width: Int, height: Int, callback: IHdmiCallback) {
        val surfaceName: String = PreviewClient.resolveName(surface)

        if (previews.get(surfaceName) != null) {
            return
        }

        if (Logger2.isLoggable("player", Log.VERBOSE)) {
            Logger2.verbose("player", null, "RkHdmiService~ start preview for $surfaceName [$width * $height] in ${Thread.currentThread()}")
        }

        val client: PreviewClient
        try {
            // The constructor links to the callback's death and throws RemoteException if the
            // client process has already died; the catch below handles that case.
            client = PreviewClient(surface, surfaceName, width, height, callback)
            // On unsupported devices the client gets status 2 and is never stored, so hdmi-in
            // stays off.
            if (!supported) {
                client.notifyClient(2)
                if (Logger2.isLoggable("player", Log.WARN)) {
                    Logger2.warn("player", null, "RkHdmiService~ Device not support hdmi in!")
                }
                return
            }
            previews.set(surfaceName, client)
            // A client added after frames are already flowing gets status 1 now, because
            // renderFrame sends it only on the first frame.
            if (frameReceived) {
                client.notifyClient(1)
            }
            toggleHdmiIn()
        } catch (error: RemoteException) {
            if (Logger2.isLoggable("player", Log.WARN)) {
                Logger2.warn("player", null, "RkHdmiService~ Client already gone!")
            }
            return
        }
    }

    /**
     * Queued first in onCreate, so supported is set before any binder task posted later to the
     * same loop runs.
     */
    private fun startup() {
        supported = isSupported()

        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.debug("player", null, "RkHdmiService~ Device support hdmi in[$supported]!")
        }
    }

    override fun onCreate() {
        super.onCreate()
        val thread = HandlerThread("hdmi", Thread.NORM_PRIORITY)
        thread.start()
        handler = Handler(thread.looper)
        mHdmiLoop = TaskExecutor.create(thread.looper)!!
        mHdmiLoop.postTask(SupplierTask(::startup))

        val receiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                mHdmiLoop.postTask(SupplierTask(::makeTest))
            }
        }

        val filter = IntentFilter("ashy.earl.test")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the hdmi loop; tasks still queued on it are not run through the normal teardown
        // path.
        mHdmiLoop.quit()
    }

    override fun onBind(intent: Intent?): IRkHdmiService.Stub {
        return binder
    }

    /**
     * Holds one client's surface, size and status callback, and watches that callback's binder for
     * death.
     */
    private class PreviewClient(
        val surface: Surface,
        private val name: String,
        val width: Int,
        val height: Int,
        private val callback: IHdmiCallback,
    ) : IBinder.DeathRecipient {

        companion object {
            // Clients are keyed by the surface's hidden name field.
            private val surfaceNameField = Surface::class.java.getDeclaredField("mName").apply {
                this.isAccessible = true
            }

            /**
             * Throws if the field holds a non-String value.
             */
            fun resolveName(surface: Surface): String {
                return surfaceNameField.get(surface) as String
            }
        }

        /**
         * Written on the binder death thread and read on the render thread, so both accesses go
         * through synchronized(this).
         */
        private var dead: Boolean = false
        private var cleanedUp = false
        var renderSurface: Rect2? = null

        init {
            callback.asBinder().linkToDeath(this, 0)
        }

        /**
         * A RemoteException here is ignored; client death is detected through binderDied instead.
         */
        fun notifyClient(status: Int) {
            try {
                callback.onHdmiStatus(status)
            } catch (error: RemoteException) {

            }
        }

        override fun binderDied() {
            synchronized(this) {
                dead = true
            }
        }

        /**
         * Idempotent through cleanedUp. The death link is dropped and failures while unlinking are
         * ignored, so the render surface is still released.
         */
        fun cleanup() {
            if (cleanedUp) {
                return
            }
            cleanedUp = true
            if (Logger2.isLoggable("player", Log.VERBOSE)) {
                Logger2.verbose("player", null, "RkHdmiService~ clearup [$name]")
            }
            try {
                callback.asBinder().unlinkToDeath(this, 0)
            } catch (_: Throwable) {

            }
            if (renderSurface != null) {
                renderSurface!!.release()
                renderSurface = null
            }
        }

        val isDead: Boolean
            get() {
                synchronized(this) {
                    return dead
                }
            }
    }

    /**
     * Value equality from the data class is what lets monitorHdmiState detect resolution changes
     * with !=.
     */
    private data class Size(val width: Int, val height: Int)

}
