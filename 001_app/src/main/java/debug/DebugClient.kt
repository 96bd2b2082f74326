/*
 * Watches for stalls and reports them. A main-thread heartbeat re-arms a background timer, so a
 * main thread that stays blocked past the timeout produces an ANR report. Callers can also arm
 * per-object stage timers, which report a hang with the blocked thread's stack unless they are
 * cancelled first. Reports go to the debug service module when checkVersion allows, and every
 * detection also reaches the AnrListener given to start. The module is registered with
 * DorsazoServerClient only when the server is not an old version, and this is re-evaluated
 * whenever the server package changes.
 */
package debug

import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import app.core.Logger2
import app.core.PackageMonitor
import app.core.StringUtils
import remote.DebugCallback
import remote.DebugService
import app.dorsazo.ipc.IDorsazoService

class DebugClient private constructor() : ServiceModule<DebugService>("debug") {
    companion object {
        /**
         * Renders each frame on its own line prefixed with " at "; an empty array yields an empty
         * string.
         */
        fun formatStack(traces: Array<StackTraceElement>): String {
            val str = StringBuilder()
            for (stackTraceElement in traces) {
                str.append(" at ").append(stackTraceElement).append("\n")
            }
            return str.toString()
        }

        /**
         * Created on first access; Kotlin's default lazy is synchronized, so concurrent
         * getInstance calls share one instance.
         */
        private val singleton: DebugClient by lazy {
            DebugClient()
        }

        @JvmStatic
        fun getInstance(): DebugClient {
            return singleton
        }
    }

    /**
     * Re-checks IPC registration whenever the server package changes; the init block adds it only
     * outside the server process.
     */
    private val hangCallback = PackageMonitor.Listener { updateImpl("server-pkg-changed") }
    /**
     * True while this module is registered with DorsazoServerClient; it keeps updateImpl from
     * registering twice.
     */
    private var ipcActive = false

    /**
     * One armed stage timer. It records the thread that called postHang, so didHang later dumps
     * that thread's stack as it stands when the timer fires.
     */
    private class Hang(val obj: Any, val stage: String, val extras: HashMap<String, Any>?) {
        val thread: Thread = Thread.currentThread()
        private val stack = thread.stackTrace.drop(4)
        /**
         * Delayed didHang task, cancelled when the same key is reposted or cancelled.
         */
        var task: Task? = null
    }

    /**
     * Pending background ANR check; each heartbeat cancels it and replaces it.
     */
    private var anrTask: Task? = null
    private var listener: AnrListener? = null
    /**
     * Armed hang timers keyed by the caller's object through equals and hashCode; guarded by this
     * instance's monitor.
     */
    private val pending = HashMap<Any, Hang>()

    /**
     * Runs on the background executor when no heartbeat has cancelled it within 10 seconds. The
     * listener is notified even when AppContext says ANRs are ignored; only the signal and the
     * service report are suppressed.
     */
    private fun anr() {
        val thread = Looper.getMainLooper().thread
        val stack = thread.stackTrace
        val stacks = formatStack(stack)
        val message = "ANR detected, stack:$stacks"
        if (Logger2.isLoggable("DebugClient", Log.ERROR)) {
            Logger2.error("DebugClient", null, message)
        }
        val map = mapOf("stacks" to stacks)
        // Uses the main thread's stack captured above. For example, a top frame of native
        // MediaPlayer._reset yields media-player-release, and an unclassified stack falls back to
        // the event name anr.
        val stage = classifyStack(stack)
        if (!AppContext.isAnrIgnored()) {
            // SIGQUIT makes the runtime dump the stacks of all threads
            Process.sendSignal(Process.myPid(), Process.SIGNAL_QUIT)
            val module = this.module
            if (module != null && checkVersion("reportHang", 20005600)) {
                if (stage == null) {
                    module.reportEvent("anr", map)
                } else {
                    module.reportEvent(stage, map)
                }
            }
        }
        if (stage == null) {
            this.listener?.onEvent("anr", thread, map)
        } else {
            this.listener?.onEvent(stage, thread, map)
        }
    }

    /**
     * Elapsed-realtime time of the last heartbeat; it stays -1 until start runs.
     */
    private var lastAliveTime = -1L
    /**
     * Classifies a stuck stack by its top frame only, plus the caller frame for Object.wait.
     * Returns null for an empty stack, a non-native MediaPlayer frame or anything unmatched; any
     * other native MediaPlayer method counts as media-player-using.
     */
    private fun classifyStack(stack: Array<StackTraceElement>): String? {
        if (stack.isEmpty()) return null
        val st = stack[0]
        if (st.className == "android.media.MediaPlayer") {
            if (!st.isNativeMethod || st.methodName == null) return null
            when (st.methodName) {
                "_release",
                "_releaseDrm",
                "_reset" -> {
                    return "media-player-release"
                }
                "_prepare",
                "_prepareDrm",
                "native_setup" -> {
                    return "media-player-create"
                }
                else -> {
                    return "media-player-using"
                }
            }
        } else if (st.className == "java.lang.Object" && st.methodName == "wait" && stack.size >= 2) {
            val pre = stack[1]
            when (pre.fileName) {
                "ExoPlayerImplInternal.java" -> {
                    return "media-player-release"
                }
            }
            when (pre.methodName) {
                "stopAndRelease" -> {
                    return "media-player-release"
                }
            }
        }
        return null
    }

