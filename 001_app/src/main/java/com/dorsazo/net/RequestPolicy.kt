package com.dorsazo.net

/**
 * How an ApiRequest runs: how often a failed call is tried again, after what delay, and what
 * happens to a call whose method the server blocks (null: NetCore waits until it is unblocked).
 * Only errors that its rule (by default RetryPolicy.DEFAULT: network, timeout, http and server
 * errors, a clock out of sync) retries are tried again.
 */
class RequestPolicy private constructor(
    private val retries: Int,
    val retryDelayMs: Long,
    val blockHandler: ResponseCallback?,
    private val rule: RetryPolicy = RetryPolicy.DEFAULT
) {
    fun shouldRetry(attempt: Int, e: NetCoreException): Boolean {
        return attempt < retries && rule.shouldRetry(e)
    }

    companion object {
        private val DEFAULT = RequestPolicy(2, 5000L, null)
        // a blocked method fails at once instead of waiting
        private val NO_RETRY = RequestPolicy(0, 0L, NetCore.getBlockDefaultHandler())
        // calls to peers other than the backend: the server's blocking doesn't apply
        private val DIRECT = RequestPolicy(0, 0L, ResponseCallback { })

        @JvmStatic
        fun defaultPolicy(): RequestPolicy = DEFAULT

        @JvmStatic
        fun noRetry(): RequestPolicy = NO_RETRY

        @JvmStatic
        fun direct(): RequestPolicy = DIRECT

        /** The default policy with its own rule of which errors are tried again. */
        @JvmStatic
        fun withRetryRule(rule: RetryPolicy): RequestPolicy = RequestPolicy(2, 5000L, null, rule)
    }
}
