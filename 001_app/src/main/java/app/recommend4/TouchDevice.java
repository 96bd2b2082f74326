/*
 * Listens on the app-wide input dispatcher and fires a "click" trigger labelled interact_anywhere
 * for each touch-down. Key events are ignored, and both handlers return false.
 */
package app.recommend4;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorsazo.player.base.app.InputEventDispatcher;

import trigger.TriggerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchDevice extends DeviceBase {


    private InputEventDispatcher  view = null;
    private InputEventDispatcher.InputListener touchListener = new InputEventDispatcher.InputListener() {
        @Override
        public boolean onKeyEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean onMotionEvent(MotionEvent e) {
            // Only ACTION_DOWN counts, so a single tap fires one trigger, not one per move or
            // release.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    TriggerManager.getInstance().dispatch("click", new JSONObject().put("state", "click").put("clickLabel", "interact_anywhere"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }
    };

    public void start() {
        // A second call to start returns early, so the listener is added only once.
        if (view != null) {
            return;
        }
        view = InputEventDispatcher.getInstance();
        view.addListener(touchListener);
    }
}
