package ashy.earl.scale_call

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.ntp.SyncClock
import app.rensavel.ChannelManager

/**
 * A layout that moves between states, each a child view (kept GONE) whose layout width is the
 * width of the "p6_slots" child in that state. setTransition picks the start and end states;
 * transitionToEnd animates the width over the transition duration from the channel's server time
 * startAt (0: now), so that the linked screens move in step, and then calls onEnd.
 */
open class SyncedMotionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var startState = View.NO_ID
    private var endState = View.NO_ID
    private var durationMs = 300L
    private var animator: ValueAnimator? = null

    /** The state the layout is in or moving to. */
    var currentState: Int = View.NO_ID
        private set

    fun setTransition(startId: Int, endId: Int) {
        startState = startId
        endState = endId
    }

    fun setTransitionDuration(ms: Int) {
        durationMs = ms.toLong()
    }

    fun transitionToEnd(startAt: Long, onEnd: (() -> Unit)?) {
        animator?.cancel()
        val slots = findViewById<View>(com.dorsazo.player.R.id.p6_slots)
        val from = stateWidth(startState)
        val to = stateWidth(endState)
        currentState = endState
        if (slots == null || from == null || to == null) {
            onEnd?.invoke()
            return
        }
        val anim = ValueAnimator.ofInt(from, to).setDuration(durationMs)
        anim.addUpdateListener {
            val params = slots.layoutParams
            params.width = it.animatedValue as Int
            slots.layoutParams = params
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (animator === animation) animator = null
                onEnd?.invoke()
            }
        })
        animator = anim
        anim.start()
        if (startAt > 0) {
            val clock = ChannelManager.getInstance().syncStats
            val elapsed = SyncClock.elapsedRealtime() - clock.toLocalTime(startAt)
            anim.currentPlayTime = elapsed.coerceIn(0L, durationMs)
        }
    }

    private fun stateWidth(stateId: Int): Int? {
        if (stateId == View.NO_ID) return null
        return findViewById<View>(stateId)?.layoutParams?.width
    }
}
