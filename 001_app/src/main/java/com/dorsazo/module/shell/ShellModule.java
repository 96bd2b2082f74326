/*
 * Defines a Binder interface with three calls, to register a callback, set a command and update a
 * track, together with its stub and its client proxy. asInterface returns the local object when
 * the binder lives in this process. Otherwise it wraps the binder in a proxy that writes the
 * interface token and each argument into a Parcel, transacts synchronously and reads back any
 * exception. The stub reads the token and the arguments in the same order and calls the abstract
 * method. A parcelable argument travels behind an int marker: 1 when present, 0 when null.
 */
package com.dorsazo.module.shell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ShellModule extends IInterface {
    void registerCallback(String tag, ShellCallback callback, int alias);
    void setCommand(String cmd, CmdInfo cmdInfo);
    /**
     * Only this method declares RemoteException, and its proxy lets that exception propagate
     * without wrapping.
     */
    void updateTrack(String action, String trackId, boolean isLocal, String userTag, ShellData shellData) throws RemoteException;

    abstract class ParcelableWriter {
        static void writeParcelable(Parcel out, Parcelable parcelable, int flags) {
            writeParcelableValue(out, parcelable, flags);
        }

        /**
         * The stub pairs this with readInt() != 0 before calling the type's CREATOR, so the marker
         * must precede the object's own data.
         */
        private static void writeParcelableValue(Parcel out, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                out.writeInt(1);
                parcelable.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }

    abstract class ShellModuleStub extends Binder implements ShellModule {
        private static final String DESCRIPTOR = "com.dorsazo.module.shell.IShellModule";

        /**
         * Codes are numbered in sequence from the first user code. The proxy and the stub must
         * share these numbers, so reordering them changes the protocol for any peer that still
         * uses the old values.
         */
        static final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_SET_COMMAND = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_UPDATE_TRACK = IBinder.FIRST_CALL_TRANSACTION + 2;

        public ShellModuleStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_REGISTER_CALLBACK: {
                    // Read back as the proxy writes them: string, binder, int. Only a callback of
                    // this process is found by its descriptor.
                    String alias = data.readString();
                    IBinder cb = data.readStrongBinder();
                    int cmdFlags = data.readInt();
                    // A null binder is passed on as a null callback without calling
                    // queryLocalInterface.
                    registerCallback(alias, cb == null ? null : (ShellCallback) cb.queryLocalInterface("com.dorsazo.module.shell.IShellCallback"), cmdFlags);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SET_COMMAND: {
                    String cmd = data.readString();
                    // Reads the marker that ParcelableWriter wrote. For 0, nothing more is read,
                    // and the command arrives with null info.
                    CmdInfo cmdInfo = data.readInt() != 0 ? CmdInfo.CREATOR.createFromParcel(data) : null;
                    setCommand(cmd, cmdInfo);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UPDATE_TRACK: {
                    String action = data.readString();
                    String trackId = data.readString();
                    // Booleans travel as ints, matching the proxy's isLocal ? 1 : 0.
                    boolean isLocal = data.readInt() != 0;
                    String userTag = data.readString();
                    ShellData shellData = data.readInt() != 0 ? ShellData.CREATOR.createFromParcel(data) : null;
                    updateTrack(action, trackId, isLocal, userTag, shellData);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static ShellModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder created in this process returns the stub itself, so calls skip marshalling.
            // The instanceof check rejects a local object registered under this descriptor that
            // doesn't implement ShellModule.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ShellModule) {
                return (ShellModule) iface;
            }
            // A new proxy is created on each call that needs one; none is cached.
            return new ShellModuleProxy(obj);
        }

        private static class ShellModuleProxy implements ShellModule {
            private IBinder mRemote;

            ShellModuleProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public void setCommand(String cmd, CmdInfo cmdInfo) {
                // The outer try turns any Throwable, including a RemoteException from transact or
                // an exception rethrown by readException, into an undeclared throw through
                // rethrow, because setCommand declares no checked exceptions.
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(cmd);
                        ParcelableWriter.writeParcelable(data, cmdInfo, 0);
                        mRemote.transact(TRANSACTION_SET_COMMAND, data, reply, 0);
                        // Rethrows an exception that the stub recorded. On success the stub wrote
                        // writeNoException, so this only consumes that marker.
                        reply.readException();
                    } finally {
                        // Both parcels go back to the pool even when transact or readException
                        // throws.
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            @Override
            public void updateTrack(String action, String trackId, boolean isLocal, String userTag, ShellData shellData) throws RemoteException {
                // Unlike the other proxy methods, this one has no outer catch, so a
                // RemoteException reaches the caller as the declared checked exception.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(action);
                    data.writeString(trackId);
                    data.writeInt(isLocal ? 1 : 0);
                    data.writeString(userTag);
                    ParcelableWriter.writeParcelable(data, shellData, 0);
                    mRemote.transact(TRANSACTION_UPDATE_TRACK, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(String alias, ShellCallback cb, int cmdFlags) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(alias);
                        // Writes the callback's binder, or a null binder when cb is null. The stub
                        // reads it back with readStrongBinder.
                        data.writeStrongInterface(cb);
                        data.writeInt(cmdFlags);
                        mRemote.transact(TRANSACTION_REGISTER_CALLBACK, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            // Rethrows checked exceptions such as RemoteException without declaring them
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // T is inferred as RuntimeException at the call site, so the original exception
                // escapes unwrapped, and the declared return value is never produced.
                throw (T) thrown;
            }
        }
    }
}
