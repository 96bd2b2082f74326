/*
 * Carries an IPC failure across processes as a RuntimeException that is also Parcelable. The
 * exception holds a negative error type, a description and a stack-trace string. Only these three
 * fields are parceled, so the cause and the Throwable's own stack do not reach the other side. The
 * type codes run from -1 to -4, and errorTypeToString gives each one a label for logs.
 */
package ashy.earl.ipc;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Keep;

@Keep
public class IpcException extends RuntimeException implements Parcelable {
    public static final Creator<IpcException> CREATOR = new Creator<IpcException>() {
        public IpcException createFromParcel(Parcel in) {
            return new IpcException(in);
        }

        public IpcException[] newArray(int size) {
            return new IpcException[size];
        }
    };
    /**
     * All codes are negative. errorTypeToString labels any other value as "unknow-error-" followed
     * by the number.
     */
    public static final int TYPE_PEER_LOST = -4;
    public static final int TYPE_REMOTE = -2;
    public static final int TYPE_UNKNOW = -3;
    public static final int TYPE_UNSUPPORT_METHOD = -1;
    public final String description;
    public final String trace;
    public final int type;

    public IpcException(int type, String description) {
        this.type = type;
        this.description = description;
        this.trace = null;
    }

    /**
     * The description comes from the throwable's message and is null when e is null. The trace
     * string is produced by Log.getStackTraceString.
     */
    public IpcException(int type, Throwable e) {
        this.type = type;
        this.description = e == null ? null : e.getMessage();
        this.trace = Log.getStackTraceString(e);
    }

    /**
     * The read order (type, description, trace) must match writeToParcel.
     */
    protected IpcException(Parcel in) {
        this.type = in.readInt();
        this.description = in.readString();
        this.trace = in.readString();
    }

    private static boolean isRemoteException(Throwable e) {
        // instanceof is already false for null, so this returns true only for a non-null
        // RemoteException.
        if (e == null || !(e instanceof RemoteException)) {
            return false;
        }
        return true;
    }

    public static String errorTypeToString(int error) {
        switch (error) {
            case TYPE_UNSUPPORT_METHOD /*-1*/:
                return "unsupport-method";
            case TYPE_REMOTE /*-2*/:
                return "remote";
            case TYPE_UNKNOW /*-3*/:
                return "unknow";
            case TYPE_PEER_LOST /*-4*/:
                return "service-not-connected";
            default:
                return "unknow-error-" + error;
        }
    }

    public String toString() {
        return "IpcException{" + "type:" + errorTypeToString(this.type) + ", description:'" + this.description + '\'' + ", trace:'" + this.trace + '\'' + '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.description);
        dest.writeString(this.trace);
    }
}
