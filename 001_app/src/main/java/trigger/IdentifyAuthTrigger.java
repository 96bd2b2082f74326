/*
 * Matches when the permission value from the latest non-empty "vip_auth" event is contained in the
 * required permission string. Each such event notifies the parent, which checks isMatched.
 */
package trigger;

import android.text.TextUtils;

import app.core.Logger2;
import app.recommend4.DeviceBase;

public class IdentifyAuthTrigger extends Trigger {
    private String requiredAuth;//需要的权限

    private String authValue;//用户权限值

    public IdentifyAuthTrigger( String vip, String category, String value, int level, long screenId) {
        super(category, value, level, screenId);
        requiredAuth = vip;
    }


    @Override
    public boolean isMatched() {
        if (TextUtils.isEmpty(authValue)) {
            return false;
        }
        Logger2.infoFormat("recommend", "%s~ [IdentifyAuthTrigger] actualValue= %s  condHolder= %s", "IdentifyAuthTrigger", authValue, requiredAuth);

        // This is a substring test: with required "gold,silver", the value "silver" matches, and
        // so does "old".
        return requiredAuth.contains(authValue);
    }

    @Override
    public void start() {
        // Clears the value so only events received after start can match.
        this.authValue = null;
        TriggerManager.getInstance().addListener(authListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(authListener);
    }

    DeviceBase.EventListener authListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {

            if (!"vip_auth".equals(name)) {
                return;
            }

            String auth = (String) value;
            if (TextUtils.isEmpty(auth)) {
                return;
            }

            IdentifyAuthTrigger.this.authValue = auth;

            if (listener != null) {
                listener.onTriggered(IdentifyAuthTrigger.this);
            }
        }
    };

}
