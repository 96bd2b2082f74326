package callservice.keys;

/**
 * The call-service module's log tag, its HistoryStore keys (the ones CallTaskService records under
 * and the shell command "callservice" reads) and whether its polling task has been posted.
 */
public final class GlobalConstant {
    public static final String TAG = CallServiceKeys.serviceName;
    public static final String SP_KEY_BODY = CallServiceKeys.bodyName;
    public static final String SP_KEY_CONFIG = CallServiceKeys.configName;
    public static final String SP_KEY_BODY_EXCETION = CallServiceKeys.bodyExceptionName;
    public static final String SP_KEY_REQUEST_EXCETION = CallServiceKeys.requestExceptionName;

    /** True while the polling task is posted; set and cleared by CallServiceManager. */
    public static boolean isTimerRun;

    private GlobalConstant() {
    }
}
