package com.dorsazo.shell;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.player.base.app.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ashy.earl.common.task.TaskExecutor;

/**
 * A command of the debug shell: its name, description and help lines (CmdInfo) and handleCmd,
 * which runs when the shell sends a line starting with the name. Commands land in
 * CommandRegistry.
 */
public abstract class ShellCommand {
    final CmdInfo info;
    /** Where handleCmd runs; null runs it on the registry's command thread. */
    final TaskExecutor executor;

    /**
     * The first help line is the usage, the others describe the arguments. handleCmd runs on the
     * main thread, as these commands touch views and players.
     */
    public ShellCommand(String name, String desc, String... helps) {
        this(new CmdInfo(name, desc, helps, true), AppContext.mainExecutor());
    }

    public ShellCommand(CmdInfo info) {
        this(info, null);
    }

    /**
     * A TaskExecutor as second argument runs handleCmd on it, another runner (a Context) on the
     * main thread; null leaves it on the registry's command thread, for commands that may wait
     * for the main thread.
     */
    public ShellCommand(CmdInfo info, Object runner) {
        this.info = info;
        this.executor = runner instanceof TaskExecutor ? (TaskExecutor) runner
                : runner != null ? AppContext.mainExecutor() : null;
    }

    public String getName() {
        return info.getCmd();
    }

    public CmdInfo getCmdInfo() {
        return info;
    }

    protected abstract void handleCmd(CmdReporter reporter, CmdArgs args);

    /** Sends the description and the help lines. */
    protected void postHelp(CmdReporter reporter) {
        StringBuilder sb = new StringBuilder(info.getCmd()).append(": ").append(info.getDesc());
        for (String help : info.getHelps()) {
            if (!help.isEmpty()) sb.append("\n  ").append(help);
        }
        reporter.sendSuccess(sb.toString());
    }

    /**
     * The arguments after the command name. "--name" is a flag, "-name value" an option, a lone
     * "-name" at the end a flag; everything else, negative numbers included, is positional.
     */
    public static class CmdArgs {
        public final List<String> positionals = new ArrayList<>();
        /** The positionals under the other name some commands use. */
        public final List<String> args = positionals;
        public final List<String> flags = new ArrayList<>();
        private final HashMap<String, String> options = new HashMap<>();

        public CmdArgs(List<String> tokens) {
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (token.startsWith("--")) {
                    flags.add(token);
                } else if (token.length() > 1 && token.charAt(0) == '-' && !isNumber(token)) {
                    if (i + 1 < tokens.size()) {
                        options.put(token, tokens.get(++i));
                    } else {
                        flags.add(token);
                    }
                } else {
                    positionals.add(token);
                }
            }
        }

        public String getOption(String name, String def) {
            String value = options.get(name);
            return value != null ? value : def;
        }

        /** A missing or non-numeric value gives def. */
        public int getIntOption(String name, int def) {
            try {
                return Integer.parseInt(getOption(name, String.valueOf(def)));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        private static boolean isNumber(String token) {
            try {
                Double.parseDouble(token);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return "CmdArgs{positionals=" + positionals + ", flags=" + flags + ", options=" + options + "}";
        }
    }

    /**
     * Where a command's output goes. Lines sent while the request is open return with it; later
     * ones, and files, go to the console through the shell module.
     */
    public static class CmdReporter {
        /** The name the registry was set up with. */
        public final String tag;
        /** The console that sent the command. */
        public final String consoleId;
        private final CommandRegistry registry;
        private final StringBuilder output = new StringBuilder();
        private boolean closed;

        CmdReporter(CommandRegistry registry, String tag, String consoleId) {
            this.registry = registry;
            this.tag = tag;
            this.consoleId = consoleId;
        }

        public void sendLine(String line) {
            send("line", line, null);
        }

        /** The command's result message. */
        public void sendSuccess(String msg) {
            send("success", msg, null);
        }

        public void sendFile(String msg, File file) {
            send("file", msg + file.getAbsolutePath(), file);
        }

        private void send(String action, String text, File file) {
            synchronized (this) {
                if (!closed) {
                    output.append(text).append('\n');
                    if (file == null) return;
                }
            }
            registry.pushUpdate(action, consoleId, text, file);
        }

        /** Ends the request: returns what was sent so far; later output is pushed. */
        synchronized String close() {
            closed = true;
            return output.toString();
        }
    }
}
