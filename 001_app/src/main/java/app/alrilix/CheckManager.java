/*
 * Checks what web templates actually display by matching web responses and JS calls from playing
 * sections against registered CheckSource objects, and reports live or camera stream play states
 * to HkCameraSession. addPlayers attaches playerListener to each player. At PREPARING, that
 * listener hooks webViewCallback onto section items. When a response or call URL matches a key in
 * sources, the source stores the data and the source's script is run in the web view with the
 * source's callback. The "checkmenu" shell command later reads currentSource and asks that source
 * for its menu status. sources and currentSource are shared by all of these paths.
 */
package app.alrilix;

import app.callnumber.WebPosCallSupport;

import app.cache2.CacheManager2;

import app.core.Logger2;

import app.cover2.Section;

import com.dorsazo.player.base.app.AppContext;

import rensavel.TorralixPlayManager;

import ipc.aidl.PlayTaskManager;

import app.recommend.RecommendController;

import app.screen2.ScreenClient;

import app.video.HkCameraSession;
import app.interactive.InteractiveShowSession;

import app.webview.WebViewHost;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import ashy.earl.common.task.Task;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.block.HkCameraBlock;
import ashy.earl.player_normal.block.ReportWebView;
import ashy.earl.player_normal.items.SectionItem;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.reportdata.DebugManager;
import com.dorsazo.shell.CommandRegistry;
import com.dorsazo.shell.ShellCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckManager extends AppBase {
    private final String tag = "CheckManager";
    /**
     * Volatile so the unlocked first read in getInstance sees a fully built instance.
     */
    private static volatile CheckManager instance;
    /**
     * Keyed by CheckSource.url and filled only by setDataSource. Lookups in onJsCall,
     * onWebResponse and the shell command need the incoming URL to match this key exactly.
     */
    private HashMap sources = new HashMap();
    /**
     * Installed into WebPosCallSupport by addPlayers, and replaced with null by
     * addPlayersWithoutListener.
     */
    private final WebPosCallSupport.InterceptListener callbackListener = (view, url, result) -> {
        this.onJsCall(view, url, result);
    };
    private List pendingPlayers = new ArrayList();

    /**
     * Field initializers run before this body, so checkCommand is already built when it is
     * registered. Because of the singleton, it is registered once per process.
     */
    private CheckManager() {
        CommandRegistry.getInstance().register(checkCommand); //注册命令
    }


    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * null check stops two racing threads from both constructing it.
     */
    public static CheckManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (CheckManager.class) {
                if (instance == null) {
                    instance = new CheckManager();
                }

                return instance;
            }
        }
    }

    @Override
    protected void init() {
        //注册监控模板和直播事件上报
        DebugManager.Companion.get().registerDebugItem(HkCameraSession.getDefault());
        DebugManager.Companion.get().registerDebugItem(InteractiveShowSession.getInstance());
        DebugManager.Companion.get().start();
        markInited();
    }

    /**
     * The lookup key is the full URL, so a URL with any different query text is ignored.
     */
    private void onJsCall(ReportWebView view, String url, String result) {
        CheckSource source = (CheckSource) sources.get(url);
        if (source == null) return;
        // currentSource is set before the script and callback checks, so the shell command reports
        // on this source even when no script runs.
        currentSource = url;
        String jsMethod = source.getScript();
        ValueCallback callback = source.getCallback();
        if (TextUtils.isEmpty(jsMethod)) {
            return;
        }
        if (callback == null) return;
        Logger2.debug(tag,"[WebViewJsCallBack] jsMethod " + jsMethod);
        // The data is stored before the script is started, so it is already present when the
        // callback delivers the script result into the same source.
        source.handleResult(url, result);
        // Unlike onWebResponse, this path does not post a task; it hands the script and callback
        // straight to the ReportWebView control call.
        view.control("exec-js-with-result", new ReportWebView.JsPair(jsMethod, callback));
    }

    /**
     * Attached to every player passed to addPlayers or addPlayersWithoutListener.
     */
    private final ItemPlayer.Listener playerListener = new ItemPlayer.ListenerAdapter() {

        @Override
        public void onItemState(ScheduleInfo si, int state, Object extra) {
            // Every state is reported first; only PREPARING and RELEASED attach or detach the web
            // listener.
            reportPlayerStatus(si,state,extra);
            switch (state) {
                case PlayItem.PREPARING:
                    // The web listener is attached at PREPARING and detached at RELEASED, so a
                    // section whose player never reaches RELEASED keeps it attached.
                    if (si.item instanceof SectionItem) {
                        ((SectionItem) si.item).addListener(webViewCallback);
                    }
                    break;
                case PlayItem.RELEASED:
                    if (si.item instanceof SectionItem) {
                        ((SectionItem) si.item).removeListener(webViewCallback);
                    }
                    break;
            }
        }
    };

    /**
     * URL of the last matched source. While it is null, the shell command answers with code 1001.
     */
    private String currentSource = null;
    private SectionItem.WebEventListener webViewCallback = new SectionItem.WebEventListener() {
        @Override
        public void onWebDispatch(WebViewHost view, String event, Object... obj) {

        }

        // Same flow as onJsCall, but triggered by section web responses. The JSON body becomes the
        // stored data.
        @Override
        public void onWebResponse(WebViewHost view, String url, String event, Map headers, String json) {
            CheckSource source = (CheckSource) sources.get(url);
            if (source == null) return;

            currentSource = url;

            String jsMethod = source.getScript();
            ValueCallback callback = source.getCallback();

            if (TextUtils.isEmpty(jsMethod))
                return;
            if (callback == null)
                return;

            Logger2.debug(tag,"[WebViewJsCallBack] jsMethod " + jsMethod);
            source.handleResult(url, json);
            // The script runs later as a JsExecTask on the main executor, not inside this
            // callback.
            AppContext.mainExecutor().post(new JsExecTask(view,jsMethod, callback));
        }
    };


    /**
     * Only section items whose playAttrs is a WebVideoAttr with videoInfo.isStream set are
     * reported. Every other item returns early.
     */
    private void reportPlayerStatus(ScheduleInfo si,int state,Object extra) {
        if (si.item instanceof SectionItem) {
            Section.PlayAttr playAttr = ((Section) ((SectionItem)si.item).getData()).playAttrs;
            if (playAttr instanceof Section.WebVideoAttr) {
                Section.WebVideoAttr webVideoAttr = (Section.WebVideoAttr) playAttr;
                if (!webVideoAttr.videoInfo.isStream)
                    return;
            } else {
                return;
            }
            // This reads the same playAttrs that was checked above, so the cast matches that
            // check.
            Section.WebVideoAttr attr = (Section.WebVideoAttr) ((Section) ((SectionItem)si.item).getData()).playAttrs;
            switch (state) {
                // PREPARING and PREPARED send the same configuration report.
                case PlayItem.PREPARING:
                case PlayItem.PREPARED:
                    // 监控或者直播模板播放开始，则上报配置地址或者配置信息
                    String working = "监控或者直播配置地址：" + attr.videoInfo.videoUrl;
                    //需要填的参数
                    if (!TextUtils.isEmpty(attr.videoInfo.streamPass)) {
                        working = "监控配置参数：地址:" +  attr.videoInfo.videoUrl + "，host:" + attr.videoInfo.streamHost + "，user:" + attr.videoInfo.streamUser + "，password:" + attr.videoInfo.streamPass;
                    }
                    HkCameraSession.getDefault().notifySuccess(1809, working);
                    break;
                case PlayItem.STARTED:
                    HkCameraSession.getDefault().notifySuccess(1812, "监控或者直播模板正在播放");
                    break;
                case PlayItem.RELEASED:
                    HkCameraSession.getDefault().notifyWarning(1812, "监控模板播放结束");
                    break;
                // A null extra produces the generic error. A PlayError whose extra is an
                // HkCameraInfo is reported only when its type equals the params-error type. A
                // String extra is appended to the message. Any other extra reports nothing.
                case PlayItem.ERROR:
                    // 上报失败信息
                    if (extra != null) {
                        // Any non-null extra in ERROR is cast to PlayError, so it must be one.
                        Object object = ((PlayError)extra).extra;
                        if (object instanceof HkCameraBlock.HkCameraInfo) {
                            HkCameraBlock.HkCameraInfo hkCameraInfo = (HkCameraBlock.HkCameraInfo)object;
                            if (HkCameraBlock.HkCameraInfo.Companion.getParamsErrorType().equals(hkCameraInfo.getType())) {
                                String tip = "监控或者直播配置参数错误，请检查是否漏填或错填参数";
                                HkCameraSession.getDefault().notifyError(1811, tip);
                            }
                        } else if (object instanceof String) {
                            String error = "监控或者直播播放错误错误信息:" + object;
                            HkCameraSession.getDefault().notifyError(1811, error);
                        }

                    } else {
                        String error = "监控或者直播播放错误未知错误";
                        HkCameraSession.getDefault().notifyError(1811, error);
                    }
                    break;
                default:
                    // do not process
                    break;
            }
        }
    }

    /**
     * An empty url only prints a stack trace, and the source is still stored under that key. A
     * second source with the same url throws RuntimeException before the map changes.
     */
    public void setDataSource(CheckSource source) {
        if (TextUtils.isEmpty(source.url)) {
            try {
                throw new IllegalAccessException("name is null!!!");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        CheckSource _source = (CheckSource) sources.get(source.url);
        if (_source != null) {
            throw new RuntimeException(source.url + "already is register!");
        }

        sources.put(source.url, source);
    }

    /**
     * A null array is ignored. Each call sets callbackListener on WebPosCallSupport again.
     */
    public void addPlayers(ItemPlayer... players) {
        if (players == null)
            return;

        for (ItemPlayer itemPlayer : players) {
            pendingPlayers.add(itemPlayer);
            itemPlayer.addListener(playerListener);
        }

        WebPosCallSupport.setListener(callbackListener);
    }


    /**
     * Players still get playerListener, but the WebPosCallSupport listener is cleared, so onJsCall
     * is no longer reached.
     */
    public void addPlayersWithoutListener(ItemPlayer... players) {
        if (players == null)
            return;

        for (ItemPlayer itemPlayer : players) {
            pendingPlayers.add(itemPlayer);
            itemPlayer.addListener(playerListener);
        }

        WebPosCallSupport.setListener(null);
    }

    /**
     * Passes these singletons to AppBase.initAfter.
     */
    public void start() {
        this.initAfter(ScreenManager.getInstance(), ScreenManager.getInstance(), CacheManager2.getInstance(), PlayTaskManager.getInstance(), RecommendController.getInstance(), TorralixPlayManager.getInstance());
    }

    /**
     * Wraps a single evaluateJs call so it can be posted to an executor.
     */
    class JsExecTask extends Task {
        private WebViewHost player;
        private String script;
        private ValueCallback callback;

        public JsExecTask(WebViewHost player, String script, ValueCallback callback) {
            this.player = player;
            this.script = script;
            this.callback = callback;
        }

        @Override
        public void run() {
            player.evaluateJs(script, callback);
        }
    }

    /**
     * Prints one header line followed by a JSON object. The object holds screenId and ScreenUid
     * when screen info exists, plus menuStatus.
     */
    private final ShellCommand checkCommand = new ShellCommand("checkmenu", "Check current menu prices") {
        @Override
        protected void handleCmd(CmdReporter reporter, CmdArgs args) {
            try {
                StringBuilder rst = new StringBuilder();
                if (sources.isEmpty()){
                    reporter.sendLine("No menu info!");
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                rst.append("Working check menu status info").append("\n");
                ScreenInfo screenInfo =  ScreenClient.getInstance().getScreenInfo();
                if (screenInfo != null) {
                    jsonObject.put("screenId", screenInfo.id);
                    jsonObject.put("ScreenUid", screenInfo.uid);
                }

                // Nothing has matched yet, so the result is reported as code 1001 without
                // consulting any source.
                if (TextUtils.isEmpty(currentSource)) {
                    JSONObject menuStatus = new JSONObject();
                    menuStatus.put("code", 1001);
                    menuStatus.put("message", "此模板不是动态菜单模板,可能是静态模板");
                    jsonObject.put("menuStatus", menuStatus);
                    rst.append(jsonObject.toString());
                    reporter.sendLine(rst.toString());
                    return;
                }

                // currentSource is only set after a successful lookup, so the missing-data branch
                // is reached only if the map lost that key.
                CheckSource source = (CheckSource) sources.get(currentSource);
                if (source != null) {
                    JSONObject menuStatus = source.getMenuStatus();
                    jsonObject.put("menuStatus", menuStatus);
                } else {
                    JSONObject menuStatus = new JSONObject();
                    menuStatus.put("code", 1001);
                    menuStatus.put("message", "数据不存在");
                    jsonObject.put("menuStatus", menuStatus);
                }
                rst.append(jsonObject);
                Log.e(tag,"[WebViewJsCallBack] handleCmd() rst = " + rst);
                reporter.sendLine(rst.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                reporter.sendSuccess("check failed: " + e);
            }
        }
    };
}
