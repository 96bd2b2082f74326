/*
 * Tracks one outgoing call from IpcInvoker. The task and executor are fixed at creation; result
 * and error are filled in only for synchronous callers, before notifyAll on this object.
 */
package ashy.earl.ipc;

import ipc.IpcCallTask;
import ashy.earl.common.task.TaskExecutor;

public class PendingCall {
    public final IpcClosure closure;
    /**
     * Stays null for asynchronous calls and for non-IpcException errors.
     */
    public IpcException error;
    public final TaskExecutor executor;
    /**
     * A null task means a synchronous call whose result is stored here instead.
     */
    public final IpcCallTask resultCallback;
    public Object result;

    public PendingCall(IpcCallTask callback, IpcClosure closure, TaskExecutor executor) {
        this.resultCallback = callback;
        this.closure = closure;
        this.executor = executor;
    }
}
