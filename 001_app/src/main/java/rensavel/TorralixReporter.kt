/*
 * Tracks one running task and one running page, and turns their ends and failures into JSON
 * reports sent through ReportManager. A caller first marks a start, which stores an id, the
 * expected content duration and an uptime start stamp. A later end or error call with a matching
 * id builds the report from that state and then resets it to -1. Error calls also remember the
 * last list sent, so an identical list is not reported twice, and they queue a copy into
 * ErrorStorage on the database thread. Task state and page state are kept in separate fields and
 * do not affect each other.
 */
package rensavel

import android.os.SystemClock
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.TaskExecutor
import ashy.earl.torralix_normal.data.ErrorStorage
import app.rensavel.ChannelManager
import torralix.content.TorralixError
import app.core.Logger2
import app.report.ReportManager
import java.util.Locale
import org.json.JSONObject

/**
 * Used as one shared instance; the private constructor leaves getSharedInstance as the only way to
 * reach it.
 */
class TorralixReporter private constructor() {
    private val reporter: ReportManager = ReportManager.getInstance()
    /**
     * Task session state: -1 in these fields means no task is being tracked, and each task report
     * path sets them back to -1 after dispatching.
     */
    private var taskId: Long = -1
    private var contentDuration: Long = -1
    private var taskStartTime: Long = -1
    /**
     * Last error list reported for the task; it is compared by equality to drop repeats and is
     * emptied only by reportTorralixEnd.
     */
    private var taskErrors: List<TorralixError.ErrorInfo> = emptyList()

    private var pageId: Long = -1
    private var pageContentDuration: Long = -1
    private var pageStartTime: Long = -1
    /**
     * Last page error list reported; it is only replaced, never emptied here, so the same list
     * stays suppressed while it is the latest one sent.
     */
    private var pageErrors: List<TorralixError.ErrorInfo> = emptyList()

    private val storage: ErrorStorage = ErrorStorage.getInstance()
    /**
     * Stored errors are written through this executor, so the caller does not wait for the
     * database insert and trim.
     */
    private val taskExecutor : TaskExecutor = AppContext.dbThread()

    fun markTorralixStart(taskId: Long, contentDuration: Long) {
        this.taskId = taskId
        this.contentDuration = contentDuration
        // The start is taken from uptime rather than wall-clock time, so the measured duration
        // does not shift when the clock is changed.
        this.taskStartTime = SystemClock.uptimeMillis()

        val message = "markTorralixStart, taskId:$taskId, contentDuration:$contentDuration"
        if (Logger2.isLoggable("TorralixReport", Log.ERROR)) {
            Logger2.error("TorralixReport", null, message)
        }
    }

    fun markPageStart(pageId: Long, contentDuration: Long) {
        this.pageId = pageId
        this.pageContentDuration = contentDuration
        this.pageStartTime = SystemClock.uptimeMillis()

        val message = "markPageStart, pageId:$pageId, contentDuration:$contentDuration"
        if (Logger2.isLoggable("TorralixReport", Log.ERROR)) {
            Logger2.error("TorralixReport", null, message)
        }
    }

    fun reportTorralixEnd(taskId: Long) {
        val message = "reportPageEnd, taskId:$taskId vs ${this.taskId}"
        if (Logger2.isLoggable("TorralixReport", Log.ERROR)) {
            Logger2.error("TorralixReport", null, message)
        }
        // Only the task last passed to markTorralixStart with the same id is reported. An id of 0
        // is never reported.
        if (this.taskId == 0L || this.taskId != taskId) return

        // Clears the dedupe list so the next task's errors can be reported again, even if they
        // equal this task's last list.
        taskErrors = emptyList()

        val groupInfo = ChannelManager.getInstance().getGroupInfo()
        val groupId = groupInfo?.groupId ?: 0

        val duration = SystemClock.uptimeMillis() - this.taskStartTime
        val playTime = System.currentTimeMillis()

        // Millisecond values are split into whole seconds and a zero-padded three-digit remainder,
        // so 2050 ms becomes 2.050 and 7 ms becomes 0.007; the fixed locale keeps the digits
        // independent of the device setting.
        val report = String.format(Locale.CHINA,
            "{\"groupId\":%d,\"taskId\":%d,\"playTime\":%d.%03d,\"duration\":%d.%03d,\"contentDuration\":%d.%03d}",
            groupId, taskId,
            playTime / 1000, playTime % 1000,
            duration / 1000, duration % 1000,
            this.contentDuration / 1000, this.contentDuration % 1000)
        reporter.dispatch("torralix_play", report)

        this.taskId = -1
        this.contentDuration = -1
        this.taskStartTime = -1
    }

