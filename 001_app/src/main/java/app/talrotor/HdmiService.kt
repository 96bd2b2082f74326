/*
 * Talks to a remote HDMI-in service over AIDL, giving it Surfaces to show the preview on, and
 * forwards its status callbacks to listeners on the UI thread. Registered surfaces are kept in
 * surfaceEntries so that bindRemote can configure them again whenever the service connects. The
 * same map also decides whether HDMI audio is routed. When routing is on, a separate thread copies
 * captured input to an AudioTrack until stopRequested is set. audioRouted and stopRequested are
 * the shared state between updateAudioRoute, unregisterSurface and that loop thread.
 */
package app.talrotor

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.os.SystemProperties
import android.util.Log
import android.view.Surface
import app.core.BaseService
import app.core.Logger2
import app.sysservice.SystemPropertiesService
import ashy.earl.common.task.UnaryTask
import com.dorsazo.player.base.app.AppContext
import ipc.aidl.IHdmiCallback
import ipc.aidl.IRkHdmiService
import java.util.concurrent.atomic.AtomicBoolean

object HdmiService : BaseService<IRkHdmiService>(
        AppContext.get(),
        "ashy.earl.player_normal.app.RkHdmiService",
        "hdmi") {
    private var audioRouted = false
    private val surfaceNameField = Surface::class.java.getDeclaredField("mName").apply {
        isAccessible = true
    }
    private val stopRequested = AtomicBoolean(false)
    private val surfaceEntries = HashMap<Surface, SurfaceEntry>()

    /**
     * Binds one surface to its size and listener. Its callback stub receives status from the
     * remote service on a binder thread and reposts it to the UI runner before the listener sees
     * it.
     */
    private class SurfaceEntry(
            val surfaceTexture: Surface,
            val width: Int,
            val height: Int,
            private val listener: PreviewStateListener) {
        val callback = object : IHdmiCallback.Stub() {
            override fun onHdmiStatus(status: Int) {
                AppContext.uiRunner().postTask(UnaryTask(this@SurfaceEntry::previewState, status))
            }
        }

        private fun previewState(state: Int) {
            listener.onPreviewState(state)
        }
    }

    /**
     * On every (re)connection, each surface registered so far is passed to the new proxy again.
     * Surfaces registered before the service connected are configured here.
     */
    override fun bindRemote(binder: IBinder?): IRkHdmiService {
        return IRkHdmiService.Stub.asInterface(binder).apply {
            this@HdmiService.surfaceEntries.values.forEach {
                configureSurface(it.surfaceTexture, it.width, it.height, it.callback)
            }
        }!!
    }

    override fun onLevel(level: Int) {
    }

    override fun onDisconnected() {
    }

    /**
     * Does nothing for a surface that is not registered. Routing is wanted only on the named model
     * or when the persist.sys.hdmi_audio property is true.
     */
    fun updateAudioRoute(surface: Surface) {
        if (!surfaceEntries.containsKey(surface)) {
            return
        }
        val shouldRoute = surfaceEntries.isNotEmpty() && (Build.MODEL == "st-tx3288-8.1-01" ||
                SystemProperties.getBoolean("persist.sys.hdmi_audio", false))
        // Only a change of shouldRoute acts: routing on starts a loop thread (stopRequested is
        // cleared first so it does not exit at once), routing off tells the loop to stop.
        if (audioRouted != shouldRoute) {
            audioRouted = shouldRoute
            stopRequested.set(!shouldRoute)
            if (shouldRoute) {
                Thread({ runHdmiAudioLoop(48_000, AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, stopRequested) }, "HDMI-audio").start()
            }
        }
    }

    /**
     * A surface that is already registered is ignored. For a new one, a null internal name is
     * filled in using this object's hash code. The surface is configured right away if a binder is
     * available, and connect is requested either way.
     */
    fun registerSurface(surface: Surface, width: Int, height: Int, listener: PreviewStateListener) {
        if (!surfaceEntries.containsKey(surface)) {
            if (surfaceNameField[surface] == null) {
                surfaceNameField[surface] = "SurfaceView-${hashCode()}"
            }
            val entry = SurfaceEntry(surface, width, height, listener)
            surfaceEntries[surface] = entry
            binder()?.configureSurface(entry.surfaceTexture, entry.width, entry.height, entry.callback)
            connect(AppContext.context())
        }
    }

    /**
     * The removed surface is passed to the remote setSurface. When the last surface goes, the
     * audio loop is told to stop and audioRouted is reset, so a later updateAudioRoute can start a
     * new loop.
     */
    fun unregisterSurface(surface: Surface) {
        val removed = surfaceEntries.remove(surface) ?: return
        val msg = "xxx~ surface:$surface, all:${surfaceEntries.keys}"
        if (Logger2.isLoggable("player", Log.ERROR)) {
            Logger2.error("player", null, msg)
        }
        binder()?.setSurface(removed.surfaceTexture)
        if (surfaceEntries.isEmpty()) {
            stopRequested.set(true)
            audioRouted = false
        }
    }

    /**
     * The input buffer is four times the recorder's minimum. For example, a minimum of 3840 bytes
     * gives 15360 bytes, which at 48 kHz stereo 16-bit (192000 bytes/s) holds 80 ms per full read.
     * A negative read result ends the loop.
     */
    private fun runHdmiAudioLoop(sampleRate: Int, channelConfig: Int, audioFormat: Int,
                                 stopSignal: AtomicBoolean) {
        val am = AppContext.context().getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val outBufLen = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        val inBufLen = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 4
        var audioTrack: AudioTrack? = null
        var audioRecord: AudioRecord? = null
        try {
            audioTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    outBufLen,
                    AudioTrack.MODE_STREAM)
            audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.CAMCORDER,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    inBufLen)
            val buffer = ByteArray(inBufLen)
            audioRecord.startRecording()
            audioTrack.play()
            am.setParameters("HDMIin_enable=true")
            val beginTs = SystemClock.uptimeMillis()
            while (!stopSignal.get()) {
                val readLen = audioRecord.read(buffer, 0, buffer.size)
                if (readLen < 0) {
                    break
                }
                // Skip the first half second of captured audio
                if (SystemClock.uptimeMillis() - beginTs > 500) {
                    audioTrack.write(buffer, 0, readLen)
                }
            }
            audioTrack.release()
            audioRecord.release()
        } catch (e: Throwable) {
            e.printStackTrace()
            audioTrack?.release()
            audioRecord?.release()
        }
        // These lines run whether the loop ended normally or threw, and they undo the
        // HDMIin_enable parameter set before the loop.
        am.setParameters("HDMIin_enable=false")
        SystemPropertiesService.getInstance().set("media.audio.device_policy", "")
        if (Logger2.isLoggable("RkHdmiIn", Log.DEBUG)) {
            Logger2.debug("RkHdmiIn", null, "End of hdmi-in audio route.")
        }
    }

    interface PreviewStateListener {
        fun onPreviewState(state: Int)
    }
}
