/*
 * Matches when the last non-empty "gender" event string from TriggerManager equals the expected
 * gender exactly. Every such event notifies the parent, matching or not, so the parent decides by
 * calling isMatched.
 */
package trigger;

import android.text.TextUtils;

import app.core.Logger2;
import app.recommend4.DeviceBase;

public class GenderTrigger extends Trigger {
    public String expectedGender;
    private String gender;

    public GenderTrigger( String genderHolder, String category, String value, int level, long screenId) {
        super(category, value, level, screenId);
        expectedGender = genderHolder;
    }

    @Override
    public boolean isMatched() {

        String actualValue = gender;
        Logger2.debugFormat("recommend", "%s~ actualValue=%s,condHolder=%s ", "GenderTrigger", actualValue, expectedGender);
        if (TextUtils.isEmpty(gender)) {
            return false;
        }
        return gender.equals(expectedGender);
    }

    @Override
    public void start() {
        // Clearing the last value on start means an event seen before this start cannot match.
        this.gender = null;
        TriggerManager.getInstance().addListener(genderListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(genderListener);
    }

    DeviceBase.EventListener genderListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"gender".equals(name)) {
                return;
            }
            // Expects a String payload; empty values are ignored and keep the previous gender.
            String genders = (String) value;
            if (TextUtils.isEmpty(genders)) {
                return;
            }
            GenderTrigger.this.gender = genders;

            if (listener != null) {
                listener.onTriggered(GenderTrigger.this);
            }
        }
    };

}
