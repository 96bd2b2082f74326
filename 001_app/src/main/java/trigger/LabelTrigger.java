/*
 * Matches the label from the latest "label_id" event from TriggerManager by substring against an
 * expected label, inverted when ignoreMode is 1. A positive screenId limits matching to events
 * with that screen_id; 0 or less accepts any. The listener notifies the parent only on a match.
 */
package trigger;

import android.text.TextUtils;

import app.core.Logger2;
import app.recommend4.DeviceBase;

import org.json.JSONObject;

public class LabelTrigger extends Trigger {
    public String expectedLabel;
    public int ignoreMode;
    private long labelScreenId;
    private String label;

    public LabelTrigger(String labelHolder, String tag, String key, int ignore, int level, long screenId) {
        // The tag argument becomes the base key and the key argument becomes the base value.
        super(tag, key, level, screenId);

        this.expectedLabel = labelHolder;
        this.ignoreMode = ignore;
    }

    @Override
    public boolean isMatched() {
        String actualValue = label;
        Logger2.debugFormat("recommend", "%s~ actualValue=%s,condHolder=%s ,ignore=%d", "LabelTrigger", actualValue, expectedLabel, ignoreMode);

        // An empty label fails even in ignore mode, so an event without a label field never
        // matches.
        if (TextUtils.isEmpty(label)) {
            return false;
        }

        if (screenId > 0 && screenId == labelScreenId) {
            if (ignoreMode == 1) {
                // Ignore mode inverts the substring check of normal mode. E.g.
                // with expected "cat", the label "cats" matches only in normal mode.
                return !label.contains(expectedLabel);
            }
            return label.contains(expectedLabel);
        }
        if (screenId <= 0) {
            if (ignoreMode == 1) {
                return !label.contains(expectedLabel);
            }
            return label.contains(expectedLabel);
        }
        // Reached only for a positive screenId that differs from the event's screen.
        return false;
    }

    @Override
    public void start() {
        this.label = null;

        TriggerManager.getInstance().addListener(labelListener);
    }

    @Override
    public void stop() {
        // Clearing the label on stop too means isMatched is false until a new event arrives after
        // the next start.
        this.label = null;

        TriggerManager.getInstance().removeListener(labelListener);
    }

    DeviceBase.EventListener labelListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"label_id".equals(name)) {
                return;
            }

            JSONObject data = (JSONObject) value;
            if (data == null) {
                return;
            }

            LabelTrigger.this.label = data.optString("label");
            LabelTrigger.this.labelScreenId = data.optLong("screen_id");

            if (!isMatched()) {
                return;
            }

            if (listener != null) {
                listener.onTriggered(LabelTrigger.this);
            }
        }
    };

}
