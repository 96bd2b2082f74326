/*
 * Binds a two-argument function and two stored arguments as an IpcResultSink. execute applies the
 * stored pair, invokeWith applies values given by the caller, and setArgs replaces the pair used
 * by later execute calls. If IpcCallTask.enabled is set at construction, the function's tracker
 * result goes into trace.
 */
package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink

class BinaryTask<P1, P2, R>(
        mFunction: (P1, P2) -> R,
        arg1: P1,
        arg2: P2
) : IpcResultSink<P1, P2, R>()
{
    private val function = mFunction
    private var arg1: P1 = arg1
    private var arg2: P2 = arg2

    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    override fun execute() = function(arg1, arg2)

    override fun invokeWith(value1: P1, value2: P2) = function(value1, value2)

    override fun setArgs(newArg1: P1, newArg2: P2)
    {
        arg1 = newArg1
        arg2 = newArg2
    }

    override fun toString() = IpcCallTask.funcToString(function)
}
