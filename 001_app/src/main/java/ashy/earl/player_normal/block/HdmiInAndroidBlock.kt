/*
 * Shows an HDMI source through Android's TV input framework. onAttach puts a TvView beneath the
 * container's other children and prepares at once. onStart picks an HDMI input from the system
 * input list and tunes the view to its passthrough channel URI. Video availability callbacks from
 * the view are forwarded to the listener as events.
 */
package ashy.earl.player_normal.block

import android.content.Context
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.player_normal.util.RotationLayout
import app.core.Logger2

class HdmiInAndroidBlock : DisplayBlock("hdmi-in-android") {
    private var tvView: TvView? = null

    override fun onAttach(container: RotationLayout) {
        val tv = TvView(container.context)
        tv.setCallback(tvCallback)

        // Index 0 puts the TvView below any views already in the container.
        container.addView(tv, 0)

        tvView = tv

        schedulePrepare()
    }

    override fun onRelease() {
        tvView?.reset()
    }

    override fun onStart() {
        tuneToHdmi()
    }

    private fun tuneToHdmi() {
        val tv = tvView ?: return

        val sManager = AppContext.context().getSystemService(Context.TV_INPUT_SERVICE) as TvInputManager
        val inputList = sManager.tvInputList

        val hdmiPort = attrInt("hdmi-port", 0)

        // Pick the HDMI input matching the configured port, falling back to the first HDMI input
        val inputID = inputList.fold("" to "") { (got, fallback), input ->
            if (input.type != TvInputInfo.TYPE_HDMI) return@fold got to fallback
            // The fallback records only the first HDMI input seen, whatever its port.
            val cache = if (fallback.isEmpty()) input.id else fallback
            val new = when {
                // A port of 1 or less selects the Hdmi1 input. With port 4, or port 3 and no id
                // containing Hdmi3, the first value stays empty and the first HDMI input is tuned.
                input.id.contains("Hdmi1") && hdmiPort.let { it <= 1 } -> input.id
                input.id.contains("Hdmi2") && hdmiPort.let { it == 2 } -> input.id
                input.id.contains("Hdmi3") && hdmiPort.let { it == 3 } -> input.id
                else -> got
            }
            new to cache
        }.let { it.first.ifEmpty { it.second } }
        val message = "tune: input: $inputID, inputList: $inputList"
        if (Logger2.isLoggable("dd", Log.ERROR)) Logger2.error("dd", null, message)
        val inputUri = TvContract.buildChannelUriForPassthroughInput(inputID)
        // The view is reset before tuning, so a repeated start retunes cleanly.
        tv.reset()
        tv.tune(inputID, inputUri)
    }

    private val tvCallback = object : TvView.TvInputCallback() {
        override fun onVideoAvailable(inputId: String) {
            notifyEvent("video-available", inputId)
        }

        override fun onVideoUnavailable(inputId: String?, reason: Int) {
            // Loss of video reuses the same event name with a null payload, so listeners tell the
            // two apart by the argument.
            notifyEvent("video-available", null)
        }
    }

    companion object
}
