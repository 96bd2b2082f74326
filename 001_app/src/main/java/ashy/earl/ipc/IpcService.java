/*
 * Runs the service side of the IPC link. onBind returns a ServiceBinder. Clients call
 * nextClientId, then registerClient, which links the callback to death and stores a ClientRecord
 * under the client id. Each invoke looks up that record, stamps the Binder caller uid onto the
 * closure, attaches the client's callback and passes the closure to the shared IpcInvoker, so
 * replies flow back to the same client. When a client process dies, its record is removed and the
 * subclass is told through onClientLost with that client's callback and uid.
 */
package ashy.earl.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.Locale;

public abstract class IpcService extends Service {
    /**
     * Created in onCreate; getInvoker returns null before that point.
     */
    private IpcInvoker invoker;
    private IIpcService.Stub binderStub = new ServiceBinder();
    private SparseArray<Object> clientRegistry = new SparseArray();
    /**
     * Maps each client id to its ClientRecord. Every access locks on this array itself.
     */
    private final SparseArray<Object> clients = new SparseArray();

    /**
     * One registered client. As a death recipient, it removes itself when the client's binder
     * dies.
     */
    private class ClientRecord implements IBinder.DeathRecipient {
        private final ClientCallback callback;
        public final int clientId;

        private ClientRecord(int clientId, IIpcCallback callback) {
            this.clientId = clientId;
            this.callback = new ClientCallback(callback);
        }

        private void dispatchClosure(IpcClosure data) {
            if (data != null) {
                // The callback is attached so that postResult and postError on this closure answer
                // the same client.
                data.setIpcCallbackImpl(this.callback);
                IpcService.this.getInvoker().invokeByPeer(data);
            }
        }

        public void binderDied() {
            IpcService.this.unregisterClient(this.clientId);
        }
    }

    class ServiceBinder extends IIpcService.Stub {
        /**
         * Starts at 1, so the first client gets 1 and the next gets 2, and the -1 failure value of
         * Proxy.nextClientId is never issued.
         */
        private int counter = 1;

        ServiceBinder() {
        }

        public void registerClient(int clientId, IIpcCallback cb) throws RemoteException {
            IBinder.DeathRecipient dr = new ClientRecord(clientId, cb);
            // The death link is made before the record is stored. If the client is already dead,
            // linkToDeath throws and nothing is registered.
            cb.asBinder().linkToDeath(dr, 0);
            synchronized (IpcService.this.clients) {
                IpcService.this.clients.put(clientId, dr);
            }
        }

        public int nextClientId() {
            int i;
            synchronized (this) {
                i = this.counter;
                this.counter++;
            }
            return i;
        }

        /**
         * Closures from ids that were never registered are logged and dropped.
         */
        public void invoke(int client, IpcClosure data) {
            ClientRecord clt;
            synchronized (IpcService.this.clients) {
                clt = (ClientRecord) IpcService.this.clients.get(client);
            }
            if (clt == null) {
                Log.w("IPC", String.format(Locale.CHINA, "%s~ invoke ignored by client[%d] not registed!", new Object[]{"IpcService", Integer.valueOf(client)}));
                return;
            }
            if (data != null) {
                // The calling uid is valid only during this Binder transaction, so it is read
                // here, before dispatch.
                data.callerUid = Binder.getCallingUid();
            }
            clt.dispatchClosure(data);
        }
    }

    /**
     * The uid is captured in the constructor, which runs inside registerClient's Binder call, so
     * it is the registering client's uid.
     */
    private static class ClientCallback implements IpcInvoker.PeerCallback {
        private final int callerUid;
        private final IIpcCallback delegate;

        private ClientCallback(IIpcCallback delegate) {
            this.delegate = delegate;
            this.callerUid = Binder.getCallingUid();
        }

        public void deliver(IpcClosure closure) throws RemoteException {
            this.delegate.send(closure);
        }
    }

    /**
     * Called after the client's record is removed, and outside the clients lock.
     */
    protected abstract void onClientLost(IpcInvoker.PeerCallback peerCallback, int callerUid);

    public IpcInvoker getInvoker() {
        return this.invoker;
    }

    public IBinder onBind(Intent intent) {
        return this.binderStub;
    }

    public void onCreate() {
        super.onCreate();
        this.invoker = new IpcInvoker();
    }

    private void unregisterClient(int client) {
        ClientRecord clt;
        synchronized (this.clients) {
            // Get and remove happen under one lock, so a client is reported lost at most once.
            clt = (ClientRecord) this.clients.get(client);
            this.clients.remove(client);
        }
        if (clt != null) {
            onClientLost(clt.callback, clt.callback.callerUid);
        }
    }
}
