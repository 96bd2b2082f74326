package com.dorsazo.kfcdisplay;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the KFC display app's service (com.dorsazo.kfcdisplay / .KfcService) that the
 * player's KfcClient binds. Same binder protocol (descriptor app.kfc2.KfcAidl): 1 sendContent(
 * content, version). It shows the newest content: a push whose version is older than the one
 * shown is ignored.
 */
public class KfcService extends Service {
    private static final String DESCRIPTOR = "app.kfc2.KfcAidl";

    /** Every push received, as "version:content". */
    public static final List<String> received = new ArrayList<>();
    public static String shownContent;
    public static long shownVersion = -1;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            String content = data.readString();
            long version = data.readLong();
            received.add(version + ":" + content);
            if (version >= shownVersion) {
                shownVersion = version;
                shownContent = content;
            }
            if (reply != null) reply.writeNoException();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
