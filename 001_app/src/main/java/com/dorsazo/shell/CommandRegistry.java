package com.dorsazo.shell;

import android.util.Log;

import com.dorsazo.module.shell.ShellCallback;
import com.dorsazo.module.shell.ShellData;
import com.dorsazo.module.shell.ShellModule;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ashy.earl.common.task.TaskExecutor;

/**
 * The one registry of shell commands in the process. The shell module sends a command line
 * through the ShellCallback; the registry splits it, finds the command by its first word, runs it
 * with the rest as CmdArgs and answers with what it reported. An unknown name is refused.
 */
public class CommandRegistry {
    private static final String TAG = "CommandRegistry";
    /** How long a request waits for its command before answering with the output so far. */
    private static final long WAIT_MS = 10_000L;

    private static String setupName = "player";
    private static int setupFlags;
    private static CommandRegistry instance;

    private String name;
    private int flags;
    private final LinkedHashMap<String, ShellCommand> commands = new LinkedHashMap<>();
    private TaskExecutor commandExecutor;
    private volatile ShellModule module;

    final ShellCallback callback = new ShellCallback.ShellCallbackStub() {
        /** path is the command line; a header "console: id" names the console that sent it. */
        @Override
        public String handleRequest(String method, String path, String[] headers) {
            String line = path.startsWith("/") ? path.substring(1) : path;
            return execute(line, header(headers, "console"));
        }
    };

    private CommandRegistry(String name, int flags) {
        this.name = name;
        this.flags = flags;
    }

    /** Names this process's commands in the shell; takes effect at start. */
    public static synchronized void setup(String name, int flags) {
        setupName = name;
        setupFlags = flags;
        if (instance != null) {
            instance.name = name;
            instance.flags = flags;
        }
    }

    public static synchronized CommandRegistry getInstance() {
        if (instance == null) instance = new CommandRegistry(setupName, setupFlags);
        return instance;
    }

    public static CommandRegistry get() {
        return getInstance();
    }

    public static CommandRegistry getRegistry() {
        return getInstance();
    }

    public static CommandRegistry instance() {
        return getInstance();
    }

    /** A command with the name of one registered before replaces it. */
    public void register(ShellCommand command) {
        synchronized (commands) {
            commands.put(command.getName(), command);
        }
        ShellModule m = module;
        if (m != null) {
            try {
                m.setCommand(command.getName(), command.info);
            } catch (Exception e) {
                Log.w(TAG, "setCommand " + command.getName() + " failed", e);
            }
        }
    }

    public void addCommand(ShellCommand command) {
        register(command);
    }

    /** Starts the link to the shell module, which then sends the command lines typed for us. */
    public void start() {
        ShellModuleClient.get().attach(this);
    }

    /** The module is there: registers the callback and every command so far. */
    void onModuleBound(ShellModule m) {
        module = m;
        m.registerCallback(name, callback, flags);
        for (ShellCommand command : snapshot()) {
            m.setCommand(command.getName(), command.info);
        }
    }

    void onModuleLost() {
        module = null;
    }

    /**
     * Runs one command line and returns its output. Output sent after the command returns, or
     * after WAIT_MS, goes to the console through the shell module.
     */
    public String execute(String line, String consoleId) {
        List<String> tokens = split(line);
        if (tokens.isEmpty()) return "";
        String cmdName = tokens.get(0);
        final ShellCommand command;
        synchronized (commands) {
            command = commands.get(cmdName);
        }
        if (command == null) {
            return "help".equals(cmdName) ? help() : "Unknown command: " + cmdName + "\n";
        }
        final ShellCommand.CmdArgs args = new ShellCommand.CmdArgs(tokens.subList(1, tokens.size()));
        final ShellCommand.CmdReporter reporter = new ShellCommand.CmdReporter(this, name, consoleId);
        final CountDownLatch done = new CountDownLatch(1);
        Runnable run = () -> {
            try {
                command.handleCmd(reporter, args);
            } catch (RuntimeException e) {
                reporter.sendSuccess("Command " + cmdName + " failed: " + e);
            } finally {
                done.countDown();
            }
        };
        TaskExecutor executor = command.executor != null ? command.executor : commandExecutor();
        if (executor.isCurrent()) {
            run.run();
        } else {
            executor.execute(run);
            try {
                done.await(WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return reporter.close();
    }

    /** Sends late output or a file to the console; without a module it is dropped. */
    void pushUpdate(String action, String consoleId, String text, File file) {
        ShellModule m = module;
        if (m == null) {
            Log.w(TAG, "no shell module, dropped " + action + ": " + text);
            return;
        }
        ShellData data = null;
        try {
            if (file != null) data = new ShellData(file);
            m.updateTrack(action, consoleId, false, text, data);
        } catch (Exception e) {
            Log.w(TAG, "updateTrack " + action + " failed", e);
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private String help() {
        StringBuilder sb = new StringBuilder();
        for (ShellCommand command : snapshot()) {
            if (command.info.getShowInHelp()) {
                sb.append(command.getName()).append(": ").append(command.info.getDesc()).append('\n');
            }
        }
        return sb.toString();
    }

    private List<ShellCommand> snapshot() {
        synchronized (commands) {
            return new ArrayList<>(commands.values());
        }
    }

    private synchronized TaskExecutor commandExecutor() {
        if (commandExecutor == null) commandExecutor = TaskExecutor.create("shell-" + name);
        return commandExecutor;
    }

    private static String header(String[] headers, String key) {
        if (headers != null) {
            for (String h : headers) {
                int colon = h.indexOf(':');
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase(key)) {
                    return h.substring(colon + 1).trim();
                }
            }
        }
        return "";
    }

    /** Splits on white space; double quotes keep spaces inside one argument. */
    static List<String> split(String line) {
        ArrayList<String> tokens = new ArrayList<>();
        StringBuilder current = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (current == null) current = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (current != null) tokens.add(current.toString());
                current = null;
            } else {
                if (current == null) current = new StringBuilder();
                current.append(c);
            }
        }
        if (current != null) tokens.add(current.toString());
        return tokens;
    }
}
