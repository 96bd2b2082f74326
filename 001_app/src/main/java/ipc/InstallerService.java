package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Installer session binder of the package module; the client only holds a Stub reference.
 */
public interface InstallerService extends IInterface {
  public static abstract class Stub extends Binder implements InstallerService {
    private static final String DESCRIPTOR = "ashy.earl.magicshell.module.IInstallerService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
