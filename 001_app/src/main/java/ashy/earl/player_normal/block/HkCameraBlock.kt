/*
 * Shows a live camera preview inside a display block. onAttach checks the video-info attribute and
 * adds an HkPreview view; the stream is then configured either at once or in onStart, depending on
 * the prepare-after-start attribute. startStream splits the stream host into address, port and pc
 * port, configures the preview with previewListener, and arms a 20 second prepare timeout in
 * pendingTask. When stage got-preview arrives, the listener cancels that timeout and reports
 * success to HkCameraSession. Prepare errors and timeouts go through showError, which puts an
 * error text in the layout, reports to the session and arms timeoutTask to raise a block error
 * later.
 */
package ashy.earl.player_normal.block

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player_normal.util.RotationLayout
import ashy.earl.player_normal.util.RotationLayout.RotationParams
import ashy.earl.unstable_module.client.HkCameraClient.HkPreview
import app.video.HkCameraSession
import app.core.Logger2
import app.cover2.Section.VideoInfo
import texts.BlockTexts

class HkCameraBlock : DisplayBlock("hk-camera") {

    companion object {
        /**
         * Returns 0 for null or non-numeric text, including an empty string, so a port segment
         * such as "80a" becomes 0 instead of throwing.
         */
        private fun parseIntOrZero(s: String?): Int {
            if (s == null) return 0
            return try {
                s.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }
    }

    /**
     * Error payload passed to notifyError; equality and hash cover type, code and msg together, so
     * two reports with the same three fields compare equal.
     */
    class HkCameraInfo(val type: String, private val code: Int, private val msg: String?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is HkCameraInfo) return false

            if (type != other.type) return false
            if (code != other.code) return false
            if (msg != other.msg) return false

            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + code.hashCode()
            result = 31 * result + (msg?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "HKCameraInfo(type=$type, code=$code, msg=$msg)"
        }

        companion object {
            private val TYPE_TIMEOUT = "hk-timeout"
            private val TYPE_PLAYER_ERROR = "hk-player-error"
            private val TYPE_PARAMS_ERROR = "hk-params-error"

            fun getTimeoutType(): String {
                return TYPE_TIMEOUT
            }

            fun getPlayerErrorType(): String {
                return TYPE_PLAYER_ERROR
            }

            fun getParamsErrorType(): String {
                return TYPE_PARAMS_ERROR
            }
        }
    }

    private var placeholderView: TextView? = null
    private var preview: HkPreview? = null
    lateinit private var mVideoInfo: VideoInfo
    /**
     * Set from section-duration in onAttach, where it defaults to 1; showError multiplies it by
     * 1000 to get the delay before the block error.
     */
    private var sectionDuration = 5f
    /**
     * When true, onAttach only calls schedulePrepare and onStart configures the stream; when
     * false, onAttach configures the stream and onStart just starts the preview.
     */
    private var prepareAfterStart = false
    /**
     * Holds the 20 second prepare timeout from startStream; got-preview, showError and onRelease
     * cancel it.
     */
    private var pendingTask: Task? = null
    /**
     * Set only while null and cleared only in onRelease, so showError posts at most one
     * notifyCameraError per attach.
     */
    private var timeoutTask: Task? = null
    /**
     * Stays -1, with an empty message, until onPrepareError stores the last code and message;
     * timeouts and the monitor error text reuse both.
     */
    private var errorCode = -1
    private var errorMessage = ""

    private val previewListener = object : HkPreview.PreviewListener {
        // Any stage other than got-preview just calls schedulePrepare; got-preview first cancels
        // the prepare timeout and reports codes 1810 and 1811 as successful.
        override fun onStageChanged(preview: HkPreview, stage: String) {
            if ("got-preview" == stage) {
                if (pendingTask != null) {
                    pendingTask?.cancel()
                }
                pendingTask = null
                val manager = HkCameraSession.get()
                manager.notifySuccess(1810, "hk-camera应用已安装并启动")
                manager.notifySuccess(1811, "获取监控内容成功")
                // In this mode onStart has already run startStream, so the preview can start as
                // soon as content arrives.
                if (prepareAfterStart) {
                    this@HkCameraBlock.preview?.start()
                } else {
                    schedulePrepare()
                }
            } else {
                schedulePrepare()
            }
        }

        override fun onStatusChanged(status: Int) {
            // Only status 3 counts as success for code 1810; every other status reports an error
            // for it.
            if (3 == status) {
                HkCameraSession.get().notifySuccess(1810, "hk-camera应用已安装并启动")
            } else {
                HkCameraSession.get().notifyError(1810, "hk-camera应用未安装或者未启动，请检查hk-camera应用或重启设备")
            }
        }

        // Stores code and message for later reports, using "prepare time out" when msg is null or
        // empty, while the HkCameraInfo built here keeps the raw msg.
        override fun onPrepareError(preview: HkPreview, stage: String, code: Int, msg: String?) {
            errorCode = code
            val errorMsg = if (msg.isNullOrEmpty()) "prepare time out" else msg
            errorMessage = errorMsg
            val log = "mHkListener ~ onError code=$code,msg=$msg"
            if (Logger2.isLoggable("HkCameraBlock", Log.ERROR)) {
                Logger2.errorThrowable("HkCameraBlock", null, log)
            }
            showError("camera-code-err", HkCameraInfo(HkCameraInfo.getPlayerErrorType(), code, msg))
        }
    }

