package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink1

class UnaryTask(
        mFunction: (Any?) -> Any?,
        arg: Any?
) : IpcResultSink1()
{
    private val function = mFunction
    private var arg: Any? = arg

    init {
        // trace is set only while IpcCallTask.enabled is true at construction.
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    override fun execute() = function(arg)

    /**
     * Uses the given value. The stored arg is neither read nor changed.
     */
    override fun invokeWith(value: Any?) = function(value)

    /**
     * Replaces the argument that later execute calls use.
     */
    override fun setArgs(newArg: Any?)
    {
        arg = newArg
    }

    override fun toString() = IpcCallTask.funcToString(function)
}
