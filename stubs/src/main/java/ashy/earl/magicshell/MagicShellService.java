package ashy.earl.magicshell;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the magic shell system service (package ashy.earl.magicshell, a privileged app on
 * the device that runs shell work as system for the player). Serves the same binder protocol: the
 * root binder (1 getVersion, 2 setDebug, 3 getModule) and the named module binders the player's
 * clients use. Each module does the work here in the test process: processes are started with
 * ProcessBuilder, properties are set through SystemProperties, packages are "installed" by
 * recording them, dumps are written into the caller's descriptor.
 */
public class MagicShellService extends Service {
  public static final String DESCRIPTOR = "ashy.earl.magicshell.IMagicShell";
  private static final String MODULE = "ashy.earl.magicshell.module.";

  /** Server version reported by getVersion. */
  public static int version = 200;
  public static boolean debug;
  /** Packages installed through the package module, by path or "fd". */
  public static final List<String> installed = new ArrayList<>();
  /** Runtime permissions granted: "package/permission/user". */
  public static final Set<String> granted = new HashSet<>();
  /** Tools known to the toolbox module, and the ones it has started. */
  public static final Set<String> tools = new HashSet<>();
  public static final Set<String> runningTools = new HashSet<>();
  /** Text the service module writes for a dump of a named service. */
  public static final Map<String, String> dumps = new HashMap<>();
  /** Ethernet state the ethernet module reports: assignment name ("DHCP", "STATIC" ...). */
  public static String ethernetAssignment = "DHCP";
  public static final List<IBinder> ethernetListeners = new ArrayList<>();

  private final Map<String, IBinder> modules = new HashMap<>();