    /**
     * Runs 20000 ms after startStream unless cancelled; returns early if onRelease has already
     * cleared preview.
     */
    private fun didPrepareTimeout() {
        if (preview == null) {
            return
        }
        showError("camera-code-err", HkCameraInfo(HkCameraInfo.getTimeoutType(), errorCode, errorMessage))
    }

    /**
     * Builds the placeholder only on the first error; if the block has no layout then, it returns
     * before arming the timer or reporting, yet placeholderView stays set, so later calls skip the
     * view setup.
     */
    private fun showError(scene: String, msg: HkCameraInfo) {
        pendingTask?.cancel()
        pendingTask = null
        if (placeholderView == null) {
            val textView = TextView(AppContext.context())
            textView.textSize = 30f
            textView.setTextColor(Color.rgb(222, 152, 22))
            textView.gravity = Gravity.CENTER
            textView.setText(BlockTexts.cameraError)
            textView.visibility = View.VISIBLE
            placeholderView = textView
            val layout = layout ?: return
            // Drops the preview and any other child so only the error text remains, rotated like
            // the content.
            layout.removeAllViews()
            layout.setBackgroundColor(Color.TRANSPARENT)
            val rotation = attrInt("content-rotation", 0)
            val params = RotationParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, rotation)
            layout.addView(textView, params)
            placeholderView?.bringToFront()
            layout.invalidate()
        }
        if (timeoutTask == null) {
            // The delay is in milliseconds: sectionDuration times 1000 while sectionDuration is
            // below 20000, otherwise 18000; a section-duration of 5 gives 5000 ms.
            var delay = if (sectionDuration < 20 * 1000f) (sectionDuration * 1000).toLong() else 18 * 1000L
            timeoutTask = AppContext.runner().postTaskDelayed(SupplierTask {
                notifyCameraError()
            }, delay)
        }
        // Each call reports code 1811 with the stored code and message, then calls
        // schedulePrepare.
        notifyMonitorError()
        schedulePrepare()
    }

    /**
     * Reports an error and adds no preview if video-info is missing or if host, user or password
     * is null or empty; a host with no colon also fails, because port is then -1.
     */
    override fun onAttach(container: RotationLayout) {
        prepareAfterStart = attrBool("prepare-after-start", false)
        val rotation = attrInt("content-rotation", 0)
        sectionDuration = attrFloat("section-duration", 1f)
        val info = getAttr("video-info") as? VideoInfo
        if (info == null) {
            notifyError("attr", "video-info is required")
            return
        }
        val host = info.streamHost
        val authUser = info.streamUser
        val authPass = info.streamPass
        val port = host?.indexOf(':')
        if (host.isNullOrEmpty() || authUser.isNullOrEmpty() || authPass.isNullOrEmpty() || port == -1) {
            val msg = HkCameraInfo(HkCameraInfo.getParamsErrorType(), -1, "hk-params-error")
            notifyError("attr", msg)
            return
        }
        this.mVideoInfo = info
        val preview = HkPreview(container.context)
        this.preview = preview
        preview.alpha = 0.99f
        container.addView(preview, RotationParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER, rotation))
        if (prepareAfterStart) {
            schedulePrepare()
        } else {
            startStream()
        }
    }

    override fun onStart() {
        if (prepareAfterStart) {
            startStream()
        } else {
            preview?.start()
        }
    }

    /**
     * Run by timeoutTask; raises the stored code and message as a player-error HkCameraInfo.
     */
    private fun notifyCameraError() {
        val info = HkCameraInfo(HkCameraInfo.getPlayerErrorType(), errorCode, errorMessage)
        notifyError("camera-code-err", info)
    }

    private fun notifyMonitorError() {
        val msg = "监控播放错误,错误码:$errorCode" +
                "错误信息:$errorMessage" +
                "请根据错误码和错误信息解决对应问题，如果不是常见错误码可参考链接：https://open.hikvision.com/hardware/definitions/NET_DVR_GetLastError.html"
        val manager = HkCameraSession.get()
        manager.notifyError(1811, msg)
    }

    private fun startStream() {
        val info = mVideoInfo
        val host = info.streamHost
        val authUser = info.streamUser
        val authPass = info.streamPass
        // streamHost is "addr:port/pcPort"; without a colon the port falls back to 8000
        val port1 = host.indexOf(':')
        var port2 = host.lastIndexOf('/')
        val addr: String
        val port: Int
        val pcPort: Int
        // onAttach rejects hosts with no colon, so the else branch is reached only when the colon
        // is the first character.
        if (port1 > 0) {
            addr = host.substring(0, port1)
            if (port2 > 0) {
                port = parseIntOrZero(host.substring(port1 + 1, port2))
                pcPort = parseIntOrZero(host.substring(port2 + 1))
            } else {
                port = parseIntOrZero(host.substring(port1 + 1))
                pcPort = 0
            }
        } else {
            addr = host
            port = 8000
            pcPort = 0
        }
        preview?.configure(addr, port, pcPort, authUser, authPass, previewListener)
        // Armed on every call; unless got-preview, showError or onRelease cancels it,
        // didPrepareTimeout runs after 20000 ms.
        pendingTask = AppContext.runner().postTaskDelayed(SupplierTask {
            didPrepareTimeout()
        }, 20 * 1000L)
    }

    /**
     * Cancels both pending tasks and stops the preview; clearing preview also makes
     * didPrepareTimeout return early if it still runs.
     */
    override fun onRelease() {
        pendingTask?.cancel()
        pendingTask = null
        preview?.stop()
        preview = null
        timeoutTask?.cancel()
        timeoutTask = null
    }
}
