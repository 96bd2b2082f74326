/*
 * Subscribes to ImClient on start and routes each control message by its cmd field. pay_notify
 * forwards pay_state as a trigger and as an event report. recommend_task_check starts a content
 * check, and remote_broadcast turns its info object into an Android broadcast. Any other command
 * becomes an im_cmd trigger; change_interactive_task also schedules a recommend refresh.
 */
package app.recommend4;

import android.content.Intent;

import app.core.Logger2;
import app.im.ImClient;
import app.im.MessageListener;
import app.rensavel.ChannelManager;
import app.recommend.RecommendController;
import app.recommend3.RecommendCheckManager;

import com.dorsazo.player.base.app.ScreenManager;

import trigger.TriggerManager;

import com.dorsazo.player.base.app.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ImDevice  extends DeviceBase{
    /**
     * Each incoming message is parsed as a control message, and a result that is null is ignored
     * in handleMessage. State changes are ignored.
     */
    private MessageListener imListener = new MessageListener() {
        @Override
        public void onNewMsg(String topic, String message) {
            JSONObject json = ImClient.parseControlMsg(message);
            handleMessage(json);
        }

        @Override
        public void onStateChanged(int state) {

        }
    };
    private ImClient im;
    private void handleMessage(JSONObject json) {
        Logger2.debugFormat("recommend", "%s~ ImDevice  message%s", "ImDevice", json);
        if (json == null) {
            return;
        }
        // optString gives an empty string when cmd is absent, so the trim below never sees null.
        String cmd = json.optString("cmd");
        // Only this comparison uses the trimmed cmd; the later branches compare the raw value.
        if ("pay_notify".equals(cmd.trim())) {
                String content = json.optString("pay_state");
                sendCmd(content, cmd,  ScreenManager.getInstance().getScreenId());
                RecommendController.getInstance().getEventSender().sendImCome(ScreenManager.getInstance().getScreenId(), cmd, content);
        } else if ("recommend_task_check".equals(cmd)) {
            //收到后台触发巡检命令
            RecommendCheckManager.getInstance().startCheck(RecommendController.getInstance().getContentFetcher(), RecommendController.getInstance().getContentCache());
        } else if ("remote_broadcast".equals(cmd)) {
            JSONObject info = json.optJSONObject("info");
            // Action name, extra key and extra value are read with optString, so missing keys
            // become empty strings.
            String actionName = info.optString("action_name");
            String paramKey = info.optString("params_key");
            String paramValue = info.optString("params_value");
            Intent intent = new Intent();
            intent.setAction(actionName);
            intent.putExtra(paramKey, paramValue);
            AppContext.getContext().sendBroadcast(intent);
        } else {
            // This command both schedules a refresh and falls through to the normal trigger
            // dispatch below.
            if ("change_interactive_task".equals(cmd)) {
                RecommendController.getInstance().scheduleRefresh();
            }

            sendCmd(null, cmd, ScreenManager.getInstance().getScreenId());
            // In server mode the command is still dispatched as a trigger, but it is not reported
            // through the event sender.
            if(!ChannelManager.getInstance().isServerMode()) {
                RecommendController.getInstance().getEventSender().sendImCome(ScreenManager.getInstance().getScreenId(), cmd, null);
            }
        }

    }



    /**
     * Packs cmd, params and screen_id into one object under the im_cmd trigger. With org.json,
     * putting a null params removes that key, so cmd "x" on screen 7 yields
     * {"cmd":"x","screen_id":7}.
     */
    public void sendCmd(String context ,String cmd, long screenId){
        JSONObject json = new JSONObject();
        try {
            json.put("cmd",cmd);
            json.put("params", context);
            json.put("screen_id", screenId);
            TriggerManager.getInstance().dispatch("im_cmd",json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void start(){
       // Each call adds imListener to the client again.
       im=ImClient.getInstance();
        im.addListener(imListener);
    }
}
