package tags;

import app.constant.GlobalConstant;

/**
 * The call-number task's log tag and the HistoryStore keys it records under; they are the keys
 * the "callnum" shell command reads.
 */
public final class LogTags {
    public static final String TAG = GlobalConstant.TAG;
    public static final String CALL_NUMBER = GlobalConstant.KEY_BODY;
    public static final String RESPONSE_ERROR = GlobalConstant.KEY_BODY_EXCEPTION;
    public static final String REQUEST_ERROR = GlobalConstant.KEY_REQUEST;

    private LogTags() {
    }
}
