/*
 * Models one IPC message that can cross a Binder as a Parcelable: a method id, a request id, a
 * package type (request, response or error) and a Params payload. A request arrives with a
 * PeerCallback attached by the receiving side. postResult or postError then build a TYPE_RESPONSE
 * closure with the same method and request id, holding a Closure2 of (result, error), and deliver
 * it through that callback. The receiving IpcInvoker matches the reply by request id. callerUid
 * and the callback are not parceled, so they exist only on the side that sets them. Resolvers
 * registered statically turn method ids into readable names for logging.
 */
package ashy.earl.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Keep;

import ashy.earl.task.closure.Closure2;
import ashy.earl.task.closure.Params;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Keep
public class IpcClosure implements Parcelable {
    private static final String TAG = "IpcClosure";
    /**
     * IpcInvoker handles TYPE_RESPONSE and TYPE_ERROR in the same way; the post methods in this
     * class always send TYPE_RESPONSE.
     */
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;
    /**
     * This list is static and shared by every closure in the process. Resolvers are tried in the
     * order they were added.
     */
    private static List<MethodNameResolver> sMethodImpls = new ArrayList(2);
    public static final Creator<IpcClosure> CREATOR = new Creator<IpcClosure>() {
        public IpcClosure createFromParcel(Parcel in) {
            return new IpcClosure(in);
        }

        public IpcClosure[] newArray(int size) {
            return new IpcClosure[size];
        }
    };
    /**
     * This field is not written to the parcel. IpcService sets it from the Binder calling uid when
     * a closure arrives.
     */
    public int callerUid;
    /**
     * The callback is not parceled either. Without it, postResult and postError only log and drop
     * the reply.
     */
    private IpcInvoker.PeerCallback mCallbackImpl;
    public final int method;
    public final int packageType;
    public final Params params;
    public final int requestId;

    public interface MethodNameResolver {
        String resolveName(int i);
    }

    public static void addMethodNameImpl(MethodNameResolver impl) {
        sMethodImpls.add(impl);
    }

    /**
     * The no-argument form gives method 0, request id -1, package type -1 and no params;
     * packageTypeToString prints -1 as "unknow--1".
     */
    public IpcClosure() {
        this.method = 0;
        this.requestId = -1;
        this.packageType = -1;
        this.params = null;
    }

    public IpcClosure(int method, int requestId, int packageType, Params params) {
        this.method = method;
        this.requestId = requestId;
        this.packageType = packageType;
        this.params = params;
    }

    /**
     * The first resolver that returns a non-null name wins. If none is registered, method 7 prints
     * as "7".
     */
    private String methodToString(int m) {
        for (MethodNameResolver impl : sMethodImpls) {
            String name = impl.resolveName(m);
            if (name != null) {
                return name;
            }
        }
        return String.valueOf(m);
    }

    public static String packageTypeToString(int type) {
        switch (type) {
            case TYPE_REQUEST:
                return "request";
            case TYPE_RESPONSE:
                return "response";
            case TYPE_ERROR:
                return "error";
            default:
                return "unknow-" + type;
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so the two methods must
     * change together.
     */
    protected IpcClosure(Parcel in) {
        this.method = in.readInt();
        this.requestId = in.readInt();
        this.packageType = in.readInt();
        this.params = (Params) in.readParcelable(Params.class.getClassLoader());
    }

    public void setIpcCallbackImpl(IpcInvoker.PeerCallback callback) {
        this.mCallbackImpl = callback;
    }

    public String toString() {
        return "IpcClosure{method:" + methodToString(this.method) + ", requestId:" + this.requestId + ", packageType:" + packageTypeToString(this.packageType) + ", params:" + this.params + "}";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.method);
        dest.writeInt(this.requestId);
        dest.writeInt(this.packageType);
        // Params must itself be Parcelable. It is read back with the Params class loader.
        dest.writeParcelable(this.params, 0);
    }

    public IpcInvoker.PeerCallback getCallbackImpl() {
        return this.mCallbackImpl;
    }

    /**
     * Any exception is wrapped as TYPE_REMOTE and carries its message and stack trace. It travels
     * in the error slot (p2) of a Closure2 whose result slot is null.
     */
    public void postError(Exception e) {
        postCallback(new IpcClosure(this.method, this.requestId, TYPE_RESPONSE, new Closure2(null, new IpcException(IpcException.TYPE_REMOTE, e))));
    }

    public void postError(IpcException exp) {
        postCallback(new IpcClosure(this.method, this.requestId, TYPE_RESPONSE, new Closure2(null, exp)));
    }

    /**
     * The reply is dropped with a warning when no callback is attached or when delivery throws a
     * RemoteException, so the caller never learns of the failure.
     */
    private void postCallback(IpcClosure closure) {
        if (this.mCallbackImpl == null) {
            Log.w("IPC", String.format(Locale.CHINA, "%s~ postCallback[%s] failed by peer lost!", new Object[]{TAG, closure}));
            return;
        }
        try {
            if (Log.isLoggable("IPC", Log.DEBUG)) {
                Log.d("IPC", String.format(Locale.CHINA, "%s~ postCallback:%s", new Object[]{TAG, closure}));
            }
            this.mCallbackImpl.deliver(closure);
        } catch (RemoteException e) {
            Log.w("IPC", String.format(Locale.CHINA, "%s~ postCallback[%s] failed by remote exception:%s", new Object[]{TAG, closure, e}));
        }
    }

    /**
     * The result goes in p1 with a null p2; IpcInvoker reads p1 as the result and p2 as the error.
     */
    public void postResult(Object a) {
        postCallback(new IpcClosure(this.method, this.requestId, TYPE_RESPONSE, new Closure2(a, null)));
    }
}
