package com.dorsazo.shell;

import app.dorsazo.client.HistoryStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Shell command "store": shows what the HistoryStores of this app hold. The default store is
 * there from the start; per-screen stores are added by name as they are created.
 */
public class StoreCommand extends ShellCommand {
    private static StoreCommand instance;

    private final Map<String, HistoryStore> stores = new LinkedHashMap<>();

    private StoreCommand() {
        super("store", "Show the key/value stores.",
                "store [name] [key]",
                "no args: the names of the stores",
                "name: the keys of that store, key: its value");
        stores.put("default", HistoryStore.getDefault());
    }

    public static synchronized StoreCommand getInstance() {
        if (instance == null) {
            instance = new StoreCommand();
            CommandRegistry.getInstance().register(instance);
        }
        return instance;
    }

    public synchronized void addStore(String name, HistoryStore store) {
        stores.put(name, store);
    }

    @Override
    protected synchronized void handleCmd(CmdReporter reporter, CmdArgs args) {
        if (args.positionals.isEmpty()) {
            reporter.sendSuccess("stores: " + stores.keySet());
            return;
        }
        HistoryStore store = stores.get(args.positionals.get(0));
        if (store == null) {
            reporter.sendLine("no store: " + args.positionals.get(0));
            return;
        }
        if (args.positionals.size() > 1) {
            String key = args.positionals.get(1);
            reporter.sendSuccess(key + " = " + store.getString(key));
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(store.keys())) {
            sb.append(key).append('\n');
        }
        reporter.sendSuccess(sb.toString());
    }
}
