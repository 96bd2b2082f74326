package com.dorsazo.net

import android.os.SystemClock

/**
 * The course of one api call through NetCore.executeWithRetry: every failed attempt and the final
 * success are reported to the net core impl (the server app counts them), with the time spent
 * since the call began.
 */
internal class RetryState(private val method: String, private val impl: NetCore.NetCoreImpl) {
    private val startMs = SystemClock.uptimeMillis()
    private var httpDone = 0

    /** The request could not be sent or no answer came back. */
    fun onRequestError(e: NetCoreException) {
        report(e.type, e.code, "request-error: ${e.msg}")
    }

    /** An http answer came back; its body is checked next. */
    fun onHttpSuccess() {
        httpDone++
    }

    /** The answer was an http, server or api error. */
    fun onResponseError(e: NetCoreException) {
        report(e.type, e.code, "response-error: ${e.msg}")
    }

    fun onSuccess() {
        report(0, 0, "success")
    }

    private fun report(type: Int, code: Int, extra: String) {
        val cost = (SystemClock.uptimeMillis() - startMs).toInt()
        impl.reportEvent(method, type, code, httpDone, cost, extra)
    }
}