    fun reportTorralixError(taskId: Long, type: String, desc: String, screenId: Long) {
        reportTorralixErrors(taskId, listOf(TorralixError.ErrorInfo(screenId, type, desc)))
    }

    /**
     * An id of -1 attaches the errors to whatever task is current, or to none, and is sent as
     * taskId 0; any other id must match the tracked task.
     */
    fun reportTorralixErrors(taskId: Long, errors: List<TorralixError.ErrorInfo>) {
        val message = "reportTorralixError, taskId:$taskId vs ${this.taskId}, errors:$errors"
        if (Logger2.isLoggable("TorralixReport", Log.ERROR)) {
            Logger2.error("TorralixReport", null, message)
        }
        // An empty list has nothing to send, and a list equal to the last one sent is dropped as a
        // repeat.
        if (errors.isEmpty() || taskErrors == errors) return
        if (taskId != -1L && taskId != this.taskId) return

        taskErrors = errors

        val groupInfo = ChannelManager.getInstance().getGroupInfo()
        val groupId = groupInfo?.groupId ?: 0

        // With no task started, the duration is reported as 0 instead of being computed from the
        // -1 stamp.
        val duration = if(taskStartTime == -1L) { 0L } else { SystemClock.uptimeMillis() - this.taskStartTime }
        val playTime = System.currentTimeMillis()

        val errorJson = StringBuilder()
        for (error in errors) {
            errorJson.append("{\"screenId\":${error.screenId},\"type\":${JSONObject.quote(error.type)},\"desc\":${JSONObject.quote(error.detail)}}")
            errorJson.append(',')
        }
        // Drops the trailing comma; the list is non-empty at this point, so the builder always
        // holds at least one entry.
        errorJson.deleteCharAt(errorJson.length - 1)

        // A missing content duration of -1 is sent as 0, so the seconds field is not negative.
        val contentDuration = if(this.contentDuration == -1L) 0L else this.contentDuration

        // The error list is part of the format pattern, so '%' in it must be escaped
        val report = String.format(Locale.CHINA,
            "{\"groupId\":%d,\"taskId\":%d,\"playTime\":%d.%03d,\"duration\":%d.%03d,\"contentDuration\":%d.%03d, \"error\":[${errorJson.toString().replace("%", "%%")}]}",
            groupId, if(taskId == -1L) 0L else taskId,
            playTime / 1000, playTime % 1000,
            duration / 1000, duration % 1000,
            contentDuration / 1000, contentDuration % 1000
        )
        reporter.dispatch("torralix_play_error", report, 2)

        // Reset the cached state (leave taskErrors in place to guard against duplicate reports;
        // it is cleared in reportTorralixEnd).
        this.taskId = -1
        this.contentDuration = -1
        this.taskStartTime = -1

        // The stored record reuses the same wall-clock time, duration and error list as the
        // dispatched report.
        val info = ErrorStorage.ErrorInfo(0, "torralix_error", playTime)
        val payload = TorralixError(groupId, if(taskId == -1L) 0L else taskId, playTime, duration, contentDuration, errors)
        info.payload = payload

        // Inserts the new record first and then trims the torralix_error records to the 200 limit.
        taskExecutor.postTask(SupplierTask {
            storage.insertWithSerializer(info, TorralixError.serializer())
            storage.trimToLimit("torralix_error", 200)
        })
    }


