/*
 * Shows HDMI input on a HiSilicon TV source manager. Preparation happens immediately on attach.
 * onStart adds a transparent SurfaceView, selects a source and sizes the video window to the
 * layout's on-screen rectangle.
 */
package ashy.earl.player_normal.block

import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.SurfaceView
import ashy.earl.player_normal.util.RotationLayout
import com.hisilicon.android.tv.TvSourceManager

class HdmiInHisiBlock : DisplayBlock("hdmi-in-351") {
    override fun onAttach(container: RotationLayout) {
        putAttr("show-in-bottom", true)
        schedulePrepare()
    }

    override fun onRelease() { }

    override fun onStart() {
        val layout = layout_ ?: return

        val sv = SurfaceView(layout.context)
        sv.holder.setFormat(PixelFormat.TRANSPARENT)
        layout.addView(sv)

        val sources = TvSourceManager.getInstance().availSourceList ?: return
        val source = sources.find {
            // The first available source among 9 to 12 is used, otherwise source 0.
            it in availableSources
        } ?: 0
        TvSourceManager.getInstance().selectSource(source, 0)

        val rc = Rect()
        layout.getGlobalVisibleRect(rc)
        // The window rect is only set when the layout has a visible, non-empty area.
        if (!rc.isEmpty)
            TvSourceManager.getInstance().setWindowRect(
                rc.left, rc.top, rc.width(), rc.height(), 0, false
            )
    }

    companion object {
        private val availableSources = arrayOf(9, 10, 11, 12)
    }
}
