package app.core

import ashy.earl.common.task.Task
import com.dorsazo.player.base.app.AppContext

/**
 * Retry pacing: after each failure of a Fill its doRetry() is posted again after a delay that
 * doubles from minDelayMs up to maxDelayMs; a success cancels the pending retry and starts the
 * delays over. Runs on AppContext.taskRunner().
 */
open class AnimationFrame(private val minDelayMs: Long = 1000L, private val maxDelayMs: Long = 120_000L) {
    private val pending = HashMap<Fill, Task>()
    private val failures = HashMap<Fill, Int>()

    fun onSuccess(retry: Fill) {
        synchronized(this) {
            failures.remove(retry)
            pending.remove(retry)
        }?.cancel()
    }

    fun onFailure(retry: Fill, cause: Throwable?) {
        val delay: Long
        val task = RetryTask(retry)
        synchronized(this) {
            val count = (failures[retry] ?: 0) + 1
            failures[retry] = count
            delay = nextDelay(count)
            pending.put(retry, task)
        }?.cancel()
        retry.log("retry in ${delay}ms after failure: ${cause?.message}")
        AppContext.taskRunner().postDelayed(task, delay)
    }

    /** The delay before the retry after count failures in a row. */
    fun nextDelay(count: Int): Long {
        var delay = minDelayMs
        for (i in 1 until count) {
            delay *= 2
            if (delay >= maxDelayMs) {
                return maxDelayMs
            }
        }
        return delay
    }

    private inner class RetryTask(private val retry: Fill) : Task() {
        override fun run() {
            synchronized(this@AnimationFrame) {
                if (pending[retry] !== this) {
                    return
                }
                pending.remove(retry)
            }
            retry.doRetry()
        }
    }
}
