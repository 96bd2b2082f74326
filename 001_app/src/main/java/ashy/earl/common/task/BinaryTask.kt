package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink

class BinaryTask(
        mFunction: (Any?, Any?) -> Any?,
        arg1: Any?,
        arg2: Any?
) : IpcResultSink()
{
    private val function = mFunction
    private var arg1: Any? = arg1
    private var arg2: Any? = arg2

    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    override fun execute() = function(arg1, arg2)

    /**
     * Uses the given values. The stored arguments are left unchanged.
     */
    override fun invokeWith(value1: Any?, value2: Any?) = function(value1, value2)

    /**
     * Both stored arguments are replaced together, and later execute calls use them.
     */
    override fun setArgs(newArg1: Any?, newArg2: Any?)
    {
        arg1 = newArg1
        arg2 = newArg2
    }

    override fun toString() = IpcCallTask.funcToString(function)
}
