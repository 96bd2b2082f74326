/*
 * Tunes an android.media.tv TvView to an HDMI passthrough input picked by hdmiPort. The
 * constructor adds the view full size at index 0, beneath the container's other children, and
 * reports prepared; attachView then looks up the inputs and tunes.
 */
package ashy.earl.player_normal.items

import android.content.Context
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.media.tv.TvView
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.dorsazo.player.base.app.AppContext

class TvViewItem(view: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener, private val hdmiPort: Int) :
    PlayerItem(view, attr, listener) {
    private val tvView = TvView(view.context)
    override fun release() {

    }

    override fun attachView() {
        tuneToHdmiInput()
    }

    /**
     * Walks the TV input list, skips non-HDMI entries and keeps the first HDMI id as the fallback.
     * It picks the id whose prefix fits the port: Hdmi1 for any hdmiPort up to 1, Hdmi2 for 2 and
     * Hdmi3 for 3, with later matches overwriting earlier ones. With inputs Hdmi1… and Hdmi2… and
     * hdmiPort 5, nothing matches and Hdmi1… is tuned.
     */
    private fun tuneToHdmiInput() {
        var selectedInputId: String
        var defaultInputId = ""
        val inputManager = AppContext.context().getSystemService(Context.TV_INPUT_SERVICE) as TvInputManager
        val inputs = inputManager.tvInputList
        selectedInputId = ""

        for (i in 0 until inputs.size) {
            val input = inputs[i]
            if (input.type != TvInputInfo.TYPE_HDMI) continue
            if (defaultInputId.isEmpty()) {
                defaultInputId = input.id
            }
            if (input.id.startsWith("Hdmi1") && hdmiPort <= 1) {
                selectedInputId = input.id
            } else if (input.id.startsWith("Hdmi2") && hdmiPort == 2) {
                selectedInputId = input.id
            } else if (input.id.startsWith("Hdmi3") && hdmiPort == 3) {
                selectedInputId = input.id
            }
            Log.e("SDX", "======tuneTvView==========   " + inputs[i] + "     Type: " + inputs[i].type)
        }
        // With no HDMI input at all, both ids are empty and nothing is tuned.
        if (selectedInputId.isEmpty()) {
            selectedInputId = defaultInputId
        }
        if (selectedInputId.isEmpty()) return
        // tune takes the input id together with its passthrough channel URI, so no channel lookup
        // is needed.
        tvView.tune(selectedInputId, TvContract.buildChannelUriForPassthroughInput(selectedInputId))
    }

    init {
        tvView.setCallback(object : TvView.TvInputCallback() {
            override fun onVideoAvailable(inputId: String?) {
            }
        })
        tvView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {

            }

            override fun onViewDetachedFromWindow(v: View) {

            }
        })
        view.addView(tvView, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        listener.onPrepared()
    }
}
