/*
 * Wraps a no-argument function that execute calls. trace is set from IpcCallTask.Tracker only when
 * tracking is enabled.
 */
package ashy.earl.common.task

import ipc.IpcCallTask
import ipc.IpcResultSink0

class SupplierTask<R>(mFunction: () -> R) : IpcResultSink0<R>()
{
    private val function = mFunction

    init {
        if (IpcCallTask.enabled) {
            super.trace = IpcCallTask.Tracker.track(mFunction)
        }
    }

    override fun execute() = function()

    override fun toString() = IpcCallTask.funcToString(function)
}
