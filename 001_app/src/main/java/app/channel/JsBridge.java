/*
 * Singleton that relays playback and web events from item players to the launcher through
 * LaunchClient as JsMessage objects. Players handed to addPlayers or addPlayerArray all share one
 * listener. That listener attaches the web-event listener to section items while they are live,
 * and sends "onDelayTask" messages as playback pauses and starts. Web events from section items
 * and from ReportWebView interceptors both end in sendJsEvent, which reshapes parameters into JSON
 * for known actions. start() calls initAfter with ScreenManager and registers the interceptor
 * factory, and init() sets up the client with the app context before markInited.
 */
package app.channel;

import app.webview.WebViewHost;

import android.text.TextUtils;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.block.ReportWebView;
import ashy.earl.player_normal.block.ResourceInterceptor;
import ashy.earl.player_normal.items.SectionItem;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;
import app.core.BaseService;

import app.launch.JsMessage;
import app.launch.LaunchClient;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.server.GameHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge extends AppBase {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final JsBridge instance = new JsBridge();
    private final LaunchClient client = LaunchClient.getInstance();
    /**
     * A player passed twice is stored twice and gets addListener twice, since no duplicate check
     * is made.
     */
    private List players = new ArrayList();
    /**
     * Set on PAUSED and cleared by the first STARTED or RESUME that follows.
     */
    private boolean inPlayback = false;
    /**
     * Section items are attached at PREPARING and detached at RELEASED. Between those, their web
     * events reach the launcher.
     */
    private ItemPlayer.Listener playerListener = new ItemPlayer.ListenerAdapter() {

        @Override
        public void onItemState(ScheduleInfo item, int state, Object message) {
            switch (state) {
                case PlayItem.PREPARING:
                    if (item.item instanceof SectionItem) {
                        ((SectionItem)item.item).addListener(jsCallback);
                    }
                    break;
                // PAUSED starts a playback. If the item itself is STARTED, delay task state 2
                // is sent with the pending content as ignore_package.
                case PlayItem.PAUSED:
                    inPlayback = true;
                    if (item.item.getState() == PlayItem.STARTED) {
                        // If takePendingContent returns null, sendDelayTask leaves ignore_package
                        // out of the message.
                        sendDelayTask(2, GameHelper.getInstance().takePendingContent());
                    }
                    break;
                case PlayItem.STARTED:
                case PlayItem.RESUME:
                    // The inPlayback flag makes sure only one state 3 delay task is sent per
                    // playback, even when STARTED and RESUME both arrive.
                    if (inPlayback) {
                        inPlayback = false;
                        sendDelayTask(3, null);
                    }
                    break;
                case PlayItem.RELEASED:
                    if (item.item instanceof SectionItem) {
                        ((SectionItem)item.item).removeListener(jsCallback);
                    }
                    break;
            }
        }

    };

    /**
     * Only dispatched web events are forwarded; page responses are received and dropped.
     */
    private SectionItem.WebEventListener jsCallback = new SectionItem.WebEventListener() {

        @Override
        public void onWebDispatch(WebViewHost webView, String eventAction, Object... params) {
            sendJsEvent(eventAction, params);
        }

        @Override
        public void onWebResponse(WebViewHost webView, String url, String html, Map headers, String encoding) {
        }

    };

    private JsBridge() {
    }

    public static JsBridge getInstance() {
        return instance;
    }

    private void sendJsEvent(String eventAction, Object... params) {
        // 3 is the only client state in which anything is sent; in any other state the event is
        // logged with the state name and lost, with no queueing.
        if (client.getState() != 3) {
            Logger2.warnFormat("player", "%s~ sendJsEvent ignored by error launcher client state:%s", "LauncherMessager", BaseService.stateName(client.getState()));
            return;
        }
        JsMessage jsMessage = new JsMessage();
        jsMessage.setAction(eventAction);
        // Only onDispatch, onJumpShopStore and onJumpUrl get a data payload; any other action is
        // sent with its action name alone.
        switch (eventAction) {
            case "onDispatch":
                // onDispatch needs exactly two strings: an action type and the text of a JSON
                // object.
                if (params == null || params.length != 2 || !(params[0] instanceof String) || !(params[1] instanceof String)) {
                    Logger2.errorFormat("player", "%s~ jsCallback[%s] error by params:%s", "LauncherMessager", eventAction, Arrays.toString(params));
                    return;
                }
                JSONObject oldParams;
                try {
                    oldParams = new JSONObject((String)params[1]);
                    String pkgComponentName = oldParams.optString("package_component_name");
                    // Action type "1" aimed at the roulette game package is handled locally and
                    // nothing goes to the launcher, e.g. ("1",
                    // {"package_component_name":"com.dorsazo.roulettegame/x","param_value":"p"})
                    // launches the game with "p".
                    if ("1".equals(params[0]) && !TextUtils.isEmpty(pkgComponentName) && pkgComponentName.contains("com.dorsazo.roulettegame")) {
                        GameHelper.getInstance().launchRouletteGameWithParam(oldParams.optString("param_value"));
                        return;
                    }
                } catch (JSONException e) {
                    Logger2.errorFull("player", e, "%s~ jsCallback[%s] error by params:%s", "LauncherMessager", eventAction, Arrays.toString(params));
                    return;
                }
                try {
                    // The launcher receives {"action_type": params[0], "params": {parsed object}};
                    // a JSONException here is rethrown unchecked rather than logged.
                    jsMessage.setData(new JSONObject().put("action_type", params[0]).put("params", oldParams).toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
            case "onJumpShopStore":
            case "onJumpUrl":
                if (params == null || params.length != 1 || !(params[0] instanceof String)) {
                    Logger2.errorFormat("player", "%s~ jsCallback[%s] error by params:%s", "LauncherMessager", eventAction, Arrays.toString(params));
                    return;
                }
                try {
                    // Both jump actions send their single string as {"old_params": "..."}.
                    jsMessage.setData(new JSONObject().put("old_params", params[0]).toString());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
            default:
                break;
        }
        client.sendParams(jsMessage);
    }

    /**
     * Builds {"state": n} plus ignore_package when one is given; unlike sendJsEvent it does not
     * check the client state, and a JSONException is only printed, so that message is lost.
     */
    private void sendDelayTask(int state, String ignorePackage) {
        JsMessage jsMessage = new JsMessage();
        jsMessage.setAction("onDelayTask");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("state", state);
            if (ignorePackage != null) {
                jsonObject.put("ignore_package", ignorePackage);
            }
            jsMessage.setData(jsonObject.toString());
            LaunchClient.getInstance().sendParams(jsMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void init() {
        client.init(AppContext.getContext());
        // markInited runs only after client.init has returned.
        markInited();
    }

    /**
     * A null array is ignored, but a null element would fail at addListener.
     */
    public void addPlayers(ItemPlayer... players) {
        if (players == null)
            return;
        for (ItemPlayer player : players) {
            this.players.add(player);
            player.addListener(playerListener);
        }
    }

    /**
     * Behaves exactly like addPlayers.
     */
    public void addPlayerArray(ItemPlayer... players) {
        if (players == null)
            return;
        for (ItemPlayer player : players) {
            this.players.add(player);
            player.addListener(playerListener);
        }
    }

    public void start() {
        initAfter(ScreenManager.getInstance());
        // The factory hands out the single BlockCallback for every ReportWebView it is asked
        // about, so interceptor events join the same sendJsEvent path.
        ReportWebView.registerCreator(BlockCallback.getFactory());
    }

    private static class BlockCallback extends ResourceInterceptor.Adapter {
        private static final BlockCallback INSTANCE = new BlockCallback();
        /**
         * BlockCallback is reached only through start(), which runs on the JsBridge instance, so
         * getInstance() already returns that instance here.
         */
        private final JsBridge jsBridge = getInstance();

        private static final ResourceInterceptor.Factory factory = new ResourceInterceptor.Factory() {
            @Override
            public ResourceInterceptor create(ReportWebView webView) {
                return BlockCallback.INSTANCE;
            }
        };

        static ResourceInterceptor.Factory getFactory() {
            return factory;
        }

        @Override
        public void onEvent(ReportWebView webView, String event, Object... params) {
            // Intercepted web view events pass the same client state check and param handling as
            // section item events.
            jsBridge.sendJsEvent(event, params);
        }

    }

}
