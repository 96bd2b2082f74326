package com.dorsazo.shell;

import android.os.IBinder;

import com.dorsazo.module.shell.ShellModule;

/**
 * Hands the server's "shell" module to the registry once it is bound, and its loss when it goes.
 */
final class ShellModuleClient {
    private static final ShellModuleClient INSTANCE = new ShellModuleClient();

    private CommandRegistry registry;
    private ShellModule module;

    static ShellModuleClient get() {
        return INSTANCE;
    }

    synchronized void attach(CommandRegistry registry) {
        this.registry = registry;
        if (module != null) registry.onModuleBound(module);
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
}
