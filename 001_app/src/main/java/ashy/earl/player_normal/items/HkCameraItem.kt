/*
 * Shows a live camera preview inside a player container and reports its progress to the item
 * listener. The constructor parses the host, port and channel from the video info, then configures
 * the preview. It wraps the preview in a RotateLayout that may be forced to a fixed angle, and
 * schedules a 20-second timeout. A "got-preview" stage cancels that timeout and reports the item
 * as prepared. A preview error or the timeout instead swaps the preview for an error text and
 * reports an error, while attachView starts the preview and release stops it once.
 */
package ashy.earl.player_normal.items

import com.dorsazo.player.base.app.AppContext
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import app.host.ModuleProxy
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player.PlayError
import ashy.earl.player_normal.util.RotateLayout
import ashy.earl.unstable_module.client.HkCameraClient.HkPreview
import com.dorsazo.player.base.app.ScreenManager
import res.ErrorTexts

class HkCameraItem(container: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener) : PlayerItem( container, attr, listener ) {

    private val preview = HkPreview( container.context )
    /**
     * Set to the parsed ip part of streamHost; stays empty when the parameters are rejected.
     */
    private var host = ""
    private var statusView: TextView? = null
    /**
     * Pending prepare-timeout task; every path that ends the wait (prepared, error, release)
     * cancels it and sets it back to null.
     */
    private var prepareTimer: Task? = null

    private val previewListener = object : HkPreview.PreviewListener {

        override fun onError(preview: HkPreview, stage: String, i: Int, s: String?) {
            showErrorView( preview, stage, i, s )
        }

        override fun onState(state: Int) {
        }

        override fun onStage(preview: HkPreview, stage: String) {
            // Only this stage counts as prepared; every other stage is ignored here.
            if ( "got-preview" == stage ) {
                prepareTimer?.let {
                    it.cancel()
                    prepareTimer = null
                }
                this@HkCameraItem.listener.onPrepared()
            }
        }
    }

    private var rotateLayout: RotateLayout? = null
    init {
        attr.videoInfo.run {
            // All three credentials must be non-empty and the host must contain a colon; otherwise
            // the error is reported and nothing is configured, added to the container or
            // scheduled.
            if ( streamHost.isNullOrEmpty() || streamUser.isNullOrEmpty() || streamPass.isNullOrEmpty() || streamHost.indexOf( ':' ) == -1 ) {
                listener.onError( PlayError.withMessage( "hk-camera param error" ).withExtra( this ).build() )
                return@run
            }
            preview.alpha = 0.99f

            // streamHost: ip[:port[/channel]]
            var ip = streamHost
            var port = 8000
            var chn  = 0
            // Example: "cam:9000/3" gives ip "cam", port 9000, channel 3; "cam:abc" keeps the
            // default port 8000 and channel 0. A colon at index 0 leaves ip as the whole string.
            streamHost.indexOf( ':' ).also { colon ->
                if ( colon > 0 ) {
                    ip = streamHost.substring( 0, colon )
                    streamHost.lastIndexOf( '/' ).also { slash ->
                        if ( slash > 0 ) {
                            port = streamHost.substring( colon + 1, slash ).toIntOrNull() ?: port
                            // parseInt turns a non-numeric channel into 0 instead of throwing.
                            chn  = parseInt( streamHost.substring( slash + 1 ) )
                        } else {
                            port = streamHost.substring( colon + 1 ).toIntOrNull() ?: port
                        }
                    }
                }
            }
            host = ip
            preview.configure( ip, port, chn, streamUser, streamPass, previewListener )

            val rotateLayout = RotateLayout( container.context )
            container.addView( rotateLayout )
            this@HkCameraItem.rotateLayout = rotateLayout

            //此处强制旋转显示
            if ( ScreenManager.getInstance().screenInfo.serverInfo.supportRotate.not() ) {
                // Applied only when the server does not support rotation: orientation codes 2 and
                // 4 turn the view by 270 degrees, all other codes leave it at 0.
                rotateLayout.setRotate(
                        when( ScreenManager.getInstance().screenInfo.serverInfo.orientation ) {
                            1 -> 0
                            2 -> 270
                            3 -> 0
                            4 -> 270
                            else -> 0
                        }
                )
            }
            rotateLayout.addView( preview, FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) )

            // The preview must reach "got-preview" within 20 000 ms of construction, or
            // didPrepareTimeout reports an error.
            prepareTimer = SupplierTask( ::didPrepareTimeout )
            AppContext.taskExecutor.schedule( prepareTimer!!, 20 * 1000L )
        }
    }

    private fun didPrepareTimeout() {
        showErrorView( preview, ModuleProxy.stateToString( 2 ), 0, "prepare time out" )
    }

    private fun showErrorView(preview: HkPreview?, stage: String?, i: Int, s: String?) {
        prepareTimer?.let {
            it.cancel()
            prepareTimer = null
        }
        // The status view is built and swapped in only once; later errors reuse it and just report
        // again.
        if ( statusView == null ) {
            statusView = TextView( AppContext.context ).also {
                it.textSize = 30f
                it.setTextColor( 0xffef6c00.toInt() )
                it.gravity = Gravity.CENTER
                it.setText( ErrorTexts.previewError )
            }
            // If rotateLayout was never created the method returns here without reporting;
            // statusView is already set, so a later call skips this block and reports.
            rotateLayout?.run {
                removeAllViews()
                setBackgroundColor( 0 )
                addView( statusView, FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) )
            } ?: return
        }
        // Reached on each call that gets past the block above, so each error, the timeout
        // included, is reported to the listener.
        listener.onError( PlayError( 20, s ?: "", null, 0 ) )
    }

    companion object {
        /**
         * Returns 0 for null or for any string that toInt rejects.
         */
        private fun parseInt( numStr: String? ): Int {
            return try {
                if ( numStr == null ) 0 else numStr.toInt()
            } catch ( e: NumberFormatException ) {
                0
            }
        }
    }

    /**
     * Always true; the prepared signal is sent separately through listener.onPrepared.
     */
    override fun isReady(): Boolean {
        return true
    }

    private var released = false
    override fun release() {
        prepareTimer?.let {
            it.cancel()
            prepareTimer = null
        }
        // The timer is cancelled on every call, but this flag lets preview.stop run only on the
        // first call.
        if ( released ) return
        released = true
        preview.stop()
    }

    override fun attachView() {
        // Starts the preview that init configured; the prepare timer is already running by then.
        preview.start()
    }
}
