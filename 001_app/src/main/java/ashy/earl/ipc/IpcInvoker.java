/*
 * Matches calls and replies between two processes. invokeIpcMethod gives each outgoing call a
 * process-wide request id and stores a PendingCall under that id before delivering it through a
 * PeerCallback. invokeByPeer handles every incoming closure. For a request, it looks up the method
 * registered under that id and runs the task built by createCallback, either on the registered
 * executor or in place. For a response, it finds the PendingCall by request id and either hands
 * (result, error) to the caller's task or stores them and wakes threads waiting on the
 * PendingCall. Both maps are guarded by this instance's monitor.
 */
package ashy.earl.ipc;

import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.CacheTask;
import app.task.Callback;
import app.task.EventHandler;
import app.task.EventUtils;
import app.task.SyncMethod;
import ipc.IpcCallTask;
import ipc.IpcResultSink;
import app.task.ReceiveEvent;

import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.task.closure.Closure1;
import ashy.earl.task.closure.Closure2;
import ashy.earl.task.closure.Closure3;
import ashy.earl.task.closure.Closure4;
import ashy.earl.task.closure.Params;

import java.util.Locale;

public class IpcInvoker {
    private static final String TAG = "IpcInvoker";
    /**
     * The counter is static, so request ids are unique across every invoker in the process. After
     * Integer.MAX_VALUE, it wraps to Integer.MIN_VALUE.
     */
    private static int sRequestCounter = 0;
    /**
     * Keyed by request id. An entry is removed when its reply is handled or when delivery fails.
     */
    private SparseArray<PendingCall> pendingCalls = new SparseArray();
    /**
     * Keyed by method id. SparseArray.put replaces, so registering the same id again overrides the
     * earlier entry.
     */
    private SparseArray<RegisteredMethod> registeredMethods = new SparseArray();

    /**
     * In IpcService, this is a ClientCallback that forwards to the client's IIpcCallback.send.
     */
    public interface PeerCallback {
        void deliver(IpcClosure closure) throws RemoteException;
    }

    private static class RegisteredMethod {
        public final EventUtils target;
        public final TaskExecutor executor;
        public final int methodId;
        public final Object receiver;

        private RegisteredMethod(int methodId, EventUtils target, Object receiver, TaskExecutor executor) {
            this.methodId = methodId;
            this.target = target;
            this.receiver = receiver;
            this.executor = executor;
        }
    }

    private synchronized PendingCall getPendingCall(int requestId) {
        return this.pendingCalls.get(requestId);
    }

    /**
     * Returns the current value and then increments it, so the first call returns 0 and the next
     * returns 1.
     */
    private static synchronized int nextRequestId() {
        int i;
        synchronized (IpcInvoker.class) {
            i = sRequestCounter;
            sRequestCounter = i + 1;
        }
        return i;
    }

    /**
     * The task class is chosen by payload arity, and the caller is cast to the type that arity
     * expects. For example, a Closure3 of (a, b, c) becomes a CacheTask over an EventHandler with
     * those three values. A target registered with a different type throws ClassCastException.
     * Unknown Params types give null.
     */
    private IpcCallTask createCallback(IpcClosure captain, EventUtils caller, Object receiver) {
        Params closure = captain.params;
        if (closure == null) {
            return new CacheTask((AsyncMethod) caller, receiver, captain);
        }
        if (closure instanceof Closure1) {
            return new Callback((AsyncCallback) caller, receiver, captain, ((Closure1) closure).p1);
        }
        if (closure instanceof Closure2) {
            Closure2 closure2 = (Closure2) closure;
            return new CacheTask((ReceiveEvent) caller, receiver, captain, closure2.p1, closure2.p2);
        } else if (closure instanceof Closure3) {
            Closure3 closure3 = (Closure3) closure;
            return new CacheTask((EventHandler) caller, receiver, captain, closure3.p1, closure3.p2, closure3.p3);
        } else if (closure instanceof Closure4) {
            Closure4 closure4 = (Closure4) closure;
            return new CacheTask((SyncMethod) caller, receiver, captain, closure4.p1, closure4.p2, closure4.p3, closure4.p4);
        } else {
            Log.e(TAG, "Method not support!");
            return null;
        }
    }

