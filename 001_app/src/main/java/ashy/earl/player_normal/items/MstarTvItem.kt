/*
 * Shows a hardware input in a full-size TvView. The item reports prepared at construction, and
 * attachView adds the view, calls show(false) and sets TvCommonManager's input source to 23.
 */
package ashy.earl.player_normal.items

import android.view.Gravity
import android.widget.FrameLayout
import com.mstar.android.tv.TvCommonManager

class MstarTvItem(view: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener) : PlayerItem(
    view,
    attr,
    listener
) {

    private val tvView = TvView(view.context)

    override fun isHardwareSource(): Boolean {
        return true
    }

    /**
     * The stopped flag turns repeat calls into no-ops, so detach runs at most once.
     */
    override fun release() {
        if(stopped)
            return;
        stopped = true
        tvView.detach()
    }

    private var stopped = false;
    override fun attachView() {
        view.addView(tvView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        tvView.show(false)
        TvCommonManager.getInstance().setInputSource(23)
    }

    init {
        listener.onPrepared()
    }
}
