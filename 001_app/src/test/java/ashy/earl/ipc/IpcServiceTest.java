package ashy.earl.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import app.task.AsyncCallback;
import app.task.Callback;
import app.task.ErrorArgs;

import ashy.earl.task.closure.Closure1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A client registered with an IpcService through its binder calls a method the service registered
 * and gets the response (or the error) back through its IIpcCallback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IpcServiceTest {
    /** A service that registers method 7: answers "echo:" + its argument. */
    public static class EchoService extends IpcService {
        static final AsyncCallback<Object, ErrorArgs> ECHO = new AsyncCallback<Object, ErrorArgs>(EchoService.class, "echo") {
            @Override
            public Object invoke(Object target, ErrorArgs args) {
                ((IpcClosure) args.first).postResult("echo:" + args.second);
                return null;
            }
        };

        @Override
        public void onCreate() {
            super.onCreate();
            getInvoker().registerMethod(7, ECHO, this, null);
        }

        @Override
        protected void onClientLost(IpcInvoker.PeerCallback peerCallback, int callerUid) {
        }
    }

    /** Receives the response of a call: (result, error). */
    static final class Result {
        Object value;
        IpcException error;
        static final AsyncCallback<Result, ErrorArgs> DONE = new AsyncCallback<Result, ErrorArgs>(Result.class, "onResult") {
            @Override
            public Object invoke(Result target, ErrorArgs args) {
                target.value = args.first;
                target.error = (IpcException) args.second;
                return null;
            }
        };
    }

    @Test
    public void clientCallsRegisteredMethodAndGetsResponseOrError() throws RemoteException {
        EchoService service = Robolectric.setupService(EchoService.class);
        final IIpcService remote = IIpcService.Stub.asInterface(service.onBind(new Intent()));
        final int clientId = remote.nextClientId();
        assertEquals(clientId + 1, remote.nextClientId());

        final IpcInvoker client = new IpcInvoker();
        remote.registerClient(clientId, new IIpcCallback.Stub() {
            @Override
            public void send(IpcClosure closure) {
                client.invokeByPeer(closure);
            }
        });
        IpcInvoker.PeerCallback peer = closure -> remote.invoke(clientId, closure);

        Result ok = new Result();
        assertNotNull(client.invokeIpcMethod(peer, 7, new Closure1<>("hi"), new Callback(Result.DONE, ok)));
        Result unknown = new Result();
        client.invokeIpcMethod(peer, 8, new Closure1<>("hi"), new Callback(Result.DONE, unknown));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("echo:hi", ok.value);
        assertNull(ok.error);
        assertNull(unknown.value);
        assertEquals(IpcException.TYPE_UNSUPPORT_METHOD, unknown.error.type);
    }

    @Test
    public void aCallFromAThreadWithoutExecutorGetsItsResponse() throws Exception {
        EchoService service = Robolectric.setupService(EchoService.class);
        IpcClientStandIn client = new IpcClientStandIn(IIpcService.Stub.asInterface(service.onBind(new Intent())));

        Result ok = new Result();
        Thread caller = new Thread(() -> client.call(7, new Closure1<>("hi"), new Callback(Result.DONE, ok)));
        caller.start();
        caller.join();

        assertEquals("echo:hi", ok.value);
        assertNull(ok.error);
    }

    @Test
    public void callbackBinderDispatchesSendAndLostPeerFailsTheCall() {
        final IpcClosure[] got = new IpcClosure[1];
        IIpcCallback.Stub stub = new IIpcCallback.Stub() {
            @Override
            public void send(IpcClosure closure) {
                got[0] = closure;
            }
        };
        assertTrue(IIpcCallback.Stub.asInterface(stub) == stub);
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken("ashy.earl.ipc.IpcCallback");
            ParcelWriter.writeTypedObject(data, new IpcClosure(3, 9, IpcClosure.TYPE_REQUEST, new Closure1<>("x")), 0);
            data.setDataPosition(0);
            stub.transact(1, data, null, 1);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        } finally {
            data.recycle();
        }
        assertEquals(3, got[0].method);
        assertEquals(9, got[0].requestId);
        assertEquals("x", ((Closure1) got[0].params).p1);

        Result lost = new Result();
        assertNull(new IpcInvoker().invokeIpcMethod(null, 7, null, new Callback(Result.DONE, lost)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IpcException.TYPE_PEER_LOST, lost.error.type);
    }
}
