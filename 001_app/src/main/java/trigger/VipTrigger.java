package trigger;

import app.core.Logger2;
import app.recommend4.DeviceBase;

/**
 * Matches when the last "vip" event (a VIP identified and their recommendation loaded) carries the
 * expected flag.
 */
public class VipTrigger extends Trigger {
    private final boolean expectedVip;
    private Boolean vip;

    public VipTrigger(boolean vip, String category, String value, int level, long screenId) {
        super(category, value, level, screenId);
        expectedVip = vip;
    }

    @Override
    public boolean isMatched() {
        Logger2.debugFormat("recommend", "%s~ actualValue=%s,condHolder=%s ", "VipTrigger", vip, expectedVip);
        return vip != null && vip == expectedVip;
    }

    @Override
    public void start() {
        // Cleared on start, so a VIP seen before start never matches.
        vip = null;
        TriggerManager.getInstance().addListener(vipListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(vipListener);
    }

    DeviceBase.EventListener vipListener = new DeviceBase.EventListener() {
        @Override
        public void onEvent(String name, Object value) {
            if (!"vip".equals(name) || !(value instanceof Boolean)) {
                return;
            }
            VipTrigger.this.vip = (Boolean) value;
            if (listener != null) {
                listener.onTriggered(VipTrigger.this);
            }
        }
    };

    @Override
    public String toString() {
        return "VipTrigger{" + expectedVip + '}';
    }
}
