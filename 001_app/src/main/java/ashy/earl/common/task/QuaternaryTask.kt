package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink4

class QuaternaryTask(
        mFunction: (Any?, Any?, Any?, Any?) -> Any?,
        arg1: Any?,
        arg2: Any?,
        arg3: Any?,
        arg4: Any?
) : IpcResultSink4()
{
    private val function = mFunction
    private var arg1: Any? = arg1
    private var arg2: Any? = arg2
    private var arg3: Any? = arg3
    private var arg4: Any? = arg4

    /**
     * Tracking is decided once, at construction.
     */
    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    /**
     * Nothing here reassigns the arguments, so every call repeats the constructor values.
     */
    override fun execute() = function(arg1, arg2, arg3, arg4)

    override fun toString() = IpcCallTask.funcToString(function)
}
