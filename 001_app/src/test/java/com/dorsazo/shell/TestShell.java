package com.dorsazo.shell;

import android.os.IBinder;
import android.os.RemoteException;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellCallback;
import com.dorsazo.module.shell.ShellData;
import com.dorsazo.module.shell.ShellModule;

/**
 * The shell app's side of the shell module: the player's CommandRegistry registers its commands
 * here, and run() sends a command line as a console would.
 */
public class TestShell extends ShellModule.ShellModuleStub {
    private ShellCallback callback;

    public TestShell() {
        attachInterface(this, "com.dorsazo.module.shell.IShellModule");
    }

    /** Starts the registry and connects it to this shell. */
    public static TestShell connect() {
        CommandRegistry.getInstance().start();
        TestShell shell = new TestShell();
        ShellModuleClient.get().setModule(shell.asBinder());
        return shell;
    }

    /** The command's output for this line, e.g. "/ark enable", from console c1. */
    public String run(String line) throws RemoteException {
        return callback.handleRequest("exec", line, new String[]{"console: c1"});
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void registerCallback(String tag, ShellCallback callback, int alias) {
        this.callback = callback;
    }

    @Override
    public void setCommand(String cmd, CmdInfo cmdInfo) {
    }

    @Override
    public void updateTrack(String action, String trackId, boolean isLocal, String userTag, ShellData shellData) {
    }
}
