/*
 * Matches a "click" event from TriggerManager whose clickLabel equals the configured condition.
 * The listener stores state and clickLabel from each event and notifies the parent only when they
 * match.
 */
package trigger;

import android.text.TextUtils;

import app.core.Logger2;
import app.recommend4.DeviceBase;

import org.json.JSONObject;

public class FingerClickTrigger extends Trigger {

    public String tag;
    public String condition;

    private String state = "no_click";
    private String clickLabel;

    public FingerClickTrigger(String labelHolder, String clickHolder, String key, String value, int level, long screenId) {
        super(key, value, level, screenId);

        this.tag = labelHolder;
        this.condition = clickHolder;
    }

    @Override
    public boolean isMatched() {
        String actualValue = clickLabel;
        Logger2.debugFormat("recommend", "%s~ actualValue=%s,condHolder=%s ", "FingerClickTrigger", actualValue, condition);
        // start sets state to null, so nothing matches until a click event arrives; an event with
        // no state field gives an empty string and also fails here.
        if (TextUtils.isEmpty(state)) {
            return false;
        }

        if (TextUtils.isEmpty(condition)) {
            return false;
        }

        // After an event clickLabel is non-null, because optString yields an empty string for a
        // missing key.
        return clickLabel.equals(condition);
    }

    @Override
    public void start() {
        state = null;
        clickLabel = null;

        TriggerManager.getInstance().addListener(clickListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(clickListener);
    }

    DeviceBase.EventListener clickListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"click".equals(name)) {
                return;
            }
            JSONObject data = (JSONObject) value;
            if (data == null) {
                return;
            }

            FingerClickTrigger.this.state = data.optString("state");
            FingerClickTrigger.this.clickLabel = data.optString("clickLabel");

            if (!isMatched()) {
                return;
            }

            if (listener != null) {
                listener.onTriggered(FingerClickTrigger.this);
            }
        }
    };
}
