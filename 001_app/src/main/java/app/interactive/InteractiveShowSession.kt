/*
 * Defines a CheckSession singleton for an interactive-template check, whose working parts turn a
 * debug id into a label and build DebugInfo entries. The lifecycle hooks and result notifications
 * are empty, so the session only supplies text through switchDebugToString, fillerDebugInfo, note
 * data and report data. isMiniScreen separately asks ScreenClient for the current screen and tests
 * its name.
 */
package app.interactive

import android.text.TextUtils
import app.screen2.ScreenClient
import com.dorsazo.reportdata.CheckSession
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData
import java.util.regex.Matcher
import java.util.regex.Pattern

class InteractiveShowSession  : CheckSession("Contoso-Show-Session", "alrilixPos", "Contoso交互模板检测") {

    override fun setup() {
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun notifySuccessRst(checkRst: Int, listener: Any?) {

    }

    override fun notifyWarningRst(checkRst: Int, listener: Any?) {

    }

    override fun notifyErrorRst(checkRst: Int, listener: Any?) {

    }

    override fun switchDebugToString(debugId: Int): String {
        // Only 0x111 has its own label; any other id gets the generic unknown-item text.
        return when (debugId) {
            0x111 -> "Contoso交换浮窗模板项检查"

            else -> "未知项检查"
        }
    }

    override fun fillerDebugInfo(parentRst: Int, debugId: Int, data: Any?): DebugData.DebugInfo {
        var info: DebugData.DebugInfo = DebugData.DebugInfo()
        var tmpData: String? = null
        // Branches on parentRst, not debugId; for any parentRst other than 0x111 the DebugInfo is
        // returned as freshly constructed.
        when (parentRst) {
            0x111 -> {
                // data must be a String or null, or this cast throws ClassCastException; the
                // suggestion is that string when non-empty, otherwise "".
                tmpData = data as String?
                info.suggestion = if (tmpData != null && tmpData.length > 0) tmpData else ""
                // debugId then picks the info text: the success text, the error text, or a neutral
                // label for any other id.
                if (debugId == NOTIFY_SUCCESS_INFO) {
                    info.info = "Contoso交互模板下发成功并播放"
                } else if (debugId == NOTIFY_ERROR_INFO) {
                    info.info = "Contoso交互模板下发或播放失败"
                } else {
                    info.info = "Contoso交互模板"
                }
            }
        }

        return info
    }

    override fun getNoteData(info: String, json: String): NoteData {
        // Passes the session's name and desc ahead of the given info and json, with an empty
        // string as the last field.
        return NoteData(name, desc, info, json, "")
    }

    override fun getReportData(): ReportData {
        return ReportData("report_data_status_menu")
    }

    // True when the current screen's name contains "mini" (case-insensitive)
    fun isMiniScreen(): Boolean {

        var rst: Boolean = false
        var screenMatcher: Matcher
        var screenPattern: Pattern =
            Pattern.compile("mini", Pattern.CASE_INSENSITIVE)
        var screenInfo = ScreenClient.getInstance().getScreenInfo()
        if (screenInfo == null) return false

        var screenName = screenInfo.name
        if (TextUtils.isEmpty(screenName)) return false;

        screenMatcher = screenPattern.matcher(screenName)

        // The loop ends on the first match, so it acts as a single find(); for example, a name
        // "Screen-MINI-2" returns true.
        while (screenMatcher.find()) {
            rst = true
            break
        }
        return rst
    }
    companion object {
        private val TAG = "ContosoShowSession"
        /**
         * Created eagerly with the companion object; getInstance always returns this same object.
         */
        private val instance = InteractiveShowSession()

        @JvmStatic
        fun getInstance() : InteractiveShowSession{
            return instance
        }
    }

}
