/*
 * Matches the state from the latest "last_task_state" event from TriggerManager against a string
 * of expected states. Every non-null event is stored and notified to the parent, which checks
 * isMatched.
 */
package trigger;

import android.text.TextUtils;

import app.core.Logger2;
import app.recommend4.DeviceBase;

import org.json.JSONObject;

public class PlayStateTrigger extends Trigger {

    private String expectedStates;
    private String state;

    private long stateScreenId;

    public PlayStateTrigger(String stateHolder, String key, String value, int level, long screenId) {
        super(key, value, level, screenId);

        this.expectedStates = stateHolder;
    }

    @Override
    public boolean isMatched() {
        String actualValue = state;
        Logger2.debugFormat("recommend", "%s~ actualValue=%s,condHolder=%s ", "PlayStateTrigger", actualValue, expectedStates);

        // An event without a state field gives an empty string and so never matches.
        if (TextUtils.isEmpty(state)) {
            return false;
        }

        // The test is a substring one: with expected "finished,error", a state of "error" matches.
        // A screenId of 0 or less accepts any screen.
        if (screenId <= 0 && expectedStates.contains(state)) {
            return true;
        }

        // For a positive screenId, the event's screen_id must be equal.
        if (stateScreenId == screenId && expectedStates.contains(state)) {
            return true;
        }

        return false;
    }

    @Override
    public void start() {
        // Only state is cleared; the screen id of an earlier event stays until the next one.
        this.state = null;

        TriggerManager.getInstance().addListener(stateListener);

    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(stateListener);
    }

    DeviceBase.EventListener stateListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"last_task_state".equals(name)) {
                return;
            }
            if (value == null) {
                return;
            }

            JSONObject data = (JSONObject) value;

            PlayStateTrigger.this.stateScreenId = data.optLong("screen_id");
            PlayStateTrigger.this.state = data.optString("state");

            if (listener != null) {
                listener.onTriggered(PlayStateTrigger.this);
            }
        }
    };


}
