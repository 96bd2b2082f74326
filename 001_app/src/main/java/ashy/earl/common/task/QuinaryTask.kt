package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink5

class QuinaryTask(
        mFunction: (Any?, Any?, Any?, Any?, Any?) -> Any?,
        arg1: Any?,
        arg2: Any?,
        arg3: Any?,
        arg4: Any?,
        arg5: Any?
) : IpcResultSink5()
{
    private val function = mFunction
    private var arg1: Any? = arg1
    private var arg2: Any? = arg2
    private var arg3: Any? = arg3
    private var arg4: Any? = arg4
    private var arg5: Any? = arg5

    /**
     * Tracking is decided once, from IpcCallTask.enabled at construction.
     */
    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    /**
     * Nothing here reassigns the arguments, so every call uses the constructor values.
     */
    override fun execute() = function(arg1, arg2, arg3, arg4, arg5)

    override fun toString() = IpcCallTask.funcToString(function)
}
