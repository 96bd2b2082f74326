/*
 * Matches when the latest "no_trigger" event names this trigger's screen. Every such event
 * notifies the parent, which checks isMatched.
 */
package trigger;

import org.json.JSONObject;

import app.recommend4.DeviceBase;

public class NoTrigger extends Trigger {
    private long noTriggerScreenId;

    public NoTrigger(String key, String value, int level, long screenId) {
        super(key, value, level, screenId);

    }

    @Override
    public boolean isMatched() {
        // Before any event the stored screen id is 0, so a trigger with screenId 0 matches at
        // once; start does not reset it.
        return (noTriggerScreenId == screenId);
    }

    @Override
    public void start() {
        TriggerManager.getInstance().addListener(noTriggerListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(noTriggerListener);
    }

    DeviceBase.EventListener noTriggerListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"no_trigger".equals(name)) {
                return;
            }
            // Expects a JSONObject payload.
            JSONObject data = (JSONObject) value;

            NoTrigger.this.noTriggerScreenId = data.optLong("screen_id");

            if (listener != null) {
                listener.onTriggered(NoTrigger.this);
            }
        }
    };

}
