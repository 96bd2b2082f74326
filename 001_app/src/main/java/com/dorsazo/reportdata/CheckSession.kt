/*
 * Runs one named diagnostic session made of an ordered chain of DebugItem checks plus results
 * pushed in through notifyError, notifySuccess and notifyWarning, which are kept in a map keyed by
 * check type. startCheckApi posts startCheck on the task executor. startCheck seeds the result
 * list from the pushed results, then runs the items one after another through debugListener, with
 * each success starting the next item. Both finish paths turn every result into text for the
 * SessionListener. Unless the cached last report has the same outcome, they also queue a JSON
 * report for five minutes later; a successful send through reportEventApi writes its note back to
 * that cache. Subclasses supply the per-type text, the note and report objects, and the start and
 * stop hooks.
 */
package com.dorsazo.reportdata

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import com.google.gson.Gson
import com.dorsazo.net.makeRequest
import com.dorsazo.reportdata.data.DebugData
import com.dorsazo.reportdata.data.NoteData
import com.dorsazo.reportdata.data.ReportData
import com.dorsazo.reportdata.util.CacheSPUtil
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.screen2.ScreenClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

abstract class CheckSession(
    val name: String,
    val callName: String,
    val desc: String) {
    companion object {
        const val DEBUG_TYPE_CONFIG: Int = 0x0100 // 配置部分
        const val DEBUG_TYPE_SCREEN: Int = 0x0200 // 屏幕部分
        const val DEBUG_TYPE_LAN: Int = 0x0300 // 局域网部分
        const val DEBUG_TYPE_WAN: Int = 0x0400 // 公网部分
        const val DEBUG_TYPE_API: Int = 0x0500 // API部分
        const val DEBUG_TYPE_DATA: Int = 0x0600 // Data部分
        const val DEBUG_TYPE_HK_CAMERA: Int = 0x0700  //HK摄像头部分

        const val REPORT_EVENT_MENU: String = "report_data_status_menu"
        const val REPORT_EVENT_CAMERA: String = "report_data_status_camera"
        const val REPORT_EVENT_CALL: String = "report_data_status_call"
    }

    private val TAG: String = "CheckSession"
    protected val NOTIFY_SUCCESS_INFO: Int = 0x8000
    protected val NOTIFY_ERROR_INFO: Int = 0x8001
    protected val NOTIFY_WARNING_INFO: Int = 0x8002

    private var startCheckTask: Task? = null
    private var reportEventTask: Task? = null
    /**
     * Holds the note last read back from CacheSPUtil; only its success flag is used, to decide
     * whether a new report is needed.
     */
    @Volatile private var mCacheNoteData: NoteData? = null
    /**
     * Order matters: the chain runs these items from index 0 upward, and addDebugItem replaces the
     * whole list.
     */
    private val debugItemList: MutableList<DebugItem> = ArrayList<DebugItem>()
    private val debugInfoList: MutableList<DebugData.DebugInfo> = ArrayList<DebugData.DebugInfo>()
    /**
     * Receives each item's result; a result is appended to debugInfoList before the chain decides
     * what to run next.
     */
    private val debugListener: DebugItem.DebugListener = object : DebugItem.DebugListener {
        override fun onNotifyRst(debugItem: DebugItem, debugInfo: DebugData.DebugInfo) {
            debugInfoList.add(debugInfo)
            if (debugInfo.resultBool) {
                val size = debugItemList.size
                for (i in 0 until size) {
                    if (debugItemList[i] == debugItem) {
                        // The item matched by equality is the last one, so every item in the chain
                        // has passed.
                        if (i == debugItemList.size-1) { // all is success
                            onCheckAllOkFinish()
                        } else {
                            // Passes this same listener on, so the next item's result also comes
                            // back here.
                            debugItemList[i+1].startCheck(this) // continue
                        }
                    }
                }
            } else {
                // A single failed item stops the chain: every item is aborted, including ones that
                // already finished or never started.
                for (debug in debugItemList) {
                    debug.abort()
                }

                onCheckAllErrorFinish()
            }
        }
    }

    /**
     * The last text handed to the SessionListener, kept so it can be read again without rerunning
     * the checks.
     */
    var cacheCheckStr: String = ""
        private set
    private var sessionListener: SessionListener? = null

    /**
     * Sorted by ascending type, so results list in the order of the DEBUG_TYPE values, for example
     * 0x0100 before 0x0500, however they arrived; a new result for a type replaces the old one.
     */
    private val specialDebugItemMap: TreeMap<Int, DebugData.DebugInfo> = TreeMap { left: Int, right: Int ->
        left.compareTo(right)
    }

    private val gson: Gson = Gson()

    private val MSG_NOTIFY_REPORT = 0x10
    /**
     * The subclass fills in the details; the label always comes from typeToString, so built-in
     * types keep their fixed labels.
     */
    private fun getDebugInfo(type: Int, notifyType: Int, obj: Any?): DebugData.DebugInfo {
        val debugInfo = fillerDebugInfo(type, notifyType, obj)
        debugInfo.ItemDesc = typeToString(type)
        return debugInfo
    }

    abstract fun setup()
    protected abstract fun start()
    protected abstract fun stop()

    protected abstract fun switchDebugToString(type: Int): String
    protected abstract fun fillerDebugInfo(type: Int, notifyType: Int, obj: Any?): DebugData.DebugInfo
    protected abstract fun notifySuccessRst(type: Int, obj: Any? = null)
    protected abstract fun notifyErrorRst(type: Int, obj: Any? = null)
    protected abstract fun notifyWarningRst(type: Int, obj: Any? = null)
    protected abstract fun getNoteData(error: String, success: String): NoteData
    protected abstract fun getReportData(): ReportData


    /**
     * Prefixes the session description and caches the text before telling the listener, so
     * cacheCheckStr is up to date even with no listener set.
     */
    private fun notifyDebugFinishRst(sessionRst : String) {
        var rstMsg : String;
        rstMsg = "[$desc]:\n" + "$sessionRst";
        Log.d(TAG, "notifyDebugFinishRst ~ sessionRst :\n $rstMsg")
        cacheCheckStr = rstMsg
        sessionListener?.onSessionRst(name, rstMsg)
    }

    /**
     * Builds one line per result (label, info, then an indented suggestion line when there is one)
     * and then decides whether a failure report must be queued.
     */
    private fun onCheckAllErrorFinish() {
        val stringBuilder = StringBuilder()
        val copyDebugInfoList = ArrayList<DebugData.DebugInfo>()
        copyDebugInfoList.addAll(debugInfoList)

        // Ends up holding the info of the last failed entry in the list, or stays empty when no
        // entry failed.
        var failedInfo = ""
        copyDebugInfoList.forEach { debugInfo: DebugData.DebugInfo ->
            if (!debugInfo.resultBool) {
                failedInfo = debugInfo.info ?: ""
            }
            stringBuilder.append(debugInfo.ItemDesc)
            stringBuilder.append("：")
            stringBuilder.append(debugInfo.info)
            stringBuilder.append("\n")
            if(!TextUtils.isEmpty(debugInfo.suggestion)) {
                stringBuilder.append("\t")
                stringBuilder.append(debugInfo.suggestion)
                stringBuilder.append("\n")
            }
        }

        val rstMsg = stringBuilder.toString()
        notifyDebugFinishRst(rstMsg)

//        当前批次错误信息
        val error = stringBuilder.toString()
        val noteData = getNoteData(failedInfo, error)

        // If the last successfully sent report was already a failure, no new report is queued and
        // any report still waiting on the handler stays pending.
        val localCacheNote = CacheSPUtil.getReportNote(name)
        if (!TextUtils.isEmpty(localCacheNote)) {
            mCacheNoteData = gson.fromJson(localCacheNote, NoteData::class.java)
            // 如果上一次检测失败，则丢掉
            if (!mCacheNoteData!!.success) {
                return
            }
        }

        noteData.success = false
        val reportData = getReportData()
        reportData.note = noteData
        // Report time is in whole seconds since the epoch.
        reportData.time = System.currentTimeMillis() / 1000
        reportData.status= "error"
        val reportPath = gson.toJson(reportData)

        // Drops any report still waiting, so within a 5-minute window (300000 ms) only the latest
        // outcome is sent.
        handler().removeCallbacksAndMessages(null)
        handler().sendMessageDelayed(handler().obtainMessage(MSG_NOTIFY_REPORT, reportPath), 5 * 60 * 1000)
    }

    /**
     * Mirror of the error path: finalInfo is the info of the last result in the list, and the note
     * is marked successful.
     */
    private fun onCheckAllOkFinish() {
        val stringBuilder = StringBuilder()
        val copyDebugInfoList = ArrayList<DebugData.DebugInfo>()
        copyDebugInfoList.addAll(debugInfoList)

        var finalInfo = ""
        copyDebugInfoList.forEachIndexed { index, debugInfo ->
            if (index == copyDebugInfoList.size-1) {
                finalInfo = debugInfo.info
            }
            stringBuilder.append(debugInfo.ItemDesc)
            stringBuilder.append("：")
            stringBuilder.append(debugInfo.info)
            stringBuilder.append("\n")
            if(!TextUtils.isEmpty(debugInfo.suggestion)) {
                stringBuilder.append("\t")
                stringBuilder.append(debugInfo.suggestion)
                stringBuilder.append("\n")
            }
        }

        val rstMsg = stringBuilder.toString()
        notifyDebugFinishRst(rstMsg)

        val success = stringBuilder.toString()
        val noteData = getNoteData(finalInfo, success)
        noteData.success = true

        val localCacheNote = CacheSPUtil.getReportNote(name)
        if (!TextUtils.isEmpty(localCacheNote)) {
            mCacheNoteData = gson.fromJson(localCacheNote, NoteData::class.java)
            // 上一次检测Ok，则丢掉
            if (mCacheNoteData!!.success) {
                handler().removeCallbacksAndMessages(null)
                return
            }
        }

        val reportData =  getReportData()
        reportData.note = noteData
        reportData.time = System.currentTimeMillis() / 1000
        reportData.status= "ok"
        val reportPath = gson.toJson(reportData)

        handler().removeCallbacksAndMessages(null)
        handler().sendMessageDelayed(handler().obtainMessage(MSG_NOTIFY_REPORT, reportPath), 5 * 60 * 1000)
    }

    /**
     * Created on first use and bound to the main looper, so reportEventApi runs on the main thread
     * when a delayed report fires.
     */
    private val mainHandler by lazy {
        Handler(AppContext.context.getMainLooper(), object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                if (msg.what == MSG_NOTIFY_REPORT) {
                    val content = msg.obj as String
                    reportEventApi(content)
                }
                // Returns true for every message, so messages with other codes are consumed
                // without action.
                return true
            }

        })
    }

    @Synchronized
    private fun handler(): Handler {
        return mainHandler
    }

    /**
     * Pushed results go first in debugInfoList, and a failed one ends the run before any DebugItem
     * starts.
     */
    private fun startCheck() {
        debugInfoList.clear()
        var allItemNull = true
        specialDebugItemMap.forEach {
            debugInfoList.add(it.value)
            allItemNull = false
            if (!it.value.resultBool) { // 防止开始检查之前有错误
                onCheckAllErrorFinish()
                return
            }
        }

        // Checked before allItemNull, so a session with no items and no pushed results still
        // finishes as OK with an empty result text.
        if (debugItemList.isEmpty()) {
            onCheckAllOkFinish()
            return
        }

        // With items present but no pushed results yet, nothing runs and no listener is called.
        if (allItemNull) {
            Logger2.info(TAG, "specialDebugItemMap.values() All Null")
            return
        }

        start()
        debugItemList[0].startCheck(debugListener)
    }

    /**
     * Built-in types get fixed labels; any other type falls back to the subclass mapping.
     */
    private fun typeToString(type: Int): String {
        return when (type) {
            DEBUG_TYPE_CONFIG -> "配置检查"
            DEBUG_TYPE_SCREEN -> "屏幕名称检查"
            DEBUG_TYPE_LAN -> "局域网检查"
            DEBUG_TYPE_WAN -> "公网检查"
            DEBUG_TYPE_API -> "接口检查"
            DEBUG_TYPE_DATA -> "数据更新检查"
            DEBUG_TYPE_HK_CAMERA -> "HK摄像头检查"
            else -> switchDebugToString(type)
        }
    }

    /**
     * Rebuilds the result text from the pushed results alone, dropping any item results from an
     * earlier run, and tells the listener without starting checks or queuing a report.
     */
    private fun updateLocalCacheDebugRst() {
        debugInfoList.clear()
        specialDebugItemMap.forEach {
            debugInfoList.add(it.value)
        }

        val stringBuilder = StringBuilder()
        val copyDebugInfoList = ArrayList<DebugData.DebugInfo>()
        copyDebugInfoList.addAll(debugInfoList)
        val size = copyDebugInfoList.size
        for (length in 0 until size) {
            val debugInfo = copyDebugInfoList[length]
            stringBuilder.append(debugInfo.ItemDesc)
            stringBuilder.append("：")
            stringBuilder.append(debugInfo.info)
            stringBuilder.append("\n")
            if (!TextUtils.isEmpty(debugInfo.suggestion)) {
                stringBuilder.append("\t")
                stringBuilder.append(debugInfo.suggestion)
                stringBuilder.append("\n")
            }
        }

        val rstMsg = stringBuilder.toString()
        notifyDebugFinishRst(rstMsg)
    }

    fun addDebugItem(vararg debugItem: DebugItem) {
        debugItemList.clear()
        debugItemList.addAll(debugItem)
    }

    @SuppressLint("SimpleDateFormat")
    fun getCurrentDate(): String {
        val now = System.currentTimeMillis()
        val simpleDateFormat = SimpleDateFormat("yyyy年-MM月dd日-HH时mm分ss秒")
        return simpleDateFormat.format(Date(now))
    }


    /**
     * Records a failure for the type and then schedules a full check run, which will end on the
     * error path because this result is in the map.
     */
    fun notifyError(type: Int, obj: Any?) {
        val info = getDebugInfo(type, NOTIFY_ERROR_INFO, obj)
        info.resultBool = false;
        specialDebugItemMap[type] = info
        notifyErrorRst(type, obj)

        startCheckApi()
    }

    /**
     * Success only refreshes the displayed text; it does not start a check run.
     */
    fun notifySuccess(type: Int, obj: Any?) {
        val info = getDebugInfo(type, NOTIFY_SUCCESS_INFO, obj)
        info.resultBool = true;
        specialDebugItemMap[type] = info
        notifySuccessRst(type, obj)

        updateLocalCacheDebugRst()
    }

    fun notifyWarning(type: Int, obj: Any?) {
        val info = getDebugInfo(type, NOTIFY_WARNING_INFO, obj)
        // A warning is stored as a passing result, so it never makes startCheck take the error
        // path.
        info.resultBool = true;
        specialDebugItemMap[type] = info
        notifyWarningRst(type, obj)

        updateLocalCacheDebugRst()
    }

    /**
     * Cancels any request still in flight before sending this one, so only the latest report is
     * outstanding.
     */
    fun reportEventApi(data : String?) {
        reportEventTask?.also {
            it.cancel()
            reportEventTask = null
        }
        // Without screen info the report is dropped silently and is not retried.
        val screenId = ScreenClient.instance.getScreenInfo() ?: return // might null
        reportEventTask = ReportEventApi(screenId.id, data!!).makeRequest({ success, output ->
                if (success) {
                    try {
                        val rstString = JSONObject(data)
                        val note = rstString.optString("note", "");
                        // Stores the report's note field so the next finish can compare outcomes;
                        // a send that fails leaves the cache unchanged, so the same outcome can be
                        // queued again.
                        CacheSPUtil.saveReportNote(name, note)
                    } catch (e: JSONException) {
                        Logger2.errorFormat(TAG, "$name ~ reportEventApi JSONException: ", e)
                    }
                }
            })
    }

    /**
     * Registers the listener before calling the subclass setup, so results produced during setup
     * can already reach it.
     */
    fun setSetup(listener: SessionListener) {
        this.sessionListener = listener
        setup()
    }

    /**
     * Cancels a run that is still queued and posts a new one, so quick repeated calls collapse
     * into one run.
     */
    fun startCheckApi() {
        startCheckTask?.also {
            it.cancel()
            startCheckTask = null
        }
        startCheckTask = AppContext.taskExecutor.postTask(SupplierTask({ startCheck() }))
    }

    /**
     * Sessions with no items return without calling stop; otherwise the subclass stops first and
     * then every item is aborted.
     */
    fun stopCheck() {
        if (debugItemList.isEmpty()) {
            return
        }
        stop()
        for (debugItem in debugItemList) {
            debugItem.abort()
        }
    }

    interface SessionListener {
        fun onSessionRst(name : String, content : String)
    }
}
