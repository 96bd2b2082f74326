/*
 * Runs the call service as a lazily created singleton: it builds a shared OkHttp client, listens
 * for broadcasts and screen configuration, and starts or stops the CallTaskService on a work
 * thread. init must run before configuration changes arrive, because it builds httpClient, which
 * the screen listener later rebuilds with new timeouts. The static flag GlobalConstant.isTimerRun
 * records whether the call task has been posted. Status strings go to HistoryStore, where the
 * callservice shell command reads them back.
 */
package callservice;

import app.worker.WorkThread;

import app.worker.WorkThreadHolder;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import app.core.Logger2;

import com.dorsazo.callservice.global.CallBroadcastReceive;
import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.CommandRegistry;
import com.dorsazo.shell.ShellCommand;

import app.data.PlayerScreenInfo;

import app.dorsazo.client.HistoryStore;

import ashy.earl.player.ItemPlayer;

import callservice.keys.CallServiceKeys;
import callservice.keys.GlobalConstant;

import calltask.CallTaskService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.util.StringUtil;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CallServiceManager extends AppBase
{
    /**
     * Static, and replaced whenever a numeric duration arrives; each new builder keeps the cache
     * and interceptor from the first build.
     */
    public static OkHttpClient httpClient;
    /**
     * Seconds used for both the connect and read timeouts: 5 at first, then twice the configured
     * duration once one is given.
     */
    private int timeoutSeconds = 5;
    private CallTaskService callController;
    private ScreenManager screenManager;
    private WorkThreadHolder workThreadHolder = null;
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed object.
     */
    public static volatile CallServiceManager instance;
    /**
     * Kept so the screen listener can hand the player to the controller again when calls are
     * re-enabled.
     */
    private ItemPlayer player = null;
    private CallBroadcastReceive broadcastReceiver;

    private CallServiceManager()
    {
        this.initComponents();
        this.broadcastReceiver = new CallBroadcastReceive();
        CommandRegistry.getInstance().register(new CallServiceCommand());
    }

    public static CallServiceManager getInstance()
    {
        if (instance == null) {
            synchronized (CallServiceManager.class) {
                if (instance == null) {
                    instance = new CallServiceManager();
                }
            }
        }
        return instance;
    }

    private void initHttpClient() {
        File cacheDir = new File("/sdcard","cache_callservice");
        // Response cache in a fixed directory on external storage, limited to 104857600 bytes (100
        // MiB).
        Cache cache = new Cache(cacheDir, 104857600l);
        httpClient = new OkHttpClient()
                .newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Response originalResponse = chain.proceed(request);
                        return originalResponse.newBuilder()
                                .removeHeader("Pragma")
                                .removeHeader("Cache-Control")
                                .header("Cache-Control", "public, only-if-cached, max-stale=" + (60 * 60 * 24 * 28))
                                .build();
                    }
                }).cache(cache)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
    }

    /**
     * Fetches the CallTaskService and WorkThreadHolder singletons; the screen listener calls it
     * again on each re-enable.
     */
    private void initComponents() {
        this.callController = CallTaskService.getInstance();
        this.workThreadHolder = WorkThreadHolder.getInstance();
    }

    private void startCall() {
        WorkThread sThread = workThreadHolder.getWorkThread();
        // isTimerRun lets the controller be posted only once, until the disable branch of the
        // screen listener clears the flag.
        if(workThreadHolder != null && !GlobalConstant.isTimerRun) {
            sThread.postTask(callController);
            GlobalConstant.isTimerRun = true;
        }
    }
    /**
     * Reacts to every screen-info update: it stores the config, stops the task when calls are
     * disabled, and starts it when they are enabled and not already running; an enabled update
     * while the task runs changes nothing beyond the stored config.
     */
    ScreenManager.ScreenInfoListener screenListener = new ScreenManager.ScreenInfoListener() {
        @Override
        public void onScreenInfoChanged(PlayerScreenInfo screenInfo) {
            PlayerScreenInfo.CallServiceInfo configInfo = screenInfo.callServiceInfo;
            Logger2.debugFormat(GlobalConstant.TAG,"%s","[CallService] [screenListener] onScreenInfoChanged");
            Logger2.debugFormat(GlobalConstant.TAG,"%s","[CallService] [screenListener] configInfo:" + configInfo.toString());
            HistoryStore.getInstance().put(GlobalConstant.SP_KEY_CONFIG,configInfo.toString(),null);
            boolean isEnable = configInfo.enable;
            Logger2.debugFormat(GlobalConstant.TAG,"%s","[isEnable]:" + isEnable + "  GlobalConstant.isTimerRun:" + GlobalConstant.isTimerRun);
            if(!isEnable) {
                HistoryStore.getInstance().put(GlobalConstant.SP_KEY_BODY, "关闭呼叫功能", null);
                if(GlobalConstant.isTimerRun) {
                    // The flag is cleared before stopCall, which leaves it untouched, so a later
                    // enable can post the task again.
                    GlobalConstant.isTimerRun = false;
                   stopCall();
                }
            } else if(!GlobalConstant.isTimerRun){
                HistoryStore.getInstance().put(GlobalConstant.SP_KEY_BODY, "打开呼叫功能", null);
                //呼叫功能打开
                String url = configInfo.url;
                // Without a URL the task is not started and isTimerRun stays false, so the next
                // enabled update tries again.
                if(StringUtil.isEmpty(url)) {
                    return;
                }

                //duration呼叫超时时间
                String duration = configInfo.duration;
                if(!StringUtil.isEmpty(duration) && StringUtil.isNumeric(duration)) {
                    // Example: duration "15" gives 30-second connect and read timeouts; an empty
                    // or non-numeric duration keeps the current value.
                    CallServiceManager.this.timeoutSeconds = Integer.parseInt(duration) * 2;
                    httpClient = httpClient.newBuilder()
                            .connectTimeout(CallServiceManager.this.timeoutSeconds, TimeUnit.SECONDS)
                            .readTimeout(CallServiceManager.this.timeoutSeconds, TimeUnit.SECONDS).build();
                }
                CallServiceManager.this.initComponents();

                // Passes the stored player, which is still null if setPlayer has not run yet.
                CallServiceManager.this.callController.setPlayer(CallServiceManager.this.player);

                CallServiceManager.this.callController.addUrl(configInfo);

                CallServiceManager.this.startCall();
            }
        }
    };
    @Override
    protected void init()
    {
        Logger2.debugFormat(GlobalConstant.TAG,  "%s", "[CallService] [init]");
        this.initHttpClient();
        // The check requests and the key-call message reach the receiver from other apps.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CallServiceKeys.checkBodyFunction);
        filter.addAction(CallServiceKeys.checkConfigFunction);
        filter.addAction("android.intent.action.KEYCALLMESSAGE");
        // From API 33 (TIRAMISU) the receiver must be registered with an export flag;
        // RECEIVER_EXPORTED lets other apps deliver these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(this.broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(this.broadcastReceiver, filter);
        }
        this.screenManager = ScreenManager.getInstance();
        // Later configuration changes arrive through screenListener; the rest of init handles the
        // configuration already present.
        this.screenManager.addScreenInfoListener(this.screenListener);
        HistoryStore.getInstance().put(GlobalConstant.SP_KEY_BODY,"呼叫模块初始化完成",null);
        PlayerScreenInfo screenInfo = this.screenManager.getScreenInfo();
        // With no screen info yet, the task waits for screenListener to deliver one.
        if(screenInfo == null){
            HistoryStore.getInstance().put(GlobalConstant.SP_KEY_BODY,"呼叫模块初，获取SreenInfo为空",null);
            return;
        }
        PlayerScreenInfo.CallServiceInfo configInfo = screenInfo.callServiceInfo;
        Logger2.debugFormat(GlobalConstant.TAG,"%s","[callservice] [init] configInfo:" + configInfo.toString());
        HistoryStore.getInstance().put(GlobalConstant.SP_KEY_CONFIG,configInfo.toString(),null);
        boolean isEnable = configInfo.enable;
        // A disabled config only records a status; the listener starts calls if a later update
        // enables them.
        if(!isEnable) {
           HistoryStore.getInstance().put(GlobalConstant.SP_KEY_BODY,"呼叫功能未开启",null);
            return;
        }
        String duration = configInfo.duration;
        if(!StringUtil.isEmpty(duration) && StringUtil.isNumeric(duration)) {
            this.timeoutSeconds = Integer.parseInt(duration) * 2;
            httpClient = httpClient.newBuilder()
                    .connectTimeout(this.timeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(this.timeoutSeconds, TimeUnit.SECONDS).build();
        }
        String url = configInfo.url;
        // Unlike screenListener, this path neither reloads components nor passes the player;
        // setPlayer supplies the player separately.
        if(!StringUtil.isEmpty(url)) {
            this.callController.addUrl(configInfo);
            this.startCall();
            HistoryStore.getInstance().put(GlobalConstant.SP_KEY_BODY,"启动呼叫任务",null);
        }
    }

    /**
     * Stops the controller only; isTimerRun is left as it is.
     */
    public void stopCall() {
        this.callController.stop();
    }

    /**
     * The player goes to the controller, to the broadcast receiver and to the stored field used on
     * later re-enables.
     */
    public void setPlayer(ItemPlayer player) {
        Logger2.debugFormat(GlobalConstant.TAG, "%s", "[Callservice] [setPlayer]");
        this.callController.setPlayer(player);
        this.broadcastReceiver.setPlayer(player);
        this.player = player;
    }

    public void start(){
        Logger2.debugFormat(GlobalConstant.TAG,"%s","[CallService] [start]");
        ScreenManager sScreenManager = ScreenManager.getInstance();
        this.initAfter(sScreenManager);
    }

    /**
     * Shell command "callservice" that takes exactly one name; each name reads one HistoryStore
     * entry written by this service.
     */
    private static class CallServiceCommand extends ShellCommand {
        private static final CmdInfo cmdInfo = new CmdInfo(
                "callservice",
                "Show call service config",
                new String[] {"callservice <check_body/check_config/check_bodyexception/check_request>",  }
        );

        protected CallServiceCommand() {
            super(cmdInfo, null);
        }

        @Override
        protected void handleCmd(CmdReporter reporter, CmdArgs args) {
            Logger2.debugFormat(GlobalConstant.TAG,"%s%s%s","[CallService] [ImListener] onNewMessage:",reporter.tag,"  " + args);
            // Any count other than one positional argument gets the help text.
            if (args.positionals.size() != 1) {
                this.postHelp(reporter);
                return;
            }
            String template = args.positionals.get(0);
            String content = "";
            HistoryStore sh = HistoryStore.getInstance();
            if("check_body".equals(template)) {
                content = sh.get(GlobalConstant.SP_KEY_BODY);
            } else if("check_config".equals(template)) {
                content = sh.get(GlobalConstant.SP_KEY_CONFIG);
            } else if("check_bodyexception".equals(template)) {
                content = sh.get(GlobalConstant.SP_KEY_BODY_EXCETION);
            } else if("check_request".equals(template)) {
                content = sh.get(GlobalConstant.SP_KEY_REQUEST_EXCETION);
            }
            // An unknown name leaves content empty, so it gets the same "value is null" reply as a
            // missing entry.
            if(TextUtils.isEmpty(content)) {
                reporter.sendSuccess("value is null");
            } else {
                reporter.sendLine(content);
            }
        }
    }

}
