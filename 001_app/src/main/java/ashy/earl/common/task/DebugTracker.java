package ashy.earl.common.task;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The step log of one task, kept while tracking is enabled (setEnabled), for dumps of what a task
 * did. Lines are added by track (also named trace and warn) and by appending another task's log.
 */
public class DebugTracker {
    private static volatile boolean sEnabled;

    private final String name;
    private final long startTime = SystemClock.uptimeMillis();
    private final List<String> lines = new ArrayList<>();

    public DebugTracker(String name) {
        this.name = name;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /** Adds a line, stamped with the milliseconds since this tracker was made. */
    public void track(String msg) {
        if (!sEnabled) return;
        synchronized (lines) {
            lines.add("+" + (SystemClock.uptimeMillis() - startTime) + "ms " + msg);
        }
    }

    public void trace(String msg) {
        track(msg);
    }

    public void warn(String msg) {
        track(msg);
    }

    /** Adds the other tracker's lines, indented under its name. */
    public void append(DebugTracker other) {
        if (!sEnabled || other == null) return;
        List<String> copy = new ArrayList<>();
        other.dumpLog("  ", copy);
        synchronized (lines) {
            lines.addAll(copy);
        }
    }

    /** Adds each line, after the tracker's name, to {@code out} with {@code indent} before it. */
    public void dumpLog(String indent, List<String> out) {
        out.add(indent + name + ":");
        synchronized (lines) {
            for (String line : lines) {
                out.add(indent + "  " + line);
            }
        }
    }

    /** The same lines as dumpLog, one per line, into {@code sb}. */
    public void dump(String indent, StringBuilder sb) {
        List<String> out = new ArrayList<>();
        dumpLog(indent, out);
        for (String line : out) {
            sb.append(line).append('\n');
        }
    }
}