  @Override
  public void onCreate() {
    super.onCreate();
    modules.put("runtime", new RuntimeModule());
    modules.put("package", new PackageModule());
    modules.put("system-properties", new Module("ISystemPropertiesModule") {
      @Override
      void call(int code, Parcel data, Parcel reply) {
        SystemProperties.set(data.readString(), data.readString());
        reply.writeInt(1);
      }
    });
    modules.put("toolbox", new Module("IToolboxModule") {
      @Override
      void call(int code, Parcel data, Parcel reply) {
        String tool = data.readString();
        boolean ok = tools.contains(tool);
        if (code == 1 && ok) runningTools.add(tool);
        if (code == 2) ok = runningTools.remove(tool);
        reply.writeInt(ok ? 1 : 0);
      }
    });
    modules.put("service", new Module("IServiceManagerModule") {
      @Override
      void call(int code, Parcel data, Parcel reply) throws IOException {
        String name = data.readString();
        String[] args = data.createStringArray();
        ParcelFileDescriptor out = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
        String text = dumps.get(name);
        if (text == null || out == null) {
          reply.writeInt(0);
          return;
        }
        StringBuilder b = new StringBuilder(text);
        if (args != null) for (String a : args) b.append(' ').append(a);
        // Written after the call returns, as a dump runs: the caller closes its copy of the
        // write end first.
        new Thread(() -> writeLater(out, b.toString().getBytes())).start();
        reply.writeInt(1);
      }
    });
    modules.put("surface-control", new Module("ISurfaceControlModule") {
      @Override
      void call(int code, Parcel data, Parcel reply) throws IOException {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels), Bitmap.Config.ARGB_8888);
        if (code == 9) {
          reply.writeInt(1);
          shot.writeToParcel(reply, 0);
          return;
        }
        ParcelFileDescriptor out = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
        boolean ok = false;
        if (out != null) {
          try (OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(out)) {
            ok = shot.compress(Bitmap.CompressFormat.PNG, 100, os);
          }
        }
        reply.writeInt(ok ? 1 : 0);
      }
    });
    modules.put("ethernet", new Module("IEthernetModule") {
      @Override
      void call(int code, Parcel data, Parcel reply) {
        if (code == 1) {
          reply.writeInt(1);
          reply.writeString(ethernetAssignment);
          reply.writeInt(0);
          return;
        }
        IBinder listener = data.readStrongBinder();
        if (code == 4) ethernetListeners.remove(listener);
        else ethernetListeners.add(listener);
      }
    });
    modules.put("control", new Module("IControlModule") {
      @Override
      void call(int code, Parcel data, Parcel reply) {
        if (code == 2) debug = data.readInt() != 0;
      }
    });
  }

  private static void writeLater(ParcelFileDescriptor out, byte[] data) {
    for (int i = 0; i < 200; i++) {
      try (OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(out)) {
        os.write(data);
        return;
      } catch (IOException | RuntimeException e) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException ignored) {
          return;
        }
      }
    }
  }

  /** Sends an ethernet event to every registered listener (codes as IEthernetListener). */
  public static void sendEthernetEvent(int code, String ifname, int value) throws RemoteException {
    for (IBinder l : new ArrayList<>(ethernetListeners)) {
      Parcel data = Parcel.obtain();
      try {
        data.writeInterfaceToken(MODULE + "IEthernetListener");
        if (code <= 4) data.writeString(ifname);
        data.writeInt(value);
        l.transact(code, data, null, IBinder.FLAG_ONEWAY);
      } finally {
        data.recycle();
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return root;
  }

  private final Binder root = new Binder() {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
      data.enforceInterface(DESCRIPTOR);
      reply.writeNoException();
      if (code == 1) reply.writeInt(version);
      else if (code == 2) debug = data.readInt() != 0;
      else reply.writeStrongBinder(modules.get(data.readString()));
      return true;
    }
  };

  /** A module binder: checks the module's descriptor, runs the call, writes "no exception". */
  abstract static class Module extends Binder {
    private final String descriptor;

    Module(String name) {
      this.descriptor = MODULE + name;
    }

    abstract void call(int code, Parcel data, Parcel reply) throws IOException, RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code < 1 || code > 0xffffff) return super.onTransact(code, data, reply, flags);
      data.enforceInterface(descriptor);
      Parcel out = Parcel.obtain();
      try {
        call(code, data, out);
        if (reply != null) {
          reply.writeNoException();
          reply.appendFrom(out, 0, out.dataSize());
        }
      } catch (IOException e) {
        if (reply != null) reply.writeException(new IllegalStateException(e));
      } finally {
        out.recycle();
      }
      return true;
    }
  }

  /** Runtime module: 1 startProcess (observer, args, env, dir, pm domain), 2 kill by token. */
  final class RuntimeModule extends Module {
    private final Map<Integer, Process> processes = new HashMap<>();
    private int nextToken = 1;

    RuntimeModule() {
      super("IRuntimeModule");
    }

    @Override
    void call(int code, Parcel data, Parcel reply) throws IOException {
      if (code == 2) {
        Process p;
        synchronized (processes) {
          p = processes.remove(data.readInt());
        }
        if (p != null) p.destroy();
        return;
      }
      final IBinder observer = data.readStrongBinder();
      String[] args = data.createStringArray();
      String[] env = data.createStringArray();
      String dir = data.readString();
      data.readInt();
      ProcessBuilder pb = new ProcessBuilder(args);
      if (dir != null) pb.directory(new File(dir));
      if (env != null) {
        for (String kv : env) {
          int eq = kv.indexOf('=');
          if (eq > 0) pb.environment().put(kv.substring(0, eq), kv.substring(eq + 1));
        }
      }
      final Process process = pb.start();
      final int token;
      synchronized (processes) {
        token = nextToken++;
        processes.put(token, process);
      }
      // The caller reads stdout/stderr from the read ends and writes stdin into the write end.
      ParcelFileDescriptor[] in = ParcelFileDescriptor.createPipe();
      ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
      ParcelFileDescriptor[] err = ParcelFileDescriptor.createPipe();
      pump(new ParcelFileDescriptor.AutoCloseInputStream(in[0]), process.getOutputStream());
      pump(process.getInputStream(), new ParcelFileDescriptor.AutoCloseOutputStream(out[1]));
      pump(process.getErrorStream(), new ParcelFileDescriptor.AutoCloseOutputStream(err[1]));
      new Thread(() -> {
        int exit;
        try {
          exit = process.waitFor();
        } catch (InterruptedException e) {
          exit = -1;
        }
        synchronized (processes) {
          processes.remove(token);
        }
        Parcel msg = Parcel.obtain();
        try {
          msg.writeInterfaceToken(MODULE + "IProcessObserver");
          msg.writeInt(exit);
          observer.transact(1, msg, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException ignored) {
        } finally {
          msg.recycle();
        }
      }, "shell-process-" + token).start();
      // ProcessInfo, field-tagged: 1 stdin (the pipe the process reads is written by the client:
      // the client opens it as its output), 2 stdout, 3 stderr, 4 pid, 5 token.
      reply.writeInt(1);
      SafeParcel.write(reply, new Object[]{out[0], in[1], err[0], (int) process.pid(), token});
      in[0].close();
      in[1].close();
      out[0].close();
      out[1].close();
      err[0].close();
      err[1].close();
    }

    private void pump(final InputStream from, final OutputStream to) {
      new Thread(() -> {
        byte[] buf = new byte[4096];
        try {
          int r;
          while ((r = from.read(buf)) != -1) {
            to.write(buf, 0, r);
            to.flush();
          }
        } catch (IOException ignored) {
        } finally {
          try {
            from.close();
          } catch (IOException ignored) {
          }
          try {
            to.close();
          } catch (IOException ignored) {
          }
        }
      }).start();
    }
  }

  /** Package module: 1 grantPermission, 2 install from a descriptor, 3 install from a path. */
  final class PackageModule extends Module {
    PackageModule() {
      super("IPackageModule");
    }

    @Override
    void call(int code, Parcel data, Parcel reply) throws IOException, RemoteException {
      if (code == 1) {
        granted.add(data.readString() + "/" + data.readString() + "/" + data.readInt());
        reply.writeInt(1);
        return;
      }
      String source;
      String packageName = null;
      if (code == 2) {
        ParcelFileDescriptor fd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
        source = "fd:" + (fd == null ? -1 : fd.getStatSize());
        if (fd != null) fd.close();
      } else {
        source = data.readString();
        android.content.pm.PackageInfo info = getPackageManager().getPackageArchiveInfo(source, 0);
        if (info != null) packageName = info.packageName;
      }
      IBinder observer = data.readStrongBinder();
      data.readInt();
      installed.add(source);
      reply.writeInt(1);
      if (observer != null) {
        Parcel msg = Parcel.obtain();
        try {
          msg.writeInterfaceToken(MODULE + "IInstallObserver");
          msg.writeString(packageName);
          msg.writeInt(1);
          msg.writeString("INSTALL_SUCCEEDED");
          msg.writeInt(0);
          observer.transact(2, msg, null, IBinder.FLAG_ONEWAY);
        } finally {
          msg.recycle();
        }
      }
    }
  }
}
