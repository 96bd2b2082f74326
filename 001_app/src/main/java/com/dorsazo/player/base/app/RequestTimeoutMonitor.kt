/*
 * Tracks open requests by URL and throws from a timer task once one stays open too long. A start
 * records the elapsed-realtime time and makes sure one delayed check is pending, a finish drops
 * the entry, and each check either throws or posts the next check while entries remain.
 */
package com.dorsazo.player.base.app

import android.os.SystemClock
import app.core.Logger2
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import com.dorsazo.player.base.app.AppContext

class RequestTimeoutMonitor private constructor() {
    /**
     * Keyed by URL, so starting the same URL again overwrites the earlier start time.
     */
    private val requestTimes = HashMap<String, Long>()
    private var timeoutTask: Task? = null

    @Synchronized
    fun markRequestStart(url: String) {
        requestTimes[url] = SystemClock.elapsedRealtime()
        scheduleCheck()
    }

    @Synchronized
    fun markRequestDone(url: String) {
        requestTimes.remove(url)
    }

    @Synchronized
    private fun check() {
        // the posted task has run, so a new one may be scheduled
        timeoutTask = null
        if (requestTimes.isEmpty()) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        for ((key, value) in requestTimes) {
            val timeout = now - value
            // Example: a request started at 100000 ms with a check due at 180000 ms is 80000 ms
            // old then, so the check posts again; at 360000 ms it is 260000 ms old and the check
            // throws.
            if (timeout > DEFAULT_TIMEOUT_MS) {
                val error = "${TAG}~ check request timeout for $key, timeout:${timeout}ms, kill process!"
                Logger2.error("app", error)
                throw RuntimeException("request for $key timeout:${timeout}ms, fire exception!")
            }
        }
        scheduleCheck()
    }

    private fun scheduleCheck() {
        // Called only from the synchronized methods; a non-null timeoutTask keeps at most one
        // check pending.
        if (!requestTimes.isEmpty() && timeoutTask == null) {
            timeoutTask = AppContext.timerExecutor.postTaskDelayed(SupplierTask(::check), DEFAULT_TIMEOUT_MS)
        }
    }

    companion object {
        private val TAG = "BugMonitor"
        /**
         * 1 * 3 * 60 * 1000 = 180000 ms, used both as the age limit and as the delay between
         * checks.
         */
        private val DEFAULT_TIMEOUT_MS = (1L * 3 * 60 * 1000).toLong() // 3 mins
        private val singleton by lazy { RequestTimeoutMonitor() }

        @JvmStatic
        fun getInstance(): RequestTimeoutMonitor = singleton
    }
}
