package callnumber.keys;

import app.constant.GlobalConstant;

/**
 * Names the call-number check uses: the HistoryStore keys the call-number module writes its
 * state under (GlobalConstant's: its state, its config, the last response and request errors),
 * the broadcast actions another app sends to ask for them, and the action the answer goes out
 * with (extra "callnumbercheck").
 */
public abstract class CallNumKeys {
    public static final String TAG = GlobalConstant.TAG;

    public static final String BODY_NAME = GlobalConstant.KEY_BODY;
    public static final String CONFIG_NAME = GlobalConstant.KEY_CONFIG;
    public static final String REPLY_NAME = GlobalConstant.KEY_BODY_EXCEPTION;
    public static final String REPLY_FUNCTION = GlobalConstant.KEY_REQUEST;

    public static final String ACTION_START_CHECK = "callnumber.function.check.start";
    public static final String ACTION_EXTRA_CHECK = "callnumber.function.check.extra";
    public static final String ACTION_BROADCAST = "callnumber.function.check.reply";
}
