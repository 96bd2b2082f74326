/*
 * Turns an IBinder into an ActivateControlAidl. A null binder gives null. If queryLocalInterface
 * finds a local object of this type under the fixed descriptor, that object is returned. Otherwise
 * the binder is wrapped in a Proxy2, whose only call, asBinder, hands back that same binder.
 */
package app.activate.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ActivateControlAidl extends IInterface {
    public static abstract class Stub extends Binder implements ActivateControlAidl {


        public static ActivateControlAidl asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.dorsazo.cyratro.activate.control.service.CyraTroAidlInterface");
            if (((iin != null) && (iin instanceof ActivateControlAidl))) {
                return ((ActivateControlAidl) iin);
            }
            return (new ActivateControlAidl.Stub.Proxy2(obj));
        }


        private static class Proxy2 implements ActivateControlAidl {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

        }

    }
}