    /**
     * Fires on the background executor when a stage was not cancelled in time. The entry is
     * removed first, so a later cancelHang for the same key does nothing.
     */
    private fun didHang(obj: Hang) {
        synchronized(this) {
            pending.remove(obj.obj)
        }
        val stack = obj.thread.stackTrace
        val stacks = formatStack(stack)
        val msg = "DebugClient~ hang[${obj.stage}] detected at ${obj.thread}, stack trace: $stacks"
        if (Logger2.isLoggable("debug", Log.ERROR)) {
            Logger2.error("debug", null, msg)
        }
        // When extras were given, stacks is written into the caller's own map, and it is added
        // only when the event is reported to the service.
        val map = obj.extras ?: HashMap()
        val debug = module
        if (debug != null && checkVersion("reportHang", 20005700)) {
            map["stacks"] = stacks
            debug.reportEvent(obj.stage, map)
        }
        this.listener?.onEvent(obj.stage, obj.thread, map)
    }

    /**
     * Example: a beat at t=0 arms the check for t=10000 and schedules the next beat for t=5000,
     * which cancels that check. A main thread blocked for longer than about ten seconds lets anr
     * run, and the next beat that does run arms a fresh check.
     */
    private fun mainThreadAlive() {
        lastAliveTime = SystemClock.elapsedRealtime()
        // Heartbeat on the main thread; if the next beat does not cancel the background check in time, an ANR is reported
        AppContext.mainTaskExecutor().postTaskDelayed(SupplierTask(this::mainThreadAlive), 5000)
        this.anrTask?.cancel()
        this.anrTask = AppContext.bgTaskExecutor().postTaskDelayed(SupplierTask(this::anr), 10000)
        if (checkVersion("reportAlive", 20005700)) {
            val debug = module
            debug?.reportAliveTime(lastAliveTime)
        }
    }

    /**
     * Called from init and on server package changes, with from naming the trigger for the log. An
     * old-version server forces unregistering; otherwise registration happens only once.
     */
    private fun updateImpl(from: String) {
        val client = DorsazoServerClient.getInstance()
        if (client.isOldVersion) {
            client.unregisterModule(this)
            ipcActive = false
            val msg = "DebugClient~ updateImpl use old im impl by $from"
            if (Logger2.isLoggable("debug", Log.DEBUG)) {
                Logger2.debug("debug", null, msg)
            }
            return
        }
        if (ipcActive) return
        client.registerModule(this)
        ipcActive = true
        val msg = "DebugClient~ updateImpl use ipc im impl by $from"
        if (Logger2.isLoggable("debug", Log.DEBUG)) {
            Logger2.debug("debug", null, msg)
        }
    }

    /**
     * When a service binding arrives and the module is available, registers clientCallback with
     * it; a null binding is ignored.
     */
    override fun onServiceChanged(change: IDorsazoService?) {
        if (change == null) return
        val module = this.module
        if (module == null) return
        module.registerCallback(clientCallback, 2)
    }

    /**
     * Empty callback stub; it overrides nothing and serves only as the object registered with the
     * service.
     */
    private val clientCallback = object : DebugCallback.Stub() {
    }

    /**
     * Property initializers declared above, including clientCallback and pending, run before this
     * block, so they are already set when its code executes.
     */
    init {
        DorsazoServerClient.runOnMainThread {
            if (!DorsazoServerClient.isServerProcess) {
                DorsazoServerClient.getInstance().addServerPkgListener(hangCallback)
            }
            updateImpl("init")
        }
    }

    override fun asInterface(binder: IBinder): DebugService {
        return DebugService.Stub.asInterface(binder)
    }

    /**
     * Arms a hang timer with the default 5000 ms delay.
     */
    fun reportStage(obj: Any, stage: String) {
        postHang(obj, stage)
    }

    fun reportStageDelayed(obj: Any, stage: String, delayMillis: Long) {
        postHang(obj, stage, delayMillis)
    }

    /**
     * Re-posting a key that is already pending cancels its timer and restarts the clock with the
     * new stage. With defaults, stage A at t=0 followed by B at t=3000 reports B at t=8000 unless
     * cancelled. Callers arm a timer before a risky step and call cancelHang after it.
     */
    @Synchronized
    fun postHang(obj: Any, stage: String, delayMillis: Long = 5000, extras: HashMap<String, Any>? = null) {
        val old = pending.remove(obj)
        old?.task?.cancel()
        val newObj = Hang(obj, stage, extras)
        newObj.task = AppContext.bgTaskExecutor().postTaskDelayed(UnaryTask(this::didHang, newObj), delayMillis)
        pending[obj] = newObj
    }

    /**
     * Disarms the timer for obj; unknown keys are ignored.
     */
    @Synchronized
    fun cancelHang(obj: Any) {
        val old = pending.remove(obj) ?: return
        old.task?.cancel()
    }

    /**
     * Sets the listener and starts the heartbeat chain from the current thread; mainThreadAlive
     * posts all later beats to the main executor.
     */
    fun start(listener: AnrListener?) {
        StringUtils.ensureInit()
        this.listener = listener
        mainThreadAlive()
    }
}
