package app.core

import android.util.Log

/**
 * One retried operation paced by an AnimationFrame: name and tag for the log, doRetry() runs the
 * operation again.
 */
abstract class Fill(
    private val name: String,
    private val tag: String,
    private val logTag: String,
    private val frame: AnimationFrame
) {
    abstract fun doRetry()

    fun log(msg: String) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(tag, "$name~ $msg")
        }
    }

    override fun toString(): String = "Fill[$name]"
}
