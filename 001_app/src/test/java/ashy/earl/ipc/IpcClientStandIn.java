package ashy.earl.ipc;

import android.os.RemoteException;

import app.task.Callback;
import ashy.earl.task.closure.Params;

/**
 * Another app's client of an IpcService binder (as the launcher or a menu board app holds one):
 * registers itself with the service and calls its methods; answers come back through its
 * IIpcCallback.
 */
public class IpcClientStandIn {
    private final IpcInvoker invoker = new IpcInvoker();
    private final IpcInvoker.PeerCallback peer;

    public IpcClientStandIn(IIpcService remote) throws RemoteException {
        final int clientId = remote.nextClientId();
        remote.registerClient(clientId, new IIpcCallback.Stub() {
            @Override
            public void send(IpcClosure closure) {
                invoker.invokeByPeer(closure);
            }
        });
        peer = closure -> remote.invoke(clientId, closure);
    }

    public PendingCall call(int methodId, Params params, Callback callback) {
        return invoker.invokeIpcMethod(peer, methodId, params, callback);
    }
}
