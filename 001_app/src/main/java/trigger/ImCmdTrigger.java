/*
 * Matches an "im_cmd" event from TriggerManager carrying cmd, params and screen_id against an
 * expected command and, if set, expected parameters. The listener copies the event into fields and
 * notifies the parent only when it matches.
 */
package trigger;

import android.text.TextUtils;

import app.core.Logger2;
import app.recommend4.DeviceBase;

import org.json.JSONObject;

public class ImCmdTrigger extends Trigger {
    private long msgScreenId;

    public String expectedCmd;
    public String expectedParams;

    private String cmd;
    private String params;

    public ImCmdTrigger(String cmd, String params, String key, String value, int level, long screenId) {
        super(key, value, level, screenId);

        this.expectedCmd = cmd;
        this.expectedParams = params;
    }

    @Override
    public boolean isMatched() {
        String actualValue = cmd + "&" + params;
        Logger2.debugFormat("recommend", "%s~ actualValue=%s,condHolder=%s ", "ImCmdTrigger", actualValue, expectedCmd + "&" + expectedParams);

        // optString gives an empty string for a missing cmd, so such events, and the state before
        // any event, never match.
        if (TextUtils.isEmpty(cmd)) {
            return false;
        }

        // With no expected params, only the command is compared and the event's params are
        // ignored; e.g. expected play with empty params matches play with any params.
        if (TextUtils.isEmpty(expectedParams)) {
            if (cmd.equals(expectedCmd)) {
                // A screenId of 0 or less accepts any screen; otherwise the event's screen_id must
                // be equal.
                if (screenId <= 0 || screenId == msgScreenId) {
                    return true;
                }
            }
            return false;
        }

        // params is non-null here, since it comes from the same event as the non-empty cmd.
        if (cmd.equals(expectedCmd) && params.equals(expectedParams)) {
            if (screenId <= 0 || screenId == msgScreenId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void start() {
        cmd = null;
        params = null;

        TriggerManager.getInstance().addListener(cmdListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(cmdListener);
    }

    DeviceBase.EventListener cmdListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"im_cmd".equals(name)) {
                return;
            }
            JSONObject data = (JSONObject) value;
            if (data == null) {
                return;
            }

            ImCmdTrigger.this.cmd = data.optString("cmd");
            ImCmdTrigger.this.params = data.optString("params");
            ImCmdTrigger.this.msgScreenId = data.optLong("screen_id");

            if (!isMatched()) {
                return;
            }

            if (listener != null) {
                listener.onTriggered(ImCmdTrigger.this);
            }

        }
    };

}
