/*
 * Keeps a cache directory of converted documents and runs conversion workers from a queue one at a
 * time. init posts initDir to a background executor, and its result goes to didInit, which merges
 * the surviving cache records into usedInfos, marks the manager as initialised and calls
 * scheduleKillService. scheduleKillService is the single scheduling point: it starts the queue
 * head when no worker is running, or posts a delayed killService once the queue is empty. A worker
 * reports its end through jobListener, which moves the work to the main executor, where jobFinish
 * drops the worker from the queue and calls scheduleKillService again.
 */
package app.talrotor

import android.util.Log
import app.cache2.CacheManager2
import app.core.BaseService
import app.core.Logger2
import com.dorsazo.player.base.app.AppContext
import app.dorsazo.client.HistoryStore
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import ashy.earl.common.task.UnaryTask
import com.dorsazo.player.base.app.AppBase
import ipc.aidl.IConvertCallback
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

class DocumentConvertManager private constructor() : AppBase() {
    private val taskExecutor: TaskExecutor = AppContext.backgroundExecutor()

    /**
     * Generation counter restored from the store in initDir; it falls back to 1 when the stored
     * string is missing or not a number.
     */
    private var usedMark = 1L
    private var worker: BaseWorker? = null
    private val cacheDir = File(AppContext.getContext().filesDir, "doc_convert_cache")
    private val preferences: HistoryStore = HistoryStore.getInstance()
    private val usedInfos = hashMapOf<String, ConvertInfo>()
    /**
     * While worker is non-null it is the head of this list, and it stays there until jobFinish
     * removes it.
     */
    private val queue = arrayListOf<BaseWorker>()
    /**
     * The delayed killService post; non-null means one is already scheduled, so an empty queue
     * never schedules a second one.
     */
    private var pendingTask: Task? = null

    private fun initDir(): HashMap<String, ConvertInfo> {
        val savedInfos: List<ConvertInfo> =  preferences.getObject(
            "doc_convert_used_infos",
            preferences.codec(ListSerializer(ConvertInfo.serializer())))
                ?: emptyList()

        usedMark = preferences.getString("doc_convert_used_mark") ?.toLongOrNull() ?: 1
        // Sized so every saved record fits under the 0.75 load factor without rehashing, e.g. 30
        // records give 30 / 0.75 + 1 = 41, and anything smaller is raised to 16.
        val usedInfoMap = LinkedHashMap<String, ConvertInfo>(
            (savedInfos.size / 0.75f + 1f).toInt().coerceAtLeast(16)
        )
        // Records that share a name collapse to the last one in the saved list.
        savedInfos.forEach { usedInfoMap[it.name] = it }
        val result = HashMap<String, ConvertInfo>()
        // A missing directory makes listFiles return null, which ends up as an empty list and
        // removes nothing.
        val validFiles = cacheDir.listFiles()
            ?.asSequence()
            ?.mapNotNull {file ->
                val fileInfo = usedInfoMap[file.name]
                // A cache entry is deleted if it is a temporary file, has no record, has a zero
                // usedMark, or its length differs from the recorded size (e.g. 2048 bytes on disk
                // against 1024 recorded).
                if (file.name.contains("-tmp") ||
                    fileInfo == null ||
                    fileInfo.usedMark == 0L ||
                    file.length() != fileInfo.size) {
                    deleteRecursively(file)
                    null
                } else {
                    result[file.name] = fileInfo
                    file.name
                }
            }?.toList().orEmpty()
        // The saved list is rewritten only when the counts differ, e.g. 5 saved records with 3
        // files kept writes back those 3.
        if (result.size != savedInfos.size) {
            preferences.putObject(
                "doc_convert_used_infos",
                preferences.codec(ListSerializer(ConvertInfo.serializer())),
                result.values.toList(),
                null
            )
        }
        // The directory is created after the cleanup so that later writes have a place to go;
        // failing to create it is only logged.
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                if (Logger2.isLoggable("DocumentConvert", Log.ERROR)) {
                    Logger2.error("DocumentConvert", null, "Can't create dir: $cacheDir")
                }
            }
        }
        return result
    }

    /**
     * Children are deleted first because File.delete fails on a directory that is not empty; the
     * debug line is logged even when a delete fails.
     */
    private fun deleteRecursively(file: File) {
        if (!file.exists()) return
        when {
            file.isFile -> file.delete()
            file.isDirectory -> {
                file.listFiles()?.forEach { deleteRecursively(it) }
                file.delete()
            }
        }
        Logger2.debug("DocumentConvert", "cleanup- delete $file")
    }

    private fun didInit(map: HashMap<String, ConvertInfo>?, t: Throwable?) {
        // A null map leaves usedInfos unchanged, and initialisation is marked either way.
        map?.let { usedInfos.putAll(it) }
        markInited()
        scheduleKillService()
    }

    /**
     * Binder callbacks arrive off the main thread, so the result is posted to the main executor
     * and queue and worker are only touched there.
     */
    private val jobListener = object :  IConvertCallback.Stub() {
        override fun onConvertResult(taskId: String?) {
            AppContext.mainExecutor().postTask(UnaryTask(::jobFinish, taskId))

        }
    }

    private fun jobFinish(taskId: String?) {
        // The running job is done: it leaves the queue before the next one starts.
        worker?.let { queue.remove(it) }
        worker = null
        scheduleKillService()
    }

    /**
     * Only clears the marker, so that a queue that empties later can schedule a new one.
     */
    private fun killService() {
        pendingTask = null
    }

    /**
     * Does nothing before initialisation; the idle delay is 10 * 1000 ms, i.e. 10 seconds.
     */
    private fun scheduleKillService() {
        if (!isInited()) return
        if (queue.isEmpty()) {
            if (pendingTask != null) return
            pendingTask = AppContext.mainExecutor()
                .postTaskDelayed(SupplierTask(::killService), 10 * 1000L)
        } else {
            // New work cancels any pending idle post.
            pendingTask?.cancel()
            pendingTask = null
            // The head of the queue runs unless it already does; it reports its end through
            // jobListener.
            if (worker == null) {
                val next = queue[0]
                worker = next
                next.execute(jobListener)
            }
        }
    }

    /**
     * Subclasses must invoke the callback when they finish, because worker stays set, and the rest
     * of the queue waits, until jobFinish runs.
     */
    private abstract class BaseWorker: BaseService<Any>(null as String?, null, null) {
        abstract fun execute(callback: IConvertCallback)
    }

    /**
     * The fixed SerialName keeps the stored records readable under that name, and a record with
     * the default usedMark of 0 is discarded by initDir.
     */
    @Serializable
    @SerialName("ashy.earl.player_normal.app.DocumentConvertManager.ConvertInfo")
    internal data class ConvertInfo(
        val name: String,
        val uri: String,
        val size: Long,
        val usedMark: Long = 0
    )

    override fun init() {
        taskExecutor.postTask(SupplierTask(::initDir).setCallback(::didInit))
    }

    override fun start() {
        initAfter(CacheManager2.getInstance())
    }

    companion object {
        /**
         * The default lazy is synchronized, so there is only one instance per process.
         */
        private val instanceLazy: Lazy<DocumentConvertManager> = lazy { createInstance() }

        private fun createInstance(): DocumentConvertManager {
            return DocumentConvertManager()
        }

        @JvmStatic
        fun getInstance(): DocumentConvertManager {
            return instanceLazy.value
        }
    }
}
