package app.constant;

/**
 * The call-number module's log tag, its HistoryStore keys (read back by the shell command
 * "callnum") and whether its polling task has been posted.
 */
public final class GlobalConstant {
    public static final String TAG = "callnum";

    /** Module and task progress, and the last reply body. */
    public static final String KEY_BODY = "callnum_body";
    /** The last call-number config seen. */
    public static final String KEY_CONFIG = "callnum_config";
    /** The body of the last reply whose status was not 200. */
    public static final String KEY_BODY_EXCEPTION = "callnum_body_exception";
    /** The last request failure. */
    public static final String KEY_REQUEST = "callnum_request_exception";

    /** True while the polling task is posted; set and cleared by CallNumberModule. */
    public static boolean isTimerRun;

    private GlobalConstant() {
    }
}
