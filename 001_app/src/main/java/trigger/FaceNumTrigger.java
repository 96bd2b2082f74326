/*
 * Matches a "num" event from TriggerManager carrying screen_id, face_num and device_type against
 * an expected person count, an expected device type taken from the value argument and, when
 * screenId is positive, the same screen. Every event for an accepted screen notifies the parent,
 * which checks isMatched.
 */
package trigger;

import android.text.TextUtils;

import app.core.Logger2;
import app.recommend4.DeviceBase;

import org.json.JSONObject;

public class FaceNumTrigger extends Trigger {
    private final int mPersonNum;
    private final String expected;

    private long mMatchScreenId;
    private String deviceType;

    private String faceNum;

    public FaceNumTrigger(int Personum, String key, String value, int level, long screenId) {
        super(key, value, level, screenId);

        this.mPersonNum = Personum;
        this.expected = value;
    }

    @Override
    public boolean isMatched() {
        // faceNum is set by the same event as deviceType, so this check also keeps deviceType from
        // being read before any event.
        if (TextUtils.isEmpty(faceNum)) {
            return false;
        }
        // Only the string ">=1" counts as 1; any other face_num, such as "0", counts as 0.
        int person = 0;
        if (faceNum.equals(">=1")) {
            person = 1;
        }

        Logger2.debugFormat("recommend", "person holder=%d actual=%d screenId=%d actualId=%s ", mPersonNum, person, screenId, mMatchScreenId);

        // 同一屏幕触发逻辑
        if (screenId > 0 && screenId == mMatchScreenId && mPersonNum == person && deviceType.equals(expected)) {
            return true;
        }

        // 未指定屏幕时不区分屏幕
        return screenId <= 0 && mPersonNum == person && deviceType.equals(expected);
    }

    @Override
    public void start() {
        faceNum = null;

        TriggerManager.getInstance().addListener(faceNumListener);
    }

    @Override
    public void stop() {
        TriggerManager.getInstance().removeListener(faceNumListener);
    }

    DeviceBase.EventListener faceNumListener = new DeviceBase.EventListener() {

        @Override
        public void onEvent(String name, Object value) {
            if (!"num".equals(name)) return;
            JSONObject data = (JSONObject) value;

            // All three fields are stored before the screen filter, so an event for another screen
            // still replaces the last state; isMatched then fails because the screens differ.
            FaceNumTrigger.this.mMatchScreenId = data.optLong("screen_id");
            FaceNumTrigger.this.faceNum = data.optString("face_num");
            FaceNumTrigger.this.deviceType = data.optString("device_type");

            // 场景ID<=0时 不区分场景ID
            if (mMatchScreenId != screenId && screenId > 0) return;

            if (listener != null) {
                listener.onTriggered(FaceNumTrigger.this);
            }
        }
    };

}
