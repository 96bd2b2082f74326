package app.musicbox

/**
 * Delays of one music-box order in ms, as DelayReporter computes them: the send-to-receive
 * difference, the one-way network delay (-1 when unknown) and the music box's processing time.
 */
data class DelayResult(
    val sendReceiveDiff: Long,
    val networkDelay: Long,
    val processingDelay: Long
)