    /**
     * Closes the current page and reports its play time; nothing is sent unless a page was marked
     * and its id matches.
     */
    fun reportPageEnd(pageId: Long) {
        val message = "reportPageEnd, pageId:$pageId vs ${this.pageId}"
        if (Logger2.isLoggable("TorralixReport", Log.ERROR)) {
            Logger2.error("TorralixReport", null, message)
        }

        // Unlike reportTorralixEnd, the idle marker checked here is -1, not 0.
        if (this.pageId == -1L || this.pageId != pageId) return

        val groupInfo = ChannelManager.getInstance().getGroupInfo()
        val groupId = groupInfo?.groupId ?: 0

        // These values are read into locals before the fields are reset below, so the posted task
        // formats the page that just ended rather than the cleared -1 state.
        val duration = SystemClock.uptimeMillis() - this.pageStartTime
        val playTime = System.currentTimeMillis()
        val contentDuration = this.pageContentDuration

        // Formatting and dispatch run on the report executor, unlike the task end report, which
        // dispatches on the calling thread.
        AppContext.reportExecutor().postTask(SupplierTask {
            val data = String.format(Locale.CHINA, "{\"groupId\":%d,\"pageId\":%d,\"playTime\":%d.%03d,\"duration\":%d.%03d,\"contentDuration\":%d.%03d}",
                groupId, pageId,
                playTime / 1000, playTime % 1000,
                duration / 1000, duration % 1000,
                contentDuration / 1000, contentDuration % 1000)

            reporter.dispatch("page_play", data)
        })

        this.pageId = -1
        this.pageContentDuration = -1
        this.pageStartTime = -1
    }

    /**
     * Follows the same flow as reportTorralixErrors for the page session: -1 means the current
     * page, errors are deduped against pageErrors, and a copy is stored under page_error.
     */
    fun reportPageErrors(pageId: Long, errors: List<TorralixError.ErrorInfo>) {
        val message = "reportPageError, pageId:$pageId vs ${this.pageId}, errors:$errors"
        if (Logger2.isLoggable("TorralixReport", Log.ERROR)) {
            Logger2.error("TorralixReport", null, message)
        }
        if (errors.isEmpty() || pageErrors == errors) return
        if (pageId != -1L && pageId != this.pageId) return

        pageErrors = errors

        val groupInfo = ChannelManager.getInstance().getGroupInfo()
        val groupId = groupInfo?.groupId ?: 0

        val duration = if(pageStartTime == -1L) { 0L } else { SystemClock.uptimeMillis() - this.pageStartTime }
        val playTime = System.currentTimeMillis()

        val errorJson = StringBuilder()
        for (error in errors) {
            errorJson.append("{\"screenId\":${error.screenId},\"type\":${JSONObject.quote(error.type)},\"desc\":${JSONObject.quote(error.detail)}}")
            errorJson.append(',')
        }
        errorJson.deleteCharAt(errorJson.length - 1)

        val contentDuration = if(this.pageContentDuration == -1L) 0L else this.pageContentDuration

        // The error list is part of the format pattern, so '%' in it must be escaped
        val report = String.format(Locale.CHINA,
            "{\"groupId\":%d,\"pageId\":%d,\"playTime\":%d.%03d,\"duration\":%d.%03d,\"contentDuration\":%d.%03d, \"error\":[${errorJson.toString().replace("%", "%%")}]}",
            groupId, if(pageId == -1L) 0L else pageId,
            playTime / 1000, playTime % 1000,
            duration / 1000, duration % 1000,
            contentDuration / 1000, contentDuration % 1000
        )

        reporter.dispatch("page_play_error", report, 2)

        this.pageId = -1
        this.pageContentDuration = -1
        this.pageStartTime = -1

        val info = ErrorStorage.ErrorInfo(0, "page_error", playTime)
        val payload = TorralixError(groupId, if(pageId == -1L) 0L else pageId, playTime, duration, contentDuration, errors)
        info.payload = payload

        taskExecutor.postTask(SupplierTask {
            storage.insertWithSerializer(info, TorralixError.serializer())
            storage.trimToLimit("page_error", 200)
        })
    }

    companion object {
        /**
         * Created eagerly when the companion object is initialised.
         */
        private val instance: TorralixReporter = TorralixReporter()

        @JvmStatic
        fun getSharedInstance(): TorralixReporter {
            return instance
        }
    }
}
