/*
 * Watches a remote speaker for one screen and uploads its state as batched JSON reports. The
 * persisted KfcAudioStatus is read back in init, then changed by updateRemoteIp, updateNeedCheck
 * and the speaker results. While needCheck is set, a GetInfoRequest runs, and each result
 * schedules the next check 60 s later through checkTask. Results that change what is reported pass
 * through buildReport and appendReport into pendingJson, and scheduleUpload sends that batch at
 * most once a minute. SpeakerCommand keeps every started reporter so a shell can print or change
 * their state.
 */
package app.kfc

import android.os.SystemClock
import android.util.Log
import ashy.earl.basic.utils.NetworkUtilsEarl
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import com.dorsazo.net.makeRequest
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.AppContext
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.player.base.app.ScreenSubsystemRegistry
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.core.Logger2
import org.json.JSONArray
import org.json.JSONObject
import app.audio.SpeakerConnection
import app.audio.SpeakerConnection.GetInfoRequest.SpeakInfo
import app.dorsazo.client.HistoryStore
import app.util3.SystemUtils
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * One reporter per screen; screenId selects the HistoryStore cache and, for a non-main screen, is
 * also the sid sent with uploads.
 */
class KfcAudioReporter(
    private val screenId: Long
) : AppBase() {
    /**
     * Persisted snapshot of the speaker check; the defaults form the state used before anything is
     * read or after stop().
     */
    @Serializable
    @SerialName("ashy.earl.player_normal.audio.KfcAudioReporter.KfcAudioStatus")
    data class KfcAudioStatus(
        val ok: Boolean = false,
        val ip: String = "",
        val needCheck: Boolean = false,
        val errorInfo: String = "",
        val lastSpeakerInfo: SpeakInfo = SpeakInfo.EMPTY,
    ) {
        companion object {
            /**
             * Shared default instance; since the class is immutable and updated only through
             * copy(), sharing it is harmless.
             */
            private val EMPTY: KfcAudioStatus = KfcAudioStatus()

            fun empty(): KfcAudioStatus = EMPTY
        }
    }

    /**
     * Uploads one batch of reports; sid is sent as a quoted string and the array is embedded as
     * raw JSON text.
     */
    private class UploadJsonRequest(private val sid: Long, private val json: JSONArray) :
        ApiRequest<Boolean>("upt_json") {
        override fun requestApi(engine: NetCore): Boolean {
            return engine.callApi(
                "GC",
                "/geo/api_ds/json",
                "upt_json",
                """{"sid": "$sid","livemusic_rt":$json}""",
                {
                    // The success handler yields true without inspecting the response, so only an
                    // error reaching the caller marks the batch as failed.
                    return@callApi true
                },
            )
        }
    }

    /**
     * Shell command that lists all reporters or toggles checking on one of them.
     */
    private object SpeakerCommand : ShellCommand(
        "speaker", "Show remote speaker info", "speaker [needCheck] [stopCheck] [-screen id]",
        "needCheck [ip]: need check remote speaker now, may be add remote ip",
        "stopCheck: stop check remote speaker",
        "-screen: which screen the speaker attach."
    ) {
        /**
         * Every reporter that has called register, in registration order.
         */
        private val reporters = ArrayList<KfcAudioReporter>()
        /**
         * Default target for subcommands: the last registered reporter whose screen is the main
         * one.
         */
        private var reporter: KfcAudioReporter? = null

        init {
            // Runs on the object's first access, which is the first register call, so the command
            // appears once any reporter has started.
            CommandRegistry.getInstance().register(this)
        }

        fun register(reporter: KfcAudioReporter) {
            // Removing before adding keeps a reporter from being listed twice when start() runs
            // again.
            reporters.remove(reporter)
            reporters.add(reporter)
            if (ScreenSubsystemRegistry.isMainScreen(reporter.screenId)) {
                this.reporter = reporter
            }
        }

        override fun handleCmd(context: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
            if (params.args.isNotEmpty()) {
                // A missing or non-numeric -screen value leaves screenId null, and the main-screen
                // reporter is used instead.
                val screenResult = params.getOption("-screen", "")
                var screenId: Long? = null
                if (screenResult != null) {
                    screenId = screenResult.toLongOrNull()
                }
                var reporter: KfcAudioReporter? = null
                if (screenId != null) {
                    reporter = reporters.firstOrNull { it.screenId == screenId }
                }
                if (reporter == null) {
                    reporter = KfcAudioReporter.SpeakerCommand.reporter ?: run {
                        context.sendLine("no speaker reporter")
                        return
                    }
                }

                // Any other first argument does nothing and prints nothing.
                when (params.args[0]) {
                    "needCheck" -> {
                        val ip: String
                        if (params.args.size == 2) {
                            ip = params.args[1]
                            // The ip is only applied if needCheck actually changes; when checking
                            // is already on, updateNeedCheck returns before storing it.
                            reporter.updateNeedCheck(true, ip)
                        } else {
                            reporter.updateNeedCheck(true)
                        }
                        context.sendLine("need check change: true")
                    }
                    "stopCheck" -> {
                        reporter.updateNeedCheck(false)
                        context.sendLine("need check change: false")
                    }
                }
                return
            }

            // With no arguments, a status block is printed for each registered reporter, main or
            // sub.
            val sb = StringBuffer()
            for (item in reporters) {
                val status = item.status
                val screenTag = if (ScreenSubsystemRegistry.isMainScreen(item.screenId)) {
                    "main"
                } else {
                    "sub"
                }

                sb.append("\n----- ${item.screenId} [$screenTag] -----")
                sb.append("\nstatus: ")
                sb.append(status.ok)
                sb.append("\nerrorInfo: ")
                sb.append(status.errorInfo)
                sb.append("\nip: ")
                sb.append(status.ip)
                sb.append("\nneedCheck: ")
                sb.append(status.needCheck)
                sb.append("\nlastReportTime: ")
                sb.append(formatTime(item.lastReportTime))
                sb.append("\nlastSpeakerInfo:")

                val speakerInfo = status.lastSpeakerInfo
                sb.append("\n  model: ")
                sb.append(speakerInfo.model)
                sb.append("\n  romVersion: ")
                sb.append(speakerInfo.romVersion)
                sb.append("\n  appVersion: ")
                sb.append(speakerInfo.appVersion)
                sb.append("\n  appVersionName: ")
                sb.append(speakerInfo.appVersionName)
                sb.append("\n  volume: ")
                sb.append(speakerInfo.volume)
                sb.append("\n  channelIp: ")
                sb.append(speakerInfo.channelIp)
                sb.append("\n  uptime: ")
                sb.append(SystemUtils.formatDuration(speakerInfo.uptime))
                sb.append("\n  streaming: ")
                sb.append(speakerInfo.streaming)
                sb.append("\n  streamDuration: ")
                sb.append(SystemUtils.formatDuration(speakerInfo.streamDuration))
                sb.append("\n  streamFix: ")
                sb.append(speakerInfo.streamFix)
            }
            context.sendLine(sb.toString())
        }
    }

    companion object InstanceProvider {
        private var instance: KfcAudioReporter? = null

        /**
         * Converts an elapsedRealtime timestamp to wall-clock text, "non" if never set.
         */
        private fun formatTime(elapsed: Long): String {
            if (elapsed <= 0L) {
                return "non"
            }
            val wallTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - elapsed)
            val timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            val locale = Locale.CHINA
            val calendar = Calendar.getInstance(timeZone, locale)
            calendar.timeInMillis = wallTime
            return String.format(
                locale,
                "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND),
            )
        }

        /**
         * Lazily creates a shared reporter for screen 0, checking instance once without the lock
         * and again while holding the class lock.
         */
        @JvmStatic
        fun getInstance(): KfcAudioReporter {
            val result = instance
            if (result != null) {
                return result
            }

            synchronized(KfcAudioReporter::class.java) {
                var result = instance
                if (result == null) {
                    result = KfcAudioReporter(0L)
                    instance = result
                }

                return result
            }
        }
    }

    private val TAG: String = "KfcAudioReporter"
    private val KV_KEY_STATUS: String = "kfc_audio_status"

    /**
     * Per-screen store that keeps the status across restarts under KV_KEY_STATUS.
     */
    private val kv: HistoryStore = ScreenSubsystemRegistry.getInstance()
        .getScreenCache(screenId)
    private var status: KfcAudioStatus = KfcAudioStatus.empty()

    /**
     * Reports waiting to be uploaded; null means nothing is queued.
     */
    private var pendingJson: JSONArray? = null
    /**
     * elapsedRealtime when the last upload began; 0 means no upload yet.
     */
    private var lastReportTime: Long = 0
    /**
     * Either the one-minute wait timer or the upload in flight; while it is set, scheduleUpload
     * does nothing.
     */
    private var reportTask: Task? = null
    /**
     * Either the running speaker request or the 60 s timer before the next one; requestSpeakerInfo
     * starts nothing while it is set.
     */
    private var checkTask: Task? = null

    /**
     * The stored status arrives asynchronously in didReadStatus, which can start the first check.
     */
    override fun init() {
        kv.read(
            KV_KEY_STATUS,
            kv.codecOf(KfcAudioStatus.serializer()),
            BinaryTask(::didReadStatus, null, null)
        )
    }

    override fun start() {
        initAfter(ScreenManager.getInstance())
        SpeakerCommand.register(this)
    }

    /**
     * Resets only the in-memory status; the stored copy, pendingJson and lastReportTime are kept.
     */
    fun stop() {
        checkTask?.cancel()
        checkTask = null
        status = KfcAudioStatus.empty()
        reportTask?.cancel()
        reportTask = null
    }

    fun updateRemoteIp(ip: String) {
        // Rejects an empty string or anything NetworkUtilsEarl cannot parse as a numeric address.
        if (ip.isEmpty() || NetworkUtilsEarl.numericToInetAddressNoThrow(ip) == null) {
            val msg = "needReport wrong ip: $ip"
            if (Logger2.isLoggable(TAG, Log.ERROR)) {
                Logger2.e(TAG, null, msg)
            }
            return
        }

        // Same ip with checking already on means nothing changes, so nothing is written or
        // requested.
        if (ip == status.ip && status.needCheck) {
            // ip not change
            return
        }

        status = status.copy(ip = ip, needCheck = true)
        kv.write(KV_KEY_STATUS, kv.codecOf(KfcAudioStatus.serializer()), status, null)

        // If a check is already running or waiting, no new request starts here; the next checkNow
        // picks up the new ip from status.
        requestSpeakerInfo()
    }

    /**
     * Takes the speaker ip from the part after "#kMusicIp#".
     */
    fun updateFromUrl(url: String) {
        val split = url.split("#kMusicIp#")
        if (split.size > 1) {
            updateRemoteIp(split[1])
        }
    }

    private fun requestSpeakerInfo() {
        if (!status.needCheck) {
            return
        }

        // Requires an ip, and at most one request or timer at a time.
        if (checkTask == null && status.ip.isNotEmpty()) {
            checkTask = SpeakerConnection.GetInfoRequest(SpeakerConnection(status.ip)).makeRequest(
                { remoteInfo, error -> onSpeakerInfoResult(remoteInfo, error) },
                config = ApiRequest.directConfig(),
            )
        }
    }

    /**
     * A call that does not change needCheck is ignored entirely, including its ip.
     */
    private fun updateNeedCheck(needCheck: Boolean, ip: String = "") {
        if (status.needCheck == needCheck) {
            return
        }

        status = if (ip.isEmpty()) {
            status.copy(needCheck = needCheck)
        } else {
            status.copy(needCheck = needCheck, ip = ip)
        }
        kv.write(KV_KEY_STATUS, kv.codecOf(KfcAudioStatus.serializer()), status, null)

        // The pending request or timer is dropped, so turning checking on again starts a fresh
        // check at once, and turning it off leaves nothing scheduled.
        checkTask?.cancel()
        checkTask = null
        if (needCheck) {
            checkNow()
        }
    }

    /**
     * A read error is only printed; with no stored status, the in-memory default stays and no
     * check starts.
     */
    private fun didReadStatus(status: KfcAudioStatus?, err: Throwable?) {
        if (err != null) {
            err.printStackTrace()
        }

        if (status != null) {
            this.status = status
            requestSpeakerInfo()
        }
    }

    private fun onSpeakerInfoResult(speakInfo: SpeakInfo?, err: Throwable?) {
        if (err != null) {
            // A failure is reported only on a change from ok to failed, so repeated failures add
            // no further reports.
            if (status.ok) {
                val msg = "connect-error/${err.message}"
                status = status.copy(ok = false, errorInfo = msg)
                kv.write(KV_KEY_STATUS, kv.codecOf(KfcAudioStatus.serializer()), status, null)

                buildReport()
            }
        } else if (speakInfo != null) {
            val oldInfo = status.lastSpeakerInfo
            val oldStatus = status.errorInfo

            val msg = "ok/ok"
            status = status.copy(ok = true, errorInfo = msg, lastSpeakerInfo = speakInfo)
            kv.write(KV_KEY_STATUS, kv.codecOf(KfcAudioStatus.serializer()), status, null)

            // Report when anything visible changes, when errorInfo was not "ok/ok" before (such as
            // after a connect-error), or when uptime or streamDuration drift by more than
            // 7,200,000 or 1,800,000 from the stored values.
            if (
                speakInfo.streaming != oldInfo.streaming ||
                status.errorInfo != oldStatus ||
                speakInfo.model != oldInfo.model ||
                speakInfo.appVersion != oldInfo.appVersion ||
                speakInfo.romVersion != oldInfo.romVersion ||
                speakInfo.volume != oldInfo.volume ||
                abs(speakInfo.uptime - oldInfo.uptime) > 7200 * 1000 ||
                abs(speakInfo.streamDuration - oldInfo.streamDuration) > 1800 * 1000
            ) {
                buildReport()
            }
        }

        // Runs after every result, success or error, so checking repeats every 60,000 ms until
        // updateNeedCheck or stop cancels it.
        checkTask = AppContext.defaultExecutor().postTaskDelayed(SupplierTask(::checkNow), 1000 * 60L)
    }

    /**
     * Clears the finished timer first; otherwise requestSpeakerInfo would see checkTask set and
     * skip the request.
     */
    private fun checkNow() {
        checkTask = null
        requestSpeakerInfo()
    }

    /**
     * Builds one report from the current status; stream time and uptime are divided by 1000 before
     * sending.
     */
    private fun buildReport() {
        val report = JSONObject()
        report.put("time", System.currentTimeMillis() / 1000)
        if (status.ok) {
            report.put("error_info", "ok/ok")
        } else {
            report.put("error_info", status.errorInfo)
        }

        val note = JSONObject()
        val speakerInfo = status.lastSpeakerInfo
        note.put("box_model", speakerInfo.model)
        note.put("box_volume", speakerInfo.volume)
        note.put("box_rom_version", speakerInfo.romVersion)
        note.put("box_app_version", speakerInfo.appVersionName)
        note.put("box_streaming", speakerInfo.streaming)
        note.put("box_stream_time", speakerInfo.streamDuration / 1000)
        note.put("box_stream_fix", speakerInfo.streamFix)
        note.put("box_uptime", speakerInfo.uptime / 1000)

        report.put("app_name", "com.dorsazo.player")
        report.put("version", AppContext.versionName())
        report.put("ip", status.ip)
        report.put("note", note)

        appendReport(report)
    }

    /**
     * Runs when the wait timer fires; clearing reportTask lets scheduleUpload get past its guard.
     */
    private fun delayReport() {
        reportTask?.cancel()
        reportTask = null
        scheduleUpload()
    }

    private fun appendReport(report: JSONObject) {
        // The array is created lazily, so pendingJson stays null until a report exists.
        val pending = pendingJson ?: JSONArray()
        pendingJson = pending
        pending.put(report)

        scheduleUpload()
    }

    private fun scheduleUpload() {
        if (reportTask != null) {
            return
        }

        // Example: last upload at 100,000 and now 130,000 gives elapsed 30,000, so the timer waits
        // 30,000 more; with lastReportTime 0, only the first minute after boot waits.
        val elapsedNow = SystemClock.elapsedRealtime()
        val elapsed = elapsedNow - lastReportTime
        if (elapsed < 60 * 1000) {
            // not report so frequently, wait a minute
            val wait = 60 * 1000 - elapsed
            val task = SupplierTask(::delayReport)
            reportTask = AppContext.defaultExecutor().postTaskDelayed(task, wait)
            return
        }

        val sid = if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            val mainId = ScreenManager.getInstance().screenId
            // With no main screen id yet, the function returns without a timer, so queued reports
            // wait for the next appendReport.
            if (mainId <= 0) {
                return
            }
            mainId
        } else {
            screenId
        }

        val currentPending = pendingJson ?: return
        // The time is set before sending, so the next batch waits a minute from this attempt,
        // whether it succeeds or fails.
        lastReportTime = elapsedNow
        pendingJson = null

        // On success, the sent batch is simply dropped.
        reportTask = UploadJsonRequest(sid, currentPending).makeRequest({ result, error ->
            if (error != null) {
                // A failed batch is queued again ahead of any reports added meanwhile.
                pendingJson?.let { newer ->
                    for (i in 0 until newer.length()) {
                        currentPending.put(newer.get(i))
                    }
                }
                pendingJson = currentPending
            }
            onUploadFinished()
        })
    }

    /**
     * Clearing reportTask before rescheduling lets reports queued during the upload, or a failed
     * batch, go out in the next minute window.
     */
    private fun onUploadFinished() {
        reportTask = null
        scheduleUpload()
    }
}
