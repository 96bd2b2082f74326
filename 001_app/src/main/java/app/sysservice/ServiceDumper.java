package app.sysservice;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import app.core.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ipc.IServiceManagerModule;
import ipc.PipeInputStream;

/**
 * Client for the "service" module. Dumps a named system service into a pipe.
 */
public class ServiceDumper extends ModuleClient {
    private static volatile ServiceDumper instance;

    private ServiceDumper() {
        super("service");
    }

    public static ServiceDumper getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ServiceDumper.class) {
            if (instance == null) {
                instance = new ServiceDumper();
            }
        }
        return instance;
    }

    @Override
    protected IServiceManagerModule asInterface(IBinder service) {
        return IServiceManagerModule.Stub.asInterface(service);
    }

    /**
     * Returns the read end of a new pipe while the remote side writes into the write end. The
     * local write end is always closed in finally; keeping it open here would stop the reader from
     * ever seeing end of stream. Returns null if the pipe cannot be created or the dump is
     * refused.
     */
    public InputStream openDump(String name, String[] args) {
        ParcelFileDescriptor readSide;
        ParcelFileDescriptor writeSide = null;

        ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            readSide = pipe[0];
            writeSide = pipe[1];
            PipeInputStream in = new PipeInputStream(readSide);
            if (dumpAsync(name, args, writeSide)) {
                return in;
            } else {
                IoUtils.closeQuietly(in);
                return null;
            }
        } finally {
            IoUtils.closeQuietly(writeSide);
        }
    }

    /**
     * Reads the whole dump into memory and decodes it with the platform default charset. Returns
     * null if the dump did not start or a read failed.
     */
    public String dumpToString(String name, String[] args) {
        InputStream in = openDump(name, args);
        if (in == null) {
            return null;
        } else {
            ByteArrayOutputStream b = new ByteArrayOutputStream();

            byte[] buf = new byte[8192];

            try {
                while (true) {
                    int r = in.read(buf);
                    if (r == -1) {
                        break;
                    }
                    b.write(buf, 0, r);
                }

                return new String(b.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                IoUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Throws NullPointerException for a null or empty name and for a null descriptor. Returns
     * false when not connected or when the call throws.
     */
    public boolean dumpAsync(String name, String[] args, ParcelFileDescriptor to) {
        if (TextUtils.isEmpty(name)) {
            throw new NullPointerException("name is null");
        } else if (to == null) {
            throw new NullPointerException("to is null");
        } else {
            IServiceManagerModule remote = (IServiceManagerModule) this.remote;
            if (remote == null) {
                logError("dumpServiceAsync", "service not available!", null);
                return false;
            } else {
                try {
                    return remote.execute(name, args, to);
                } catch (RemoteException e) {
                    logError("dumpServiceAsync", null, e);
                    return false;
                }
            }
        }
    }
}
