/*
 * Shows a hardware TV source behind a transparent SurfaceView by selecting it through
 * TvSourceManager. attachView adds the view, then scans the available source list and calls
 * selectSource for each entry equal to 9, 10, 11 or 12. selectSource switches to that source and
 * sizes its window to the view's visible screen area. Prepared is reported at construction, and
 * release only sets a flag.
 */
package ashy.earl.player_normal.items

import android.graphics.PixelFormat
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import com.hisilicon.android.tv.TvSourceManager
import app.core.Logger2

class SurfaceViewItem(view: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener) : PlayerItem(
    view, attr, listener
) {

    private val iTV_SOURCE10 = 10
    private val iTV_SOURCE9 = 9
    private val iTV_SOURCE11 = 11
    private val iTV_SOURCE12 = 12

    private val surfaceView = SurfaceView(view.context)

    init {
        listener.onPrepared()
    }

    override fun isHardwareSource(): Boolean {
        return true
    }

    override fun release() {
        if(stopped)
            return;
        stopped = true
    }

    private var stopped = false;
    override fun attachView() {
        surfaceView.holder.setFormat(PixelFormat.TRANSPARENT)
        view.addView(surfaceView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        //获取全部信号状态
        val tvSourceManager = TvSourceManager.getInstance()
        val sourceList = tvSourceManager.availSourceList
        if (sourceList != null) {
            if (Logger2.isLoggable("SDX", Log.ERROR)) {
                Logger2.error("SDX", null, "SourceList size:" + sourceList.size)
            }
            // Matches are handled in list order, so with a list of [12, 9] source 12 is selected
            // first and then 9, which leaves 9 as the last selection made.
            for (i in sourceList.indices) {
                if (Logger2.isLoggable("SDX", Log.ERROR)) {
                    Logger2.error("SDX", null, "SourceList :" + sourceList[i])
                }
                val thisSourceId: Int = sourceList[i]
                if (iTV_SOURCE10 == thisSourceId) {
                    selectSource(thisSourceId)
                }
                if (iTV_SOURCE11 == thisSourceId) {
                    selectSource(thisSourceId)
                }
                if (iTV_SOURCE12 == thisSourceId) {
                    selectSource(thisSourceId)
                }
                if (iTV_SOURCE9 == thisSourceId) {
                    selectSource(thisSourceId)
                }
            }
        }
    }

    /**
     * Selects the source with a second argument of 0, then reads the container's global visible
     * rect. When that rect is empty, for example before layout or while the view is off screen, no
     * window rect is set. A rect of (100,50)-(740,410) gives setWindowRect(100, 50, 640, 360, 0,
     * false).
     */
    fun selectSource(sourceId: Int) {
        val tvSourceManager = TvSourceManager.getInstance()
        tvSourceManager.selectSource(sourceId, 0)
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        if (!rect.isEmpty) {
            if (Logger2.isLoggable("SDX", Log.ERROR)) {
                Logger2.error("SDX", null, "=====selectSource=======$sourceId")
            }
            TvSourceManager.getInstance()
                .setWindowRect(rect.left, rect.top, rect.width(), rect.height(), 0, false)
        }
    }


}
