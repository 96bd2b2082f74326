package app.sysservice;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ashy.earl.magicshell.IMagicShell;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import ipc.IRuntimeModule;
import ipc.ProcessInfo;
import ipc.ProcessObserver;

/**
 * Client for the "runtime" module. Starts processes through the shell and tracks live ones by
 * token until they exit.
 */
public class RuntimeService extends ModuleClient {
    /**
     * Process run by the shell module. The exit status comes through the binder callback below,
     * not from a local child.
     */
    public static class RuntimeProcess extends Process {
        /**
         * Passed to startProcess; the remote side reports the exit code through it.
         */
        final ProcessObserver.Stub callback = new ProcessObserver.Stub() {
            @Override
            public void onProcessExit(int exitCode) {
                RuntimeProcess.this.onExit(exitCode);
            }
        };

        private ProcessInfo info;
        private InputStream errorStream;
        private InputStream inputStream;
        private OutputStream outputStream;

        private final Object lock = new Object();

        /**
         * Stays null until the exit notification arrives. Guarded by lock.
         */
        private Integer exitCode = null;

        private void attach(ProcessInfo info) {
            this.info = info;
            if (info.stderr != null) {
                this.errorStream = new FileInputStream(info.stderr.getFileDescriptor());
            }

            if (info.stdout != null) {
                this.outputStream = new FileOutputStream(info.stdout.getFileDescriptor());
            }

            if (info.stdin != null) {
                this.inputStream = new FileInputStream(info.stdin.getFileDescriptor());
            }
        }

        /**
         * Records the exit code, wakes every waitFor caller, then drops this process from the live
         * table. Also called with -1 when the shell connection is lost.
         */
        private void onExit(int exitCode) {
            synchronized (lock) {
                this.exitCode = exitCode;
                lock.notifyAll();
            }
            getInstance().removeProcess(info);
        }

        /**
         * Sends the process token to the remote side, then closes the local streams and
         * descriptors. A RemoteException is printed, and the closing still happens.
         */
        @Override
        public void destroy() {
            try {
                ((IRuntimeModule) getInstance().remote).setMode(info.token);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            closeQuietly(errorStream);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            closeQuietly(info.stderr);
            closeQuietly(info.stdout);
            closeQuietly(info.stdin);
        }

        /**
         * Throws IllegalThreadStateException until the exit callback has run, as java.lang.Process
         * does.
         */
        @Override
        public int exitValue() {
            synchronized (lock) {
                if (exitCode == null) {
                    throw new IllegalThreadStateException("Process has not yet terminated: " + info.pid);
                }

                return exitCode;
            }
        }

        @Override
        public InputStream getErrorStream() {
            return errorStream;
        }

        @Override
        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * The loop absorbs spurious wakeups. It returns only after onExit has set the code, and
         * blocks until then.
         */
        @Override
        public int waitFor() throws InterruptedException {
            synchronized (lock) {
                while (true) {
                    if (exitCode != null) {
                        return exitCode;
                    }

                    lock.wait();
                }
            }
        }
    }

    private static final File systemBinDir = new File("/system/bin");
    private static volatile RuntimeService instance = null;
    /**
     * Maps a process token to its RuntimeProcess. All access synchronizes on the array itself.
     */
    private final SparseArray processes = new SparseArray();

    private RuntimeService() {
        super("runtime", false);
        MagicShellManager.getInstance().registerModule(this);
    }

