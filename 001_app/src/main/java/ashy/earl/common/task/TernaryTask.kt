/*
 * Binds a three-argument function to three arguments given at construction, which execute passes
 * in order. If IpcCallTask.enabled is true at that time, trace gets the function's tracker result.
 */
package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink3

class TernaryTask<P1, P2, P3, R>(
        mFunction: (P1, P2, P3) -> R,
        arg1: P1,
        arg2: P2,
        arg3: P3
) : IpcResultSink3<P1, P2, P3, R>()
{
    private val function = mFunction
    private var arg1: P1 = arg1
    private var arg2: P2 = arg2
    private var arg3: P3 = arg3

    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    override fun execute() = function(arg1, arg2, arg3)

    override fun toString() = IpcCallTask.funcToString(function)
}
