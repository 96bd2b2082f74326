package app.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats wall-clock milliseconds as "yyyy-MM-dd HH:mm:ss" in the local zone, for shell output.
 */
object TimeFormatter {

    @JvmStatic
    val instance: TimeFormatter
        get() = this

    @JvmStatic
    fun format(timeMs: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timeMs))
    }
}