    /**
     * Null-safe close that swallows every Throwable. Used on cleanup paths.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable th) {
            // ignore
        }
    }

    public static RuntimeService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (RuntimeService.class) {
            if (instance == null) {
                instance = new RuntimeService();
            }
        }
        return instance;
    }

    /**
     * Reads until end of stream. If an IOException occurs, whatever was read so far is returned.
     */
    private static String readStream(InputStream inputStream) {
        byte[] bytes = new byte[1024];
        StringBuilder b = new StringBuilder();

        try {
            while (true) {
                int r = inputStream.read(bytes);
                if (r == -1) {
                    break;
                }
                b.append(new String(bytes, 0, r));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b.toString();
    }

    /**
     * Runs the commands in a local sh started in /system/bin with this app's own uid, not through
     * the shell module. If sh cannot start, the stack-trace text is returned in place of output.
     */
    public static String runShell(String... commands) {
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec("/system/bin/sh", null, systemBinDir);
            return runCommands(process, commands);
        } catch (IOException e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        }
    }

    /**
     * Writes each command on its own line, then "exit", so the shell ends and stdout reaches end
     * of stream; without "exit", readStream would block. Returns stdout, or stderr when stdout is
     * empty. On any exception it returns the stack-trace string, and a null process gives null.
     */
    public static String runCommands(Process process, String... commands) {
        if (process == null) {
            closeQuietly(null);
            closeQuietly(null);
            closeQuietly(null);
            return null;
        }

        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        InputStream errorStream = null;
        try {
            outputStream = new DataOutputStream(process.getOutputStream());
            inputStream = process.getInputStream();
            errorStream = process.getErrorStream();

            for (String command : commands) {
                outputStream.write(command.getBytes());
                outputStream.writeBytes("\n");
            }
            outputStream.write("exit".getBytes());
            outputStream.writeBytes("\n");
            outputStream.flush();

            // Fall back to stderr when the commands printed nothing to stdout
            String text = readStream(inputStream);
            if (TextUtils.isEmpty(text)) {
                text = readStream(errorStream);
            }

            // Output is drained before waiting, so a process that blocks on a full stdout pipe can
            // still finish.
            process.waitFor();
            process.destroy();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return Log.getStackTraceString(e);
        } finally {
            closeQuietly(outputStream);
            closeQuietly(errorStream);
            closeQuietly(inputStream);
        }
    }

    private void removeProcess(ProcessInfo info) {
        synchronized (processes) {
            processes.remove(info.token);
        }
    }

    /**
     * A null connection means the shell went away. Every tracked process is then reported as
     * exited with -1.
     */
    @Override
    protected void onServiceConnected(IMagicShell service) {
        if (service != null) {
            return;
        }

        synchronized (processes) {
            if (processes.size() == 0) {
                return;
            }

            // The loop ends because onExit removes the entry through removeProcess. That method's
            // nested lock on the same array is reentrant.
            while (processes.size() > 0) {
                ((RuntimeProcess) processes.valueAt(0)).onExit(-1);
            }
        }
    }

    /**
     * Same cleanup as a lost connection: every tracked process is marked exited with -1.
     */
    @Override
    protected void onServiceDisconnected() {
        synchronized (processes) {
            if (processes.size() == 0) {
                return;
            }

            while (processes.size() > 0) {
                ((RuntimeProcess) processes.valueAt(0)).onExit(-1);
            }
        }
    }

    @Override
    protected IRuntimeModule asInterface(IBinder service) {
        return IRuntimeModule.Stub.asInterface(service);
    }

    public Process exec(String prog) {
        return exec(prog, null, null);
    }

    /**
     * Splits prog on whitespace and does not honour quotes. For example, "ls -l /data" becomes
     * ["ls", "-l", "/data"], and "sh -c 'a b'" becomes four tokens. Throws on a null or empty
     * prog.
     */
    public Process exec(String prog, String[] envp, File directory) {
        if (prog == null) {
            throw new NullPointerException("prog == null");
        }
        if (prog.isEmpty()) {
            throw new IllegalArgumentException("prog is empty");
        }

        StringTokenizer tokenizer = new StringTokenizer(prog);
        int tokenCount = tokenizer.countTokens();
        String[] progArray = new String[tokenCount];
        for (int i = 0; i < tokenCount; i++) {
            progArray[i] = tokenizer.nextToken();
        }
        return exec(progArray, envp, directory);
    }

    public Process exec(String[] progArray, String[] envp, File directory) {
        return execInternal(progArray, envp, directory, false);
    }

    /**
     * Returns null when the shell is not connected.
     */
    public Process execInternal(String[] progArray, String[] envp, File directory, boolean jvm) {
        String dirPath = directory == null ? null : directory.getAbsolutePath();
        RuntimeProcess process = new RuntimeProcess();
        IRuntimeModule remote = (IRuntimeModule) this.remote;
        if (remote == null) {
            logError("exec", "service not available!", null);
            return null;
        }

        try {
            ProcessInfo info = remote.startProcess(process.callback, progArray, envp, dirPath, jvm);
            process.attach(info);
            synchronized (processes) {
                // Tracked by token, so a lost connection can mark the process as exited.
                processes.put(info.token, process);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return process;
    }

    /**
     * Like runShell, but sh is started through the shell module. When not connected, exec returns
     * null and runCommands then returns null.
     */
    public String shell(String... commands) {
        Process process = exec("/system/bin/sh", null, systemBinDir);
        return runCommands(process, commands);
    }
}