    /**
     * A null task is ignored. Otherwise the error is stored as the result and the task runs on the
     * current thread's executor or, when there is none, in place. A throwable from the in-place
     * run is rethrown wrapped in a RuntimeException.
     */
    private void failCallback(IpcCallTask callback, IpcException error) {
        if (callback != null) {
            TaskExecutor executor = TaskExecutor.getCurrent();
            ((IpcResultSink) callback).setResult(null, error);
            if (executor == null) {
                try {
                    callback.run();
                    return;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
            executor.execute(callback);
        }
    }

    void invokeByPeer(IpcClosure invoke) {
        if (Log.isLoggable("IPC", Log.DEBUG)) {
            Log.d("IPC", String.format(Locale.CHINA, "%s~ invokeByPeer:%s", new Object[]{TAG, invoke}));
        }
        if (invoke != null) {
            RegisteredMethod method;
            // Package types other than request, response and error are silently ignored.
            switch (invoke.packageType) {
                case IpcClosure.TYPE_REQUEST:
                    synchronized (this) {
                        // Only the lookup is locked; the task itself runs outside the lock.
                        method = this.registeredMethods.get(invoke.method);
                    }
                    if (method == null) {
                        // This error is sent back through the callback attached to the request, so
                        // the caller's pending call completes with TYPE_UNSUPPORT_METHOD.
                        invoke.postError(new IpcException(IpcException.TYPE_UNSUPPORT_METHOD, ""));
                        return;
                    }
                    IpcCallTask callback = createCallback(invoke, method.target, method.receiver);
                    TaskExecutor executor = method.executor;
                    // Without an executor, the method runs on the thread that delivered the
                    // closure, such as a Binder thread in IpcService.
                    if (executor == null) {
                        try {
                            callback.run();
                            return;
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                    }
                    executor.execute(callback);
                    return;
                case IpcClosure.TYPE_RESPONSE:
                case IpcClosure.TYPE_ERROR:
                    PendingCall pending = getPendingCall(invoke.requestId);
                    // A reply counts only when its id is still pending and its payload is the
                    // Closure2 (result, error) pair that postResult and postError build. Duplicate
                    // replies, or replies after delivery failed, are logged and dropped.
                    if (pending == null || !(invoke.params instanceof Closure2)) {
                        Log.w("IPC", String.format(Locale.CHINA, "%s~ invokeByPeer ignored unexpected response:%s", new Object[]{TAG, invoke}));
                        return;
                    }
                    // Asynchronous callers get the result on their executor, or in place when they had none;
                    // synchronous callers wait on the pending call.
                    if (pending.resultCallback != null) {
                        Closure2 closure = (Closure2) invoke.params;
                        ((IpcResultSink) pending.resultCallback).setResult(closure.p1, closure.p2);
                        // The executor is the one current when invokeIpcMethod was called. A null
                        // executor runs the task right here.
                        if (pending.executor == null) {
                            pending.resultCallback.run();
                        } else {
                            pending.executor.execute(pending.resultCallback);
                        }
                        synchronized (this) {
                            this.pendingCalls.remove(invoke.requestId);
                        }
                        return;
                    }
                    // Synchronous caller: p1 becomes the result. An error in p2 is kept only when
                    // it is an IpcException; any other error type is lost.
                    Closure2 cc = (Closure2) invoke.params;
                    pending.result = cc.p1;
                    pending.error = cc.p2 instanceof IpcException ? (IpcException) cc.p2 : null;
                    // The entry is removed before the notify, so a woken waiter finds the call
                    // already gone from the map.
                    synchronized (this) {
                        this.pendingCalls.remove(invoke.requestId);
                    }
                    synchronized (pending) {
                        // Waiters must wait on this same PendingCall object, and they should check
                        // result or error after waking.
                        pending.notifyAll();
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Returns the PendingCall, or null when the peer is missing or delivery throws. In both
     * failure cases the task is completed at once with TYPE_PEER_LOST or TYPE_REMOTE.
     */
    public PendingCall invokeIpcMethod(PeerCallback invoker, int methodId, Params params, IpcCallTask callback) {
        if (invoker == null) {
            failCallback(callback, new IpcException(IpcException.TYPE_PEER_LOST, "Peer lost"));
            return null;
        }
        IpcClosure captain = new IpcClosure(methodId, nextRequestId(), IpcClosure.TYPE_REQUEST, params);
        captain.setIpcCallbackImpl(invoker);
        // The caller's current executor is captured here, so an asynchronous reply runs back on
        // the thread context that made the call.
        PendingCall pending = new PendingCall(callback, captain, TaskExecutor.getCurrent());
        // The entry is stored before delivery, so a reply that arrives during deliver can still
        // find it.
        synchronized (this) {
            this.pendingCalls.put(captain.requestId, pending);
        }
        if (Log.isLoggable("IPC", Log.DEBUG)) {
            Log.d("IPC", String.format(Locale.CHINA, "%s~ invokeIpcMethod:%s", new Object[]{TAG, captain}));
        }
        try {
            invoker.deliver(captain);
            return pending;
        } catch (RemoteException e) {
            synchronized (this) {
                this.pendingCalls.remove(captain.requestId);
            }
            failCallback(callback, new IpcException(IpcException.TYPE_REMOTE, e));
            return null;
        }
    }

    /**
     * A null executor means the method runs on the delivering thread; see invokeByPeer.
     */
    public synchronized void registerMethod(int method, EventUtils target, Object receiver, TaskExecutor executor) {
        this.registeredMethods.put(method, new RegisteredMethod(method, target, receiver, executor));
    }
}
