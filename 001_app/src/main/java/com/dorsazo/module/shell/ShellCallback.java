/*
 * Declares a Binder interface with a single call that takes a method, a path and a header array
 * and returns a string, along with its server-side stub. The stub checks the interface token for
 * user call codes, unpacks the arguments in the order method, path, headers, calls handleRequest,
 * and then writes a no-exception marker followed by the result.
 */
package com.dorsazo.module.shell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShellCallback extends IInterface {
    String handleRequest(String method, String path, String[] headers);

    abstract class ShellCallbackStub extends Binder implements ShellCallback {
        private static final String DESCRIPTOR = "com.dorsazo.module.shell.IShellCallback";

        static final int TRANSACTION_HANDLE_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

        public ShellCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // System codes such as INTERFACE_TRANSACTION arrive without an interface token, so the
            // token is enforced only for codes in the user range.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_HANDLE_REQUEST: {
                    String method = data.readString();
                    String path = data.readString();
                    String[] headers = data.createStringArray();
                    String result = handleRequest(method, path, headers);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
