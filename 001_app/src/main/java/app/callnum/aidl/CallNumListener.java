/*
 * Callbacks a remote service makes into this process, reporting numbers, statuses, call records
 * and raw data for callers and positions. ListenerStub is the receiving Binder: its onTransact
 * checks the descriptor token, picks the method by transaction code 1 to 6, and reads the
 * arguments in the order the sender wrote them. Parcelable arguments go through ParcelHelper,
 * which reads a leading presence int so a null can be sent. A subclass supplies the six callback
 * bodies, and its instance is what CallNumAidl.registerListener passes to the service.
 */
package app.callnum.aidl;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsazo.data.Caller;
import com.dorsazo.data.ParcelableText;
import com.dorsazo.data.PosId;
import com.dorsazo.data.Status;

public interface CallNumListener extends IInterface {
    public void onCallerNumber(Caller caller, String number);
    public void onPosNumber(PosId pos, String number, int state);
    public void onCallerStatus(Caller caller, Status status);
    public void onPosStatus(PosId pos, Status status);
    public void onCallRecord(Caller caller, ParcelableText text);
    public void onDataReceived(Caller caller, byte[] data);

    /**
     * Shared reader for the nullable Parcelable arguments decoded in ListenerStub.onTransact.
     */
    static abstract class ParcelHelper {
        static Object readParcelable(Parcel data, Parcelable.Creator creator) {
            return readParcelableOrNull(data, creator);
        }

        // A leading non-zero int marks a present value; zero means null.
        private static Object readParcelableOrNull(Parcel data, Parcelable.Creator creator) {
            int nonNull = data.readInt();
            if (nonNull != 0) {
                return creator.createFromParcel(data);
            } else {
                return null;
            }
        }
    }

    public static abstract class ListenerStub extends android.os.Binder implements CallNumListener {
        public ListenerStub() {
            // Attaching under the descriptor lets queryLocalInterface return this object when the
            // caller is in the same process.
            this.attachInterface(this, "com.dorsazo.callnumserver.ICallNumListener");
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only user transaction codes carry the token, and enforceInterface throws if it does
            // not match. System codes such as INTERFACE_TRANSACTION skip the check.
            if ((code >= android.os.IBinder.FIRST_CALL_TRANSACTION) && (code <= android.os.IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface("com.dorsazo.callnumserver.ICallNumListener");
            }
            switch (code) {
                // Answers a descriptor query with the listener's descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.dorsazo.callnumserver.ICallNumListener");
                    return true;
                }
                // The argument reads must follow the sender's write order, since a Parcel is read
                // sequentially. Here that order is a nullable Caller and then a string.
                case 1: {
                    this.onCallerNumber(
                            (Caller)ParcelHelper.readParcelable(data, Caller.CREATOR),
                            data.readString());
                    return true;
                }
                // Reads a nullable PosId, a number string and then an int state.
                case 2: {
                    this.onPosNumber(
                            (PosId)ParcelHelper.readParcelable(data, PosId.CREATOR),
                            data.readString(),
                            data.readInt());
                    return true;
                }
                case 3: {
                    this.onCallerStatus(
                            (Caller)ParcelHelper.readParcelable(data, Caller.CREATOR),
                            (Status)ParcelHelper.readParcelable(data, Status.CREATOR));
                    return true;
                }
                case 4: {
                    this.onPosStatus(
                            (PosId)ParcelHelper.readParcelable(data, PosId.CREATOR),
                            (Status)ParcelHelper.readParcelable(data, Status.CREATOR));
                    return true;
                }
                case 5: {
                    this.onCallRecord(
                            (Caller)ParcelHelper.readParcelable(data, Caller.CREATOR),
                            (ParcelableText)ParcelHelper.readParcelable(data, ParcelableText.CREATOR));
                    return true;
                }
                // createByteArray reads a length and then that many bytes, and a length of -1
                // yields null.
                case 6: {
                    this.onDataReceived(
                            (Caller)ParcelHelper.readParcelable(data, Caller.CREATOR),
                            data.createByteArray());
                    return true;
                }
                // Unknown codes go to Binder, which handles the remaining system transactions.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
