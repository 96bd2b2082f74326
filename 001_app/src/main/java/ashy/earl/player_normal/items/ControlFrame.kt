/*
 * Overlay of playback controls for one media player, driven by remote-control keys. Its key
 * listener goes first in the app-wide input dispatcher on construction and leaves it on detach;
 * the view's own key-down and key-up callbacks also end in handleKey. Left and right seek ten
 * seconds and show a progress bar and time label, which hide three seconds after the last seek.
 * Center or enter toggles paused and playing, showing a state icon over an overlay. The paused
 * flag is the only playback state kept here.
 */
package ashy.earl.player_normal.items

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import ashy.earl.player.widget.DorsazoMediaPlayer
import com.dorsazo.player.base.app.InputEventDispatcher
import java.util.Locale
import res.Drawables
import res.Ids
import res.Layouts

internal class ControlFrame(private val mItem: DorsazoMediaPlayer, context: Context): FrameLayout(context) {
    private val progressBar: ProgressBar
    private val timeText: TextView
    private val overlayView: View
    private val controlsView: View
    private val stateIcon: ImageView
    private val statusText: TextView
    /**
     * Flipped only by center or enter key downs; while true, left and right keys are swallowed
     * without seeking.
     */
    private var paused = false

    /**
     * Added with addListenerFirst so it sees key events before other dispatcher listeners; motion
     * events return false and pass on.
     */
    private val keyListener = object : InputEventDispatcher.InputListener {
        override fun onKeyEvent(e: KeyEvent): Boolean {
            return handleKey(e)
        }

        override fun onMotionEvent(e: MotionEvent?): Boolean {
            return false
        }
    }

    init {
        LayoutInflater.from(context).inflate(Layouts.controlFrame, this)

        progressBar = findViewById<ProgressBar>(Ids.progressBar)!!
        timeText = findViewById<TextView>(Ids.timeText)!!

        controlsView = findViewById<View>(Ids.controls)!!

        overlayView = findViewById<View>(Ids.overlay)!!
        stateIcon = findViewById<ImageView>(Ids.stateIcon)!!
        statusText = findViewById<TextView>(Ids.statusText)!!

        InputEventDispatcher.getInstance().addListenerFirst(keyListener)
    }

    /**
     * Returns true for every left, right, center and enter event, down or up, so these keys never
     * reach other handlers. Only ACTION_DOWN acts, so one press is not handled twice when both its
     * down and up events arrive. Other keys go to the base dispatchKeyEvent.
     */
    private fun handleKey(e: KeyEvent): Boolean {
        when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (e.action == KeyEvent.ACTION_DOWN) {
                    if (!paused) {
                        seekBack()
                    }
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (e.action == KeyEvent.ACTION_DOWN) {
                    if (!paused) {
                        seekForward()
                    }
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (e.action == KeyEvent.ACTION_DOWN) {
                    if (paused) {
                        showPlayingState()
                    } else {
                        showPausedState()
                    }
                    paused = !paused
                }
                return true
            }
            else -> return super.dispatchKeyEvent(e)
        }
    }

    private fun seekBack() {
        // Clamped at zero: with playPos at 4000 ms, 4000 - 10000 gives -6000, so the seek goes to
        // 0.
        val pos = Math.max(0L, mItem.playPos - 10 * 1000).toInt()
        seekAndShowProgress(pos)
    }

    private fun seekForward() {
        // Clamped at the duration: with playPos 55000 and duration 60000, 65000 becomes 60000.
        val pos = Math.min(mItem.duration, mItem.playPos + 10 * 1000).toInt()
        seekAndShowProgress(pos)
    }

    /**
     * Posted on controlsView after each seek and removed on pause, play and hide, so only the
     * latest seek's three-second timer runs.
     */
    private val hideTask: Runnable = Runnable { hideControls() }

    private fun hideControls() {
        if (controlsView.visibility != View.VISIBLE) return
        controlsView.removeCallbacks(hideTask)
        controlsView.alpha = 1f
        // The 300 ms fade only changes alpha; hideViews then makes the progress bar, time text and
        // controls invisible once it ends.
        controlsView.animate().setStartDelay(0).alpha(0f)
            .setDuration(300)
            .withEndAction { hideViews() }.start()
    }

    private fun hideViews() {
        progressBar.visibility = View.INVISIBLE
        timeText.visibility = View.INVISIBLE
        controlsView.visibility = View.INVISIBLE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        InputEventDispatcher.getInstance().removeListener(keyListener)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return handleKey(event!!)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return handleKey(event!!)
    }

    private fun showPausedState() {
        mItem.pause()
        controlsView.removeCallbacks(hideTask)
        overlayView.animate().cancel()
        if (overlayView.visibility != View.VISIBLE) {
            overlayView.visibility = View.VISIBLE
            overlayView.alpha = 0f
            overlayView.animate().setStartDelay(0).alpha(1F).setDuration(300).start()
        }
        statusText.visibility = View.VISIBLE
        stateIcon.setImageResource(Drawables.pauseIcon)
        stateIcon.visibility = View.VISIBLE
        controlsView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        // Progress is in whole seconds: 95500 ms of 180000 gives 95 of 180.
        progressBar.max = (mItem.duration / 1000).toInt()
        progressBar.progress = (mItem.playPos / 1000).toInt()
        timeText.visibility = View.INVISIBLE
    }

    private fun showPlayingState() {
        mItem.start()

        controlsView.removeCallbacks(hideTask)
        if (overlayView.visibility == View.VISIBLE) {
            overlayView.alpha = 1f
            // Waits 500 ms so the play icon is seen, then fades over 300 ms and hides the overlay,
            // progress bar, status text and icon in hideOverlayViews.
            overlayView.animate().alpha(0f)
                .setStartDelay(500)
                .setDuration(300)
                .withEndAction { hideOverlayViews() }.start()
        }
        statusText.visibility = View.VISIBLE
        stateIcon.setImageResource(Drawables.playIcon)
        stateIcon.visibility = View.VISIBLE
        controlsView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        progressBar.max = (mItem.duration / 1000).toInt()
        progressBar.progress = (mItem.playPos / 1000).toInt()
        timeText.visibility = View.INVISIBLE
    }

    private fun hideOverlayViews() {
        overlayView.visibility = View.INVISIBLE
        progressBar.visibility = View.INVISIBLE
        statusText.visibility = View.INVISIBLE
        stateIcon.visibility = View.INVISIBLE
    }

    private fun seekAndShowProgress(pos: Int) {
        mItem.seekTo(pos)
        // Fades the controls in only when hidden; while they are visible, repeated seeks just
        // update progress and restart the timer.
        if (controlsView.visibility != View.VISIBLE) {
            controlsView.visibility = View.VISIBLE
            controlsView.alpha = 0f
            controlsView.animate().alpha(1F).setStartDelay(0).setDuration(300).start()
        }
        val max = (mItem.duration / 1000).toInt()
        val progress = (mItem.playPos / 1000).toInt()
        progressBar.visibility = View.VISIBLE
        progressBar.max = max
        progressBar.progress = progress
        timeText.visibility = View.VISIBLE
        // Whole seconds are split into minutes and seconds: progress 125 and max 3600 give
        // 02:05/60:00, and minutes past 99 widen the field.
        timeText.text = String.format(Locale.CHINA, "%02d:%02d/%02d:%02d",
            progress / 60,
            progress % 60,
            max / 60,
            max % 60)

        // Removing before posting restarts the three-second countdown, so the controls stay up
        // while seeks keep coming.
        controlsView.removeCallbacks(hideTask)
        controlsView.postDelayed(hideTask, 3000)
    }
}
