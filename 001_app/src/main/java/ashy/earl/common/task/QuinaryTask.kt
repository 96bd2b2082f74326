/*
 * Holds a five-argument function with its five constructor arguments, and execute applies them in
 * order. Tracking through IpcCallTask.Tracker is set in trace only if IpcCallTask.enabled is true
 * at construction.
 */
package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink5

class QuinaryTask<P1, P2, P3, P4, P5, R>(
        mFunction: (P1, P2, P3, P4, P5) -> R,
        arg1: P1,
        arg2: P2,
        arg3: P3,
        arg4: P4,
        arg5: P5
) : IpcResultSink5<P1, P2, P3, P4, P5, R>()
{
    private val function = mFunction
    private var arg1: P1 = arg1
    private var arg2: P2 = arg2
    private var arg3: P3 = arg3
    private var arg4: P4 = arg4
    private var arg5: P5 = arg5

    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    override fun execute() = function(arg1, arg2, arg3, arg4, arg5)

    override fun toString() = IpcCallTask.funcToString(function)
}
