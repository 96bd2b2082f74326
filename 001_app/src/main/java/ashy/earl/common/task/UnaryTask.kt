/*
 * Binds a one-argument function to a stored argument. execute uses the stored value, invokeWith a
 * value from the caller, and setArgs replaces the stored value. trace is set only while
 * IpcCallTask.enabled holds at construction.
 */
package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink1

class UnaryTask<P, R>(
        mFunction: (P) -> R,
        arg: P
) : IpcResultSink1<P, R>()
{
    private val function = mFunction
    private var arg: P = arg

    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    override fun execute() = function(arg)

    override fun invokeWith(value: P) = function(value)

    override fun setArgs(newArg: P)
    {
        arg = newArg
    }

    override fun toString() = IpcCallTask.funcToString(function)
}
