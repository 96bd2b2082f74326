package com.dorsazo.shell;

import android.os.IBinder;

import com.dorsazo.module.shell.ShellModule;

import app.dorsazo.client.DorsazoServerClient;
import app.dorsazo.client.ServiceModule;
import app.dorsazo.ipc.IDorsazoService;

/**
 * Hands the server's "shell" module to the registry once it is bound, and its loss when it goes.
 */
final class ShellModuleClient {
    private static final ShellModuleClient INSTANCE = new ShellModuleClient();

    private CommandRegistry registry;
    private ShellModule module;
    private ServerModule server;

    static ShellModuleClient get() {
        return INSTANCE;
    }

    /** Also joins the server's "shell" module to DorsazoServerClient, once. */
    synchronized void attach(CommandRegistry registry) {
        this.registry = registry;
        if (module != null) registry.onModuleBound(module);
        if (server == null) DorsazoServerClient.getInstance().registerModule(server = new ServerModule());
    }

    /** A null binder means the module went away. */
    synchronized void setModule(IBinder binder) {
        module = binder != null ? ShellModule.ShellModuleStub.asInterface(binder) : null;
        if (registry == null) return;
        if (module != null) {
            registry.onModuleBound(module);
        } else {
            registry.onModuleLost();
        }
    }

    /** The "shell" module as DorsazoServerClient hands it: its binder once bound, null when lost. */
    private static final class ServerModule extends ServiceModule<ShellModule> {
        ServerModule() {
            super("shell");
        }

        @Override
        protected ShellModule asInterface(IBinder binder) {
            return ShellModule.ShellModuleStub.asInterface(binder);
        }

        @Override
        protected void onModuleBound(ShellModule module) {
            INSTANCE.setModule(module.asBinder());
        }

        @Override
        protected void onServiceChanged(IDorsazoService service) {
            if (service == null) INSTANCE.setModule(null);
        }
    }
}
