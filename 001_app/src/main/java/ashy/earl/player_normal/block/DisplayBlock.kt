/*
 * Base lifecycle for a view block shown inside a RotationLayout. attach stores the callback,
 * container and attributes, then calls the subclass hook. The subclass calls schedulePrepare when
 * it is ready, which posts a single onPrepare to the app task executor. start runs onStart only
 * after that, and release tears everything down.
 */
package ashy.earl.player_normal.block

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.player_normal.util.RotationLayout
import app.callback.BlockCallback
import app.core.Logger2

/**
 * A non-null listener means attached. control, release and start throw without it, and attach
 * throws with it.
 */
abstract class DisplayBlock(private val tag: String) {
    protected var layout: RotationLayout? = null
    private var listener: BlockCallback? = null
    private var task: Task? = null
    private val attributes = HashMap<String, Any>()
    private var prepared: Boolean = false
    val instanceId = "$tag-${hashCode()}"
    val layout_: RotationLayout? get() = layout

    /**
     * The typed getters fall back to the default when a value has the wrong type, so attrInt on a
     * stored Float returns vDef.
     */
    fun attrBool(name: String, vDef: Boolean = false) =
        attr(name)?.let { it as? Boolean } ?: vDef

    fun attrFloat(name: String, vDef: Float = 0F) =
        attr(name)?.let { it as? Float } ?: vDef

    fun attrInt(name: String, vDef: Int = 0) =
        attr(name)?.let { it as? Int } ?: vDef

    fun attr(name: String): Any? = attributes[name]

    fun getAttr(name: String): Any? = attr(name)

    fun attrStr(name: String, vDef: String? = null) =
        attr(name)?.let { it as? String } ?: vDef

    fun control(action: String, obj: Any? = null) {
        if (listener == null) throw RuntimeException("Already released")
        onControl(action, obj)
    }

    protected open fun onControl(action: String, obj: Any?) { }

    fun attach(container: RotationLayout, cb: BlockCallback, attr: Map<String, Any>) {
        if (listener != null) throw RuntimeException("Already prepare")
        listener = cb
        layout = container
        // Incoming values overwrite same-named entries. onAttach runs afterwards, so subclasses
        // see them and can add their own with putAttr.
        attributes.putAll(attr)

        onAttach(container)
    }

    protected abstract fun onAttach(container: RotationLayout)

    protected fun putAttr(name: String, obj: Any) {
        attributes[name] = obj
    }

    fun release() {
        if (listener == null) throw RuntimeException("Already released")
        // The listener is cleared before onRelease, so events, errors or schedulePrepare from
        // inside onRelease are dropped.
        listener = null

        onRelease()

        attributes.clear()
        layout?.removeAllViews()
        layout = null
        // Cancelling drops a pending onPrepare, and resetting prepared makes a later attach
        // prepare again.
        task?.cancel()
        task = null
        prepared = false
    }

    protected abstract fun onRelease()

    fun start() {
        if (listener == null) throw RuntimeException("Not prepare!")
        if (!prepared) {
            if (Logger2.isLoggable("TAG", Log.ERROR)) Logger2.error("TAG", null, "start before prepared")
            return
        }

        onStart()
    }

    protected abstract fun onStart()

    protected fun notifyEvent(event: String, obj: Any? = null) {
        val cb = listener ?: return
        cb.onEvent(this, event, obj)
    }

    protected fun notifyError(info: String, err: Any? = null) {
        val cb = listener ?: return
        // The task is cancelled but left set, so a later schedulePrepare will not post onPrepare
        // again until release.
        task?.cancel()
        cb.onError(this, info, err)
    }

    /**
     * prepared is set on every call, but only the first call posts onPrepare. Three preview-ready
     * reports therefore deliver onPrepare once.
     */
    @Synchronized
    protected fun schedulePrepare() {
        val cb = listener ?: return
        prepared = true
        if (task != null) return
        task = AppContext.taskExecutor().postTask(UnaryTask(cb::onPrepare, this))
    }

    companion object
}
