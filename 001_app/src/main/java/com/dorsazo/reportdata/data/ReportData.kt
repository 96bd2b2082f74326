package com.dorsazo.reportdata.data

/**
 * A check run's report to the server: the report event (REPORT_EVENT_* of CheckSession), its
 * note, the time in seconds and "ok" or "error".
 */
class ReportData(val event: String) {
    var note: NoteData? = null
    var time: Long = 0
    var status: String = ""
}
