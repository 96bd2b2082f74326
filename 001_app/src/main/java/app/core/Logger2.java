/*
 * A static logging facade that formats messages and passes them to one pluggable LogSink, along
 * with four sink implementations. Every level call ends in a *Full method. That method reads the
 * current sink, runs String.format only when arguments are given, and calls the sink's method for
 * that level. Nothing is logged until setSink installs a sink. FileLogSink records the time,
 * process id and thread id on the caller's thread, then writes formatted lines on a task executor
 * into a bounded file used as a ring, reusing record objects from a pool. AsyncLogSink keeps a
 * short in-memory list on the main thread, AndroidLogSink forwards to android.util.Log, and
 * CompositeLogSink sends each call to several sinks.
 */
package app.core;

import com.dorsazo.player.base.app.AppContext;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;
import ashy.earl.common.task.TaskExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Logger2 {
    /**
     * The current destination for every message. It is null until setSink runs, and while it is
     * null the *Full methods return at once and isLoggable returns false. Each method reads it
     * once into a local, so a concurrent setSink cannot swap it in the middle of a call.
     */
    private static LogSink sink = null;
    /**
     * Tags listed here are suppressed by isLoggable, and null suppresses no tag. The filter only
     * affects callers that check isLoggable, such as the supplier forms; the *Full methods ignore
     * it.
     */
    private static String[] tagFilter = null;

    // Forms with the throwable (or null) before the message; the supplier forms build the message
    // only when the tag is loggable at that level.
    public static void debug(String tag, Throwable e, String msg) { debugFull(tag, e, msg, (Object[]) null); }
    public static void info(String tag, Throwable e, String msg) { infoFull(tag, e, msg, (Object[]) null); }
    public static void warn(String tag, Throwable e, String msg) { warnFull(tag, e, msg, (Object[]) null); }
    public static void error(String tag, Throwable e, String msg) { errorFull(tag, e, msg, (Object[]) null); }
    public static void verbose(String tag, Throwable e, String msg) { verboseFull(tag, e, msg, (Object[]) null); }
    public static void d(String tag, String msg) { debugFull(tag, null, msg, (Object[]) null); }
    public static void d(String tag, Throwable e, String msg) { debugFull(tag, e, msg, (Object[]) null); }
    public static void E(String tag, Throwable e, String msg) { errorFull(tag, e, msg, (Object[]) null); }
    public static void W(String tag, Throwable e, String msg) { warnFull(tag, e, msg, (Object[]) null); }
    public static void v(String tag, Throwable e, java.util.function.Supplier<String> msg) { if (isLoggable(tag, Log.VERBOSE)) verboseFull(tag, e, msg.get(), (Object[]) null); }
    public static void d(String tag, Throwable e, java.util.function.Supplier<String> msg) { if (isLoggable(tag, Log.DEBUG)) debugFull(tag, e, msg.get(), (Object[]) null); }
    public static void i(String tag, Throwable e, java.util.function.Supplier<String> msg) { if (isLoggable(tag, Log.INFO)) infoFull(tag, e, msg.get(), (Object[]) null); }
    public static void w(String tag, Throwable e, java.util.function.Supplier<String> msg) { if (isLoggable(tag, Log.WARN)) warnFull(tag, e, msg.get(), (Object[]) null); }
    public static void e(String tag, Throwable e, java.util.function.Supplier<String> msg) { if (isLoggable(tag, Log.ERROR)) errorFull(tag, e, msg.get(), (Object[]) null); }
    public static void debugFragment(String tag, String format, Object... params) { debugFull(tag, null, format, params); }
    public static void warningFragment(String tag, String format, Object... params) { warnFull(tag, null, format, params); }
    public static void errorTag(String tag, String msg) { errorFull(tag, null, msg, (Object[]) null); }
    // The format is non-null, so Kotlin callers passing a null second argument get the
    // (tag, throwable, msg) forms below.
    public static void d(String tag, @androidx.annotation.NonNull String format, Object... params) { debugFull(tag, null, format, params); }
    public static void i(String tag, @androidx.annotation.NonNull String format, Object... params) { infoFull(tag, null, format, params); }
    public static void w(String tag, @androidx.annotation.NonNull String format, Object... params) { warnFull(tag, null, format, params); }
    public static void e(String tag, @androidx.annotation.NonNull String format, Object... params) { errorFull(tag, null, format, params); }
    public static void i(String tag, Throwable e, String msg) { infoFull(tag, e, msg, (Object[]) null); }
    public static void w(String tag, Throwable e, String msg) { warnFull(tag, e, msg, (Object[]) null); }
    public static void e(String tag, Throwable e, String msg) { errorFull(tag, e, msg, (Object[]) null); }


    public static void debug(String tag, String msg) {
        debugFull(tag, null, msg, null);
    }

    public static void debugFormat(String tag, String format, Object... params) {
        debugFull(tag, null, format, params);
    }

    public static void debugThrowable(String tag, Throwable e, String msg) {
        debugFull(tag, e, msg, null);
    }

    /**
     * Every debug overload ends here. When params is null, the format string is logged as is, so a
     * literal % is harmless. Any non-null array goes through String.format, including the empty
     * one a varargs call with no arguments produces, and there a lone % throws. Example:
     * debugFormat("net", "%d of %d", 3, 5) sends "3 of 5" to the sink's debug method.
     */
    public static void debugFull(String tag, Throwable e, String format, Object... params) {
        LogSink current = sink;
        if (current == null) {
            return;
        }
        final String msg = null != params ? String.format(Locale.CHINA, format, params) : format;
        current.debug(tag, e, msg);
    }

    /**
     * A null or empty argument list clears the filter. Otherwise the caller's array is stored
     * without copying, so later changes to that array change the filter.
     */
    public static void setTagFilter(String... params) {
        if (null == params || 0 == params.length) {
            tagFilter = null;
        } else {
            tagFilter = params;
        }
    }

    public static void error(String tag, String msg) {
        errorFull(tag, null, msg, null);
    }

    public static void errorFormat(String tag, String format, Object... params) {
        errorFull(tag, null, format, params);
    }

    public static void errorThrowable(String tag, Throwable e, String msg) {
        errorFull(tag, e, msg, null);
    }

    /**
     * Same steps as debugFull: read the sink once, format only when params is non-null, then call
     * the sink's error method.
     */
    public static void errorFull(String tag, Throwable e, String format, Object... params) {
        LogSink current = sink;
        if (current == null)
            return;
        final String msg = null != params ? String.format(Locale.CHINA, format, params) : format;
        current.error(tag, e, msg);
    }

    public static void info(String tag, String msg) {
        infoFull(tag, null, msg, null);
    }

    public static void infoFormat(String tag, String format, Object... params) {
        infoFull(tag, null, format, params);
    }

    public static void infoThrowable(String tag, Throwable e, String msg) {
        infoFull(tag, e, msg, null);
    }

    /**
     * Same steps as debugFull, ending in the sink's info method.
     */
    public static void infoFull(String tag, Throwable e, String format, Object... params) {
        LogSink current = sink;
        if (current == null)
            return;
        final String msg = null != params ? String.format(Locale.CHINA, format, params) : format;
        current.info(tag, e, msg);
    }

    /**
     * Returns false only when no sink is set or the tag equals a filter entry; the level argument
     * takes no part in the answer. Example: after setTagFilter("network"), isLoggable("network",
     * Log.DEBUG) is false and isLoggable("ui", Log.DEBUG) is true. Once a filter is set, the tag
     * must be non-null because tag.equals is called on it.
     */
    public static boolean isLoggable(String tag, int level) {
        if (sink == null) {
            return false;
        }
        String[] filter = tagFilter;
        if (filter == null) {
            return true;
        }
        for (String s : filter) {
            if (tag.equals(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Disables the outgoing sink before enabling the new one, so a FileLogSink being replaced
     * unregisters its receiver and closes its file. theSink must be non-null because setEnabled is
     * called on it. Setting the same sink again disables it and then enables it again.
     */
    public static void setSink(LogSink theSink) {
        LogSink previous = sink;
        if (previous != null) {
            previous.setEnabled(false);
        }
        sink = theSink;
        theSink.setEnabled(true);
    }

    public static void verbose(String tag, String msg) {
        verboseFull(tag, null, msg, null);
    }

    public static void verboseFormat(String tag, String format, Object... params) {
        verboseFull(tag, null, format, params);
    }

    public static void verboseThrowable(String tag, Throwable e, String msg) {
        verboseFull(tag, e, msg, null);
    }

    /**
     * Same steps as debugFull, ending in the sink's verbose method.
     */
    public static void verboseFull(String tag, Throwable e, String format, Object... params) {
        LogSink current = sink;
        if (current == null)
            return;
        final String msg = null != params ? String.format(Locale.CHINA, format, params) : format;
        current.verbose(tag, e, msg);
    }

    public static void warn(String tag, String msg) {
        warnFull(tag, null, msg, null);
    }

    public static void warnFormat(String tag, String format, Object... params) {
        warnFull(tag, null, format, params);
    }

    public static void warnThrowable(String tag, Throwable e, String msg) {
        warnFull(tag, e, msg, null);
    }

    /**
     * Same steps as debugFull, ending in the sink's warn method.
     */
    public static void warnFull(String tag, Throwable e, String format, Object... params) {
        LogSink current = sink;
        if (current == null)
            return;
        final String msg = null != params ? String.format(Locale.CHINA, format, params) : format;
        current.warn(tag, e, msg);
    }

    /**
     * Receives messages that are already formatted, with one method per level; the throwable may
     * be null. setSink calls setEnabled(false) on the sink it replaces and setEnabled(true) on the
     * one it installs.
     */
    public static interface LogSink {
        public void debug(String tag, Throwable e, String msg);

        public void error(String tag, Throwable e, String msg);

        public void info(String tag, Throwable e, String msg);

        void setEnabled(boolean flag);

        public void verbose(String tag, Throwable e, String msg);

        public void warn(String tag, Throwable e, String msg);

    }

    /**
     * Stores logs in a single bounded file. The level methods only fill a LogRecord and post it.
     * The file work happens later in writeRecord on the task executor, serialized by this object's
     * lock.
     */
    public static class FileLogSink implements Logger2.LogSink {

        /**
         * A mutable carrier for one pending log line. Records come from obtain and must go back
         * through recycle exactly once, after which nobody may touch them. writeRecord recycles
         * the record on every path.
         */
        public static class LogRecord {

            /**
             * Head of a singly linked free list chained through next. pool and poolSize change
             * only while poolLock is held.
             */
            private static LogRecord pool;
            private static final Object poolLock;
            private static int poolSize;
            public int level;
            public String message;
            private LogRecord next;
            public long processId;
            public String tag;
            public Throwable throwable;
            public long threadId;
            public long time;

            static {
                pool = null;
                poolLock = new Object();
            }

            private void reset() {
                this.level = 0;
                this.tag = null;
                this.message = null;
                this.throwable = null;
                this.time = 0L;
                this.threadId = 0L;
                this.processId = 0L;
            }

            /**
             * Maps the android.util.Log priorities VERBOSE (2) through ERROR (6) to one letter.
             * Any other value, such as ASSERT (7), becomes "?".
             */
            public static String levelName(int level) {
                switch (level) {
                    case 2: {
                        return "V";
                    }
                    case 3: {
                        return "D";
                    }
                    case 4: {
                        return "I";
                    }
                    case 5: {
                        return "W";
                    }
                    case 6: {
                        return "E";
                    }
                }

                return "?";
            }

            /**
             * Pops the head of the free list under the lock and detaches it from the chain. When
             * the pool is empty, a new record is allocated outside the lock. A pooled record comes
             * back already reset by recycle.
             */
            public static LogRecord obtain() {
                LogRecord pooledRecord = null;

                synchronized (LogRecord.poolLock) {
                    if (LogRecord.pool != null) {
                        pooledRecord = LogRecord.pool;
                        LogRecord.pool = LogRecord.pool.next;
                        pooledRecord.next = null;
                        --LogRecord.poolSize;
                    }
                }

                if (pooledRecord == null) {
                    pooledRecord = new LogRecord();
                }

                return pooledRecord;
            }

            // Returns the record to a small pool of at most 50 entries for reuse.
            public void recycle() {
                // Resetting first drops the references to the message and throwable, so pooled
                // records keep nothing alive. A record recycled when 50 are already pooled is left
                // to the garbage collector.
                this.reset();
                synchronized (LogRecord.poolLock) {
                    if (LogRecord.poolSize < 50) {
                        this.next = LogRecord.pool;
                        LogRecord.pool = this;
                        ++LogRecord.poolSize;
                    }
                }
            }
        }

        private Calendar calendar;
        private TaskExecutor taskRunner;
        private BroadcastReceiver timeZoneReceiver;
        /**
         * The next write offset in the file. It mirrors the header value, because writeStoredSize
         * sets it and writes the header together.
         */
        private long size = 0;
        /**
         * The file offset at which writing wraps back to offset 7.
         */
        private final int maxSize;
        private File logFile;
        /**
         * Shared by all instances and overwritten by each constructor with the current process id,
         * which is stamped on every record.
         */
        private static int processId;
        private RandomAccessFile file;

        /**
         * The file is not opened here; writeRecord opens it lazily on the first record. The
         * calendar starts in the default time zone and is kept current by the receiver registered
         * in setEnabled.
         */
        public FileLogSink(int needSize, File theFile) {
            super();
            this.maxSize = needSize;
            this.logFile = theFile;
            this.taskRunner = AppContext.getTaskExecutor();
            this.calendar = Calendar.getInstance();
            processId = android.os.Process.myPid();
        }

        /**
         * Uses the default per-process file from getLogFile with no prefix.
         */
        public FileLogSink(int theSize) {
            this(theSize, FileLogSink.getLogFile(null));
        }

        // The file is a ring buffer: the first 7 bytes hold the current write offset,
        // log data wraps back to offset 7 once maxSize is reached.
        private synchronized void writeRecord(LogRecord record) {
            // The first write after construction, or after closeFile, opens the file. If it cannot
            // be opened, the record is recycled and dropped, and the next record tries again.
            if (this.file == null) {
                try {
                    this.file = new RandomAccessFile(logFile, "rw");
                } catch (IOException e) {
                    record.recycle();
                    return;
                }

                // A missing, unparsable, zero or negative header, or one beyond maxSize, resets
                // the offset to 7. writeStoredSize leaves the file pointer at 7, so writeChar puts
                // its two bytes right after the header, where the first record will overwrite
                // them.
                this.size = this.readStoredSize();
                if ((this.size <= 0) || (this.size > this.maxSize)) {
                    this.writeStoredSize(7);
                    try {
                        this.file.writeChar('\n');
                        this.size = 7;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // getBytes uses the platform default charset, so data.length counts bytes rather than
            // characters, and every offset below is a byte offset.
            byte[] data = this.format(record).getBytes();
            // An offset that reached maxSize exactly restarts at 7 before this record, for example
            // when the previous record ended on the boundary.
            if (this.size >= this.maxSize) {
                this.size = 7;

                try {
                    this.file.seek(7);
                } catch (IOException e) {
                }
            }

            // A record that does not fit is split: its head fills the file up to maxSize and the
            // rest continues at offset 7. Example with maxSize 1000, size 980 and a 50-byte
            // record: 20 bytes go to 980..999, 30 bytes go to 7..36, the end marker follows, and
            // the stored offset becomes 37.
            if (data.length + this.size > this.maxSize) {
                int firstWriteSize = (int) (maxSize - this.size);
                try {
                    this.file.seek(this.size);
                    this.file.write(data, 0, firstWriteSize);
                    this.file.seek(7);
                    this.file.write(data, firstWriteSize, data.length - firstWriteSize);
                    this.file.write(FileLogSink.endMarker);
                    // The stored offset stops before the end marker, so the next record is written
                    // over it and the marker ends up just after the newest entry.
                    this.writeStoredSize((data.length - firstWriteSize) + 7);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    this.file.seek(this.size);
                    this.file.write(data);
                    this.file.write(FileLogSink.endMarker);
                    // Example: with size 7, a 100-byte record fills bytes 7..106, the marker
                    // starts at 107, and 107 is stored.
                    this.writeStoredSize(this.size + data.length);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            // The record is recycled even when a write failed, so a record must not be used after
            // it has been posted.
            record.recycle();
        }

        /**
         * Only writeRecord calls this, and its lock also guards the shared calendar. The line is
         * "- ", the date and time to the millisecond, the level letter, the pid and thread id
         * left-aligned in four columns, the tag and the message. A stack trace follows on later
         * lines when a throwable is set. Calendar.MONTH counts from zero, hence the +1.
         */
        private String format(LogRecord record) {
            this.calendar.setTimeInMillis(record.time);
            return String.format(Locale.CHINA, "- %04d/%02d/%02d-%02d:%02d:%02d.%03d %s %-4d/%-4d %s: %s%s\n",
                    this.calendar.get(Calendar.YEAR),
                    this.calendar.get(Calendar.MONTH) + 1,
                    this.calendar.get(Calendar.DAY_OF_MONTH),
                    this.calendar.get(Calendar.HOUR_OF_DAY),
                    this.calendar.get(Calendar.MINUTE),
                    this.calendar.get(Calendar.SECOND),
                    this.calendar.get(Calendar.MILLISECOND), LogRecord.levelName(record.level), record.processId, record.threadId, record.tag, record.message, null == record.throwable ? "" : "\n" + Log.getStackTraceString(record.throwable));
        }

        /**
         * Runs on the logging thread and captures the thread id and time there, because formatting
         * and file I/O happen later on the executor thread.
         */
        private void enqueue(String tag, Throwable e, String msg, int level) {
            final LogRecord record = LogRecord.obtain();
            record.throwable = e;
            record.level = level;
            record.message = msg;
            record.tag = tag;
            record.processId = FileLogSink.processId;
            record.threadId = Thread.currentThread().getId();
            record.time = System.currentTimeMillis();
            // The task carries this sink and the record to writeLogEvent, whose writeLog calls
            // writeRecord.
            this.taskRunner.postTask(TaskFactory.create(FileLogSink.writeLogEvent, this, record).toTask());
        }

        public static File getLogFile(final String prefix) {
            String processName = StringUtils.getProcessName();
            processName = processName.replaceAll(":", "@");
            Context runContext = AppContext.getContext();
            if (TextUtils.isEmpty(prefix)) {
                return new File(runContext.getFilesDir(), "/log_" + processName + ".txt");
            }
            return new File(runContext.getFilesDir(), "/log_" + prefix + "_" + processName + ".txt");
        }

        /**
         * Reads the header line at offset 0. An I/O error, or a null line at end of file (which
         * Long.valueOf rejects with NumberFormatException), yields 0 and so triggers a reset in
         * writeRecord.
         */
        private long readStoredSize() {
            long value = 0;
            try {
                this.file.seek(0);
                String line = this.file.readLine();
                value = Long.valueOf(line);
            } catch (IOException | NumberFormatException e) {
            }

            return value;
        }

        /**
         * The in-memory offset changes before the write, so it is updated even if the file write
         * fails. The header is zero-padded to six digits plus a newline, seven bytes in all: 37
         * becomes 000037 followed by a newline.
         */
        private void writeStoredSize(final long size) {
            this.size = size;
            try {
                this.file.seek(0);
                String line = String.format(Locale.CHINA, "%06d\n", size);
                this.file.write(line.getBytes());
            } catch (IOException e) {
            }
        }

        @Override
        public void verbose(String tag, Throwable e, String msg) {
            this.enqueue(tag, e, msg, 2);

        }

        @Override
        public void error(String tag, Throwable e, String msg) {
            this.enqueue(tag, e, msg, 6);

        }

        @Override
        public void warn(String tag, Throwable e, String msg) {
            this.enqueue(tag, e, msg, 5);

        }

        @Override
        public void info(String tag, Throwable e, String msg) {
            this.enqueue(tag, e, msg, 4);

        }

        /**
         * Enabling registers a receiver that moves the calendar to the current default time zone
         * when the system zone changes; it does nothing if a receiver is already registered.
         * Disabling acts only when a receiver is registered: it unregisters it and closes the
         * file, and a later record reopens the file.
         */
        @Override
        public void setEnabled(boolean flag) {
            if (flag) {
                if (this.timeZoneReceiver != null) {
                    return;
                }

                this.timeZoneReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        FileLogSink.this.calendar.setTimeZone(TimeZone.getDefault());
                    }
                };
                AppContext.getContext().registerReceiver(this.timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
            } else if (this.timeZoneReceiver != null) {
                AppContext.getContext().unregisterReceiver(this.timeZoneReceiver);
                this.timeZoneReceiver = null;
                this.closeFile();
            }

        }

        // Runs under the same lock as writeRecord; the next record reopens the file.
        private synchronized void closeFile() {
            IoUtils.closeQuietly(this.file);
            this.file = null;
        }

        @Override
        public void debug(String tag, Throwable e, String msg) {
            this.enqueue(tag, e, msg, 3);

        }

        private static final byte[] endMarker = "End of log\n\n\n\n\n\n".getBytes();
        /**
         * Bridges the executor task back to writeRecord: invoke receives the sink as obj and the
         * record as the event's data.
         */
        private static final AsyncMethod writeLogEvent = new AsyncMethod(FileLogSink.class, "didWriteLog") {
            @Override
            public Object invoke(Object obj, EventArgs eventArgs) {
                return writeLog((FileLogSink) obj, (DataEventArgs) eventArgs);
            }

            public Void writeLog(FileLogSink sink, DataEventArgs event) {
                sink.writeRecord((LogRecord) event.data);
                return null;
            }
        };
    }

    /**
     * Keeps recent entries in a memory list owned by the main thread. It keeps only entries whose
     * tag matches the tag given at creation, or every entry when that tag is null.
     */
    public static class AsyncLogSink implements Logger2.LogSink, Handler.Callback {

        public static class PendingLog {
            public int level;
            public String message;
            public Throwable throwable;
            public long time;
            public String tag;

            public PendingLog() {
                super();
            }

        }

        private Handler handler;
        private static AsyncLogSink instance;
        private Thread mainThread;

        /**
         * Only the main thread touches this list, because postLog adds directly there and other
         * threads go through the handler, so no lock is needed.
         */
        private LinkedList pending = new LinkedList();

        private final String tag;

        private AsyncLogSink(String tag) {
            this.tag = tag;
            this.handler = new Handler(Looper.getMainLooper(), this);
            this.mainThread = Looper.getMainLooper().getThread();
        }

        // Keeps the list short: once it holds 20 entries the six oldest are dropped.
        private void addPending(PendingLog pendingItem) {
            this.pending.addLast(pendingItem);
            if (this.pending.size() < 20) {
                return;
            }

            // The loop runs for i from 5 down to 0, which makes six removals, so a list that
            // reaches 20 entries drops to 14.
            int i = 5;
            while (i >= 0) {
                this.pending.removeFirst();
                --i;
            }
        }

        /**
         * Lazily creates the single instance. The tag argument counts only on the first call;
         * later calls return the existing sink whatever they pass.
         */
        public static AsyncLogSink getInstance(String tags) {
            if (AsyncLogSink.instance != null) {
                return AsyncLogSink.instance;
            }

            synchronized (AsyncLogSink.class) {
                if (AsyncLogSink.instance == null) {
                    AsyncLogSink.instance = new AsyncLogSink(tags);
                }
            }
            return AsyncLogSink.instance;
        }

        /**
         * The time is taken on the calling thread, before any hop to the main thread. From another
         * thread, the entry is sent as message 1 to the main-looper handler and added in
         * handleMessage; on the main thread it is added at once.
         */
        private void postLog(int level, String tag, Throwable throwable, String message) {
            PendingLog pending = new PendingLog();
            pending.level = level;
            pending.throwable = throwable;
            pending.tag = tag;
            pending.message = message;
            pending.time = System.currentTimeMillis();
            if (Thread.currentThread() != this.mainThread) {
                this.handler.obtainMessage(1, pending).sendToTarget();
            } else {
                this.addPending(pending);
            }

        }

        @Override
        public void verbose(String tag, Throwable throwable, String msg) {
            // A null sink tag accepts every tag; otherwise only an exact, case-sensitive match is
            // kept.
            if ((this.tag == null) || (this.tag.equals(tag))) {
                this.postLog(2, tag, throwable, msg);
            }

        }

        @Override
        public void error(String tag, Throwable throwable, String msg) {
            if ((this.tag == null) || (this.tag.equals(tag))) {
                this.postLog(6, tag, throwable, msg);
            }
        }

        @Override
        public void warn(String tag, Throwable throwable, String msg) {
            if ((this.tag == null) || (this.tag.equals(tag))) {
                this.postLog(5, tag, throwable, msg);
            }

        }

        @Override
        public void info(String tag, Throwable throwable, String msg) {
            if ((this.tag == null) || (this.tag.equals(tag))) {
                this.postLog(4, tag, throwable, msg);
            }

        }

        /**
         * This sink has nothing to set up or release.
         */
        @Override
        public void setEnabled(boolean flag) {
        }

        @Override
        public void debug(String tag, Throwable throwable, String msg) {
            if ((this.tag == null) || (this.tag.equals(tag))) {
                this.postLog(3, tag, throwable, msg);
            }

        }

        /**
         * Runs on the main thread and treats every message on this handler as carrying a
         * PendingLog, without checking its what value.
         */
        @Override
        public boolean handleMessage(Message message) {
            PendingLog pending = (PendingLog) message.obj;
            this.addPending(pending);
            return true;
        }
    }

    /**
     * Passes each call straight to android.util.Log at the same level; a null throwable adds no
     * stack trace.
     */
    public static class AndroidLogSink implements Logger2.LogSink {

        @Override
        public void verbose(String tag, Throwable e, String msg) {
            Log.v(tag, msg, e);
        }

        @Override
        public void error(String tag, Throwable e, String msg) {
            Log.e(tag, msg, e);
        }

        @Override
        public void warn(String tag, Throwable e, String msg) {
            Log.w(tag, msg, e);
        }

        @Override
        public void info(String tag, Throwable e, String msg) {
            Log.i(tag, msg, e);
        }

        @Override
        public void setEnabled(boolean flag) {
        }

        @Override
        public void debug(String tag, Throwable e, String msg) {
            Log.d(tag, msg, e);
        }
    }

    /**
     * Forwards each call to every wrapped sink in array order, including setEnabled, so installing
     * the composite enables all of them. The array is stored as given.
     */
    public static class CompositeLogSink implements LogSink {
        private Logger2.LogSink[] sinks;

        public CompositeLogSink(Logger2.LogSink... theSinks) {
            super();
            this.sinks = theSinks;
        }

        @Override
        public void verbose(String tag, Throwable e, String msg) {
            for (Logger2.LogSink logSink : this.sinks) {
                logSink.verbose(tag, e, msg);
            }
        }

        @Override
        public void error(String tag, Throwable e, String msg) {
            for (Logger2.LogSink logSink : this.sinks) {
                logSink.error(tag, e, msg);
            }
        }

        @Override
        public void warn(String tag, Throwable e, String msg) {
            for (Logger2.LogSink logSink : this.sinks) {
                logSink.warn(tag, e, msg);
            }
        }

        @Override
        public void info(String tag, Throwable e, String msg) {
            for (Logger2.LogSink logSink : this.sinks) {
                logSink.info(tag, e, msg);
            }
        }

        @Override
        public void setEnabled(boolean flag) {
            for (Logger2.LogSink logSink : this.sinks) {
                logSink.setEnabled(flag);
            }
        }

        @Override
        public void debug(String tag, Throwable e, String msg) {
            for (Logger2.LogSink logSink : this.sinks) {
                logSink.debug(tag, e, msg);
            }
        }
    }
}
