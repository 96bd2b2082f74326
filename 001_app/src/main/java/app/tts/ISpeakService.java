package app.tts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the speech service (com.example.speech). Transaction 1 sets the callback
 * binder, 2 speaks a text with a voice type; ISpeakServiceStub and Proxy write the arguments in
 * that order.
 */
public interface ISpeakService extends IInterface {
    String DESCRIPTOR = "app.tts.ISpeakService";
    int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 1;

    void setCallback(IBinder callback) throws RemoteException;

    void speak(String content, String voiceType) throws RemoteException;

    abstract class ISpeakServiceStub extends Binder implements ISpeakService {
        public ISpeakServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeakService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISpeakService) {
                return (ISpeakService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setCallback:
                    data.enforceInterface(DESCRIPTOR);
                    setCallback(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_speak:
                    data.enforceInterface(DESCRIPTOR);
                    speak(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    class Proxy implements ISpeakService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void setCallback(IBinder callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback);
                remote.transact(TRANSACTION_setCallback, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void speak(String content, String voiceType) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(content);
                data.writeString(voiceType);
                remote.transact(TRANSACTION_speak, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
