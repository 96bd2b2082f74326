/*
 * Reports camera-playback check results to the check framework through one shared session, turning
 * numeric check codes into readable labels and detail text. The base class runs the flow: it calls
 * the notify hooks, asks switchDebugToString for a code's label and fillerDebugInfo for its
 * detail, then uses getNoteData and getReportData to package results. The lifecycle and notify
 * hooks here are empty, so only the text and packaging methods shape the output.
 */
package app.video

import com.dorsazo.reportdata.CheckSession
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData

class HkCameraSession : CheckSession("hk-camera-session", "hkCamera", "海康监控播放状态检查") {
    companion object {
        private const val TAG = "HkCameraSession"

        /**
         * Created eagerly; getDefault and get both return this same object, and the JvmStatic
         * getDefault lets Java callers reach it without going through Companion.
         */
        private val INSTANCE = HkCameraSession()

        @JvmStatic
        fun getDefault() = get()

        fun get() = INSTANCE
    }

    private var status = ""

    //启动
    override fun start() {
    }

    //停止检测
    override fun stop() {
    }


    //发现问题并通知
    override fun notifyErrorRst(code: Int, data: Any?) {
    }

    //提示问题并通知
    override fun notifyWarningRst(code: Int, data: Any?) {
    }

    //问题解决
    override fun notifySuccessRst(code: Int, data: Any?) {
    }

    //问题转为字符串
    override fun switchDebugToString(code: Int): String {
        // Codes 1809 through 1812 each map to a fixed label, and any other code gets the
        // unknown-item label rather than failing.
        return when (code) {
            1809 -> "监控或直播信息配置检查"
            1810 -> "海康应用安装和启动检查"
            1811 -> "监控或直播流播放状态检查"
            1812 -> "监控或者直播模板播放检查"
            else -> "未知检查项"
        }
    }

    //填充问题详细信息
    override fun fillerDebugInfo(code: Int, result: Int, data: Any?): DebugData.DebugInfo {
        val debugInfo = DebugData.DebugInfo()
        // For each known code, a result equal to NOTIFY_SUCCESS_INFO selects the success text and
        // any other result selects the failure text, while data is passed through as the
        // suggestion; an unmatched code returns a DebugInfo with no fields set.
        when (code) {
            1809 -> {
                val suggestion = data as String?
                if (NOTIFY_SUCCESS_INFO == result) {
                    debugInfo.info = "监控或者直播的参数已配置"
                    debugInfo.suggestion = suggestion
                } else {
                    debugInfo.info = "监控或者直播的参数配置错误"
                    debugInfo.suggestion = suggestion
                }
            }
            1810 -> {
                val suggestion = data as String?
                if (NOTIFY_SUCCESS_INFO == result) {
                    debugInfo.info = "海康监控应用已安装"
                    debugInfo.suggestion = suggestion
                } else {
                    debugInfo.info = "海康监控应用未安装或启动"
                    debugInfo.suggestion = suggestion
                }
            }
            1811 -> {
                // Unlike the casts for 1809 and 1810, this one does not accept null, so data must
                // be a String here and for 1812.
                val suggestion = data as String
                if (NOTIFY_SUCCESS_INFO == result) {
                    debugInfo.info = "监控流获取成功"
                    debugInfo.suggestion = suggestion
                } else {
                    debugInfo.info = "监控流获取失败"
                    debugInfo.suggestion = suggestion
                }
            }
            1812 -> {
                val suggestion = data as String
                if (NOTIFY_SUCCESS_INFO == result) {
                    debugInfo.info = "监控模板播放成功"
                    debugInfo.suggestion = suggestion
                } else {
                    debugInfo.info = "监控模板播放结束或播放失败"
                    debugInfo.suggestion = suggestion
                }
            }
        }
        return debugInfo
    }

    //获取单个问题类型数据
    override fun getNoteData(info: String, json: String): NoteData {
        return NoteData(name, desc, info, json, "")
    }

    //获取起上报数据类型数据
    override fun getReportData(): ReportData {
        return ReportData("report_data_status_camera")
    }

    override fun setup() {

    }
}
