package com.dorsazo.reportdata.util

import android.content.Context
import com.dorsazo.player.base.app.AppContext

/**
 * The last reported note of each check session, kept in shared preferences so that a result is
 * only reported again when it changes.
 */
object CacheSPUtil {
    private const val PREFS = "report_data_notes"

    private val prefs
        get() = AppContext.context().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getReportNote(name: String): String? = prefs.getString(name, null)

    @JvmStatic
    fun saveReportNote(name: String, note: String) {
        prefs.edit().putString(name, note).apply()
    }
}
