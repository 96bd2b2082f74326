package app.cache.zip;

import java.io.File;
import java.io.IOException;

import ashy.earl.common.task.DebugTracker;

/**
 * The state of one offline package import, as ZipImportJob moves it on and ZipCacheManager tells
 * its listeners: parsing (3), verifying (4, verifyDone of verifyTotal bytes), caching (5, doneCount
 * of totalCount resource sets), done (6) or failed (7, with the error).
 */
public class PlayerCacheManager {
    public static final int STATE_PENDING = 2;
    public static final int STATE_PARSING = 3;
    public static final int STATE_VERIFYING = 4;
    public static final int STATE_CACHING = 5;
    public static final int STATE_DONE = 6;
    public static final int STATE_FAILED = 7;

    public final File zipFile;
    public volatile long verifyTotal;
    public volatile long verifyDone;
    public volatile int totalCount;
    public volatile int doneCount;
    private volatile int state = STATE_PENDING;
    private volatile TaskError error;

    public PlayerCacheManager(File zipFile) {
        this.zipFile = zipFile;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The error the import failed with, null while it has not failed. */
    public TaskError getError() {
        return error;
    }

    void notifyFailed(TaskError error) {
        this.error = error;
        this.state = STATE_FAILED;
    }

    public static String stateName(int state) {
        switch (state) {
            case STATE_PENDING:
                return "pending";
            case STATE_PARSING:
                return "parsing";
            case STATE_VERIFYING:
                return "verifying";
            case STATE_CACHING:
                return "caching";
            case STATE_DONE:
                return "done";
            case STATE_FAILED:
                return "failed";
            default:
                return "unknow-" + state;
        }
    }

    @Override
    public String toString() {
        return "import[" + zipFile.getName() + ", " + stateName(state) + ", verify " + verifyDone + "/"
                + verifyTotal + ", sets " + doneCount + "/" + totalCount
                + (error == null ? "" : ", " + error.getMessage()) + "]";
    }

    /**
     * Why an import failed: the code says what went wrong, source holds the job's step log.
     */
    public static class TaskError extends IOException {
        public final int code;
        public DebugTracker source;

        public TaskError(int code, String message) {
            super(typeName(code) + ": " + message);
            this.code = code;
        }

        public TaskError(int code, Throwable cause) {
            super(typeName(code) + ": " + cause, cause);
            this.code = code;
        }

        public static String typeName(int code) {
            switch (code) {
                case 1:
                    return "verify";
                case 2:
                    return "io";
                case 3:
                    return "player-version";
                case 4:
                    return "env-mismatch";
                case 5:
                    return "bad-content";
                case 6:
                    return "unknow";
                case 8:
                    return "open-zip";
                case 9:
                    return "no-space";
                case 10:
                    return "web-parse";
                default:
                    return "unknow-" + code;
            }
        }
    }
}
