/*
 * Registers one BroadcastReceiver for eight actions and turns each broadcast into a Callback call
 * or a direct call into the recommend controller, the check manager or SensorHub. RF tags reach
 * onRtfValue with source "rf". Keyboard input events reach it with source "nfc" and also reset the
 * play start time. Input from the BLEDONGLE_SMT_01 and RADAR device types is debounced against the
 * last accepted content. POS messages go to the callback and also have their customValue handed to
 * SensorHub.
 */
package app.recommend4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import app.core.Logger2;
import app.recommend.RecommendController;
import app.recommend3.RecommendCheckManager;

import sensor.SensorHub;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendBroadcastDevice extends DeviceBase {
    private final Context context;
    /**
     * May be null; every dispatch below checks it before use.
     */
    private final Callback callback;
    private Receiver receiver;
    /**
     * lastTime and lastContent are shared by both debounced device types, so dongle and radar
     * input suppress each other.
     */
    private long lastTime = 0;
    private String lastContent;
    private RecommendCheckManager recommender;

    public RecommendBroadcastDevice(Context context, Callback callback) {
        if (context == null) {
            throw new RuntimeException("context is null");
        }
        this.context = context;
        this.callback = callback;
        recommender = RecommendCheckManager.getInstance();
    }

    public interface Callback {
        void onRtfValue(String value, String source);

        void onDebugToggle(boolean on);

        void onSensorState(boolean value, String source);

        void onKeyboardCall(String value, String source);

        void onPosMessage(String value, String source);
    }


    /**
     * The same Receiver object is reused across calls, so calling register twice registers it
     * twice.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorsazo.action.rtf");
        filter.addAction("action.inputevent.askeyboard");
        filter.addAction("com.dorsazo.debug");
        filter.addAction("android.intent.action.CAMERASENSOR");
        filter.addAction("recommend.engine.check.action");
        filter.addAction("action.change.ultrasound");
        filter.addAction("com.dorsazo.askeyboard.call");
        filter.addAction("server_new_client_msg");
        if (this.receiver == null) {
            this.receiver = new Receiver();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag 2 is Context.RECEIVER_EXPORTED, which API 33 and later require to be stated
            // explicitly; it lets broadcasts from other apps reach the receiver.
            context.registerReceiver(receiver, filter, 2);
        } else {
            context.registerReceiver(receiver, filter);
        }

    }


    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Logger2.errorFormat("recommend", "%s~receive Intent null", "BroadcastDevice");
                return;
            }
            if ("com.dorsazo.action.rtf".equals(intent.getAction())) {
                // The RF value is read from the "rft_key" extra.
                String rtf = intent.getStringExtra("rft_key");
                Logger2.debugFormat("recommend", "%s~receive RTF =%s", "BroadcastDevice", rtf);
                if (callback != null)
                    callback.onRtfValue(rtf, "rf");
            } else if ("action.inputevent.askeyboard".equals(intent.getAction())) {
                String rtf = intent.getStringExtra("content");
                String deviceType = intent.getStringExtra("device_type");
                if ("BLEDONGLE_SMT_01".equals(deviceType)) {
                    long time = SystemClock.uptimeMillis();
                    // Repeated content within 3000 ms is dropped, and the time is refreshed even
                    // when it is dropped. For example, "A" at 0 ms passes, "A" at 2000 ms is
                    // dropped, and "A" at 4500 ms is dropped too, because only 2500 ms have passed
                    // since 2000.
                    if (TextUtils.equals(rtf, lastContent)
                            && ((time - lastTime)) < 3000) {
                        lastTime = time; // 3秒内只执行一次
                        return;
                    }
                    lastTime = time;
                    lastContent = rtf;
                } else if ("RADAR".equals(deviceType)) {
                    long time = SystemClock.uptimeMillis();
                    // Same rule with a 1000 ms window. Other device types skip debouncing and
                    // leave lastTime and lastContent unchanged.
                    if (TextUtils.equals(rtf, lastContent)
                            && ((time - lastTime)) < 1000) {
                        lastTime = time; // 1秒内只执行一次
                        return;
                    }
                    lastTime = time;
                    lastContent = rtf;
                }
                Logger2.debugFormat("recommend", "%s~receive NFC =%s", "BroadcastDevice", rtf);

                if (callback != null)
                    callback.onRtfValue(rtf, "nfc");
                // The play start time is stamped after each keyboard value that gets through.
                RecommendController.getInstance().setPlayStartTime(SystemClock.uptimeMillis());
            } else if ("com.dorsazo.debug".equals(intent.getAction())) {
                Logger2.debugFormat("recommend", "%s~receive Debug  ", "BroadcastDevice");
                boolean isDebug = intent.getBooleanExtra("debug", false);
                if (callback != null)
                    callback.onDebugToggle(isDebug);

            } else if ("android.intent.action.CAMERASENSOR".equals(intent.getAction())) {
                // A missing personstate extra counts as false, that is, no person.
                boolean state = intent.getBooleanExtra("personstate", false);
                int value = state ? 1 : 0;
                Logger2.debugFormat("recommend", "%s~receive Senor  value=%s", "BroadcastDevice", value);
                if (callback != null)
                    callback.onSensorState(value == 1, "SensorCamera");
            } else if ("recommend.engine.check.action".equals(intent.getAction())) {
                Logger2.debugFormat("recommend", "%s~receive Auto debug  check", "BroadcastDevice");

                recommender.startCheck(RecommendController.getInstance().getContentFetcher(), RecommendController.getInstance().getContentCache());
            } else if ("action.change.ultrasound".equals(intent.getAction())) {
                Logger2.debugFormat("recommend", "%s~receive url change   check", "BroadcastDevice");
                // The ultrasound extra string is passed unchanged as the new distance threshold.
                String url = intent.getStringExtra("ultrasound");
                RecommendController.getInstance().setDistanceThreshold(url);
            } else if ("com.dorsazo.askeyboard.call".equals(intent.getAction())) {
                if (callback != null) {
                    // Content and device type are passed through raw, without the debouncing used
                    // for input events.
                    callback.onKeyboardCall(intent.getStringExtra("content"), intent.getStringExtra("device_type"));
                }
            } else if ("server_new_client_msg".equals(intent.getAction())) {
                String value = intent.getStringExtra("msg");
                Logger2.debugFormat("recommend", "%s~receive pos info   msg=%s", "BroadcastDevice", value);
                // An empty or missing msg is dropped before the callback sees it.
                if (TextUtils.isEmpty(value))
                    return;
                if (callback != null)
                    callback.onPosMessage(value, "PosDevice");
                try {
                    // The callback has already received the raw string. If the text is not valid
                    // JSON, the error is printed and SensorHub is skipped; a missing customValue
                    // reaches SensorHub as an empty string.
                    JSONObject json = new JSONObject(value);
                    String customValue = json.optString("customValue");
                    SensorHub.getInstance().handleCustomValue(customValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }


    }


}
