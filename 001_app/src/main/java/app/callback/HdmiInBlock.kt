/*
 * Shows a TV input picture as a display block: attaching sets an attribute and schedules
 * preparation, starting adds a TvView to the block's layout and switches the input source, and
 * releasing detaches that view.
 */
package app.callback

import ashy.earl.player_normal.block.DisplayBlock
import ashy.earl.player_normal.items.TvView
import ashy.earl.player_normal.util.RotationLayout

import com.mstar.android.tv.TvCommonManager

/**
 * <pre>
 *     desc   : TV展示区块
 * </pre>
 */
class HdmiInBlock : DisplayBlock("hdmi-in-mstar") {

    private var mTvView: TvView? = null

    override fun onAttach(container: RotationLayout) {
        putAttr("show-in-bottom", true)
        schedulePrepare()
    }

    override fun onRelease() {
        if (mTvView != null) mTvView!!.detach()
        mTvView = null
    }

    override fun onStart() {
        val layout: RotationLayout? = this.layout
        // Without a layout, start adds nothing and keeps no view, so a later release has nothing
        // to detach.
        if (layout == null) {
            return
        }
        val tvView = TvView(layout.context)
        layout.addView(tvView)

        tvView.show(false)
        // HDMI input
        TvCommonManager.getInstance().setInputSource(23)
        mTvView = tvView
    }
}
