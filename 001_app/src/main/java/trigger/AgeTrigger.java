/*
 * Matches when the latest age from TriggerManager's "age_ranger" event falls inside a range given
 * as "min-max".
 */
package trigger;

import app.recommend4.DeviceBase;

public class AgeTrigger extends Trigger {
    private int age;
    private String ageRange;

    int minAge=0;
    int maxAge=0;

    public AgeTrigger(String rangerHolder, String key, String value, int level, long screenId) {
        super(key, value, level, screenId);
        this.ageRange = rangerHolder;
        // Without a dash, or with a part that is not an integer, both bounds stay 0, so any
        // nonzero age matches.
        if (!ageRange.contains("-")) {
            return;
        }
        String[] ranger = ageRange.split("-");
        if (ranger==null||ranger.length<2){
            return;
        }
        try {
            minAge = Integer.parseInt(ranger[0]);
            maxAge = Integer.parseInt(ranger[1]);
        } catch (NumberFormatException e) {
            // Resets both, since minAge may already hold a parsed value when the second part
            // fails.
            minAge=0;
            maxAge=0;
        }
    }

    @Override
    public boolean isMatched() {
        if (age == 0) {
            return false;
        }
        if (maxAge==0 || minAge == 0){
            return true;
        }
        // Bounds are exclusive: with "20-30", ages 21 to 29 match but 20 and 30 do not.
        return (age > minAge && age < maxAge);
    }

    @Override
    public void start() {
        this.age = 0;
        TriggerManager.getInstance().addListener(ageListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(ageListener);
    }


    DeviceBase.EventListener ageListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"age_ranger".equals(name)) {
                return;
            }
            // Expects an Integer payload; an age of 0 is ignored, and any other age is reported to
            // the parent without checking the range.
            int age = (int) value;
            if (age == 0) {
                return;
            }
            AgeTrigger.this.age = age;
            if (listener != null) {
                listener.onTriggered(AgeTrigger.this);
            }
        }
    };
}
