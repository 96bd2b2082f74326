/*
 * Application module that runs the call-number polling task and reacts to screen configuration. It
 * is a lazily created singleton whose constructor registers a "callnum" shell command and fetches
 * the task and worker-thread singletons. init builds a caching OkHttpClient, subscribes to screen
 * info and applies the call-number config. When the feature is enabled with URLs and a store id,
 * init posts the task to a work thread. Later screen-info changes stop or restart the task, using
 * the static GlobalConstant.isTimerRun flag to avoid posting it twice. Status text is written to
 * HistoryStore, and the shell command reads it back.
 */
package app.callnumber;

import android.text.TextUtils;

import app.callnumber2.CallNumberTask;
import app.constant.GlobalConstant;
import app.core.Logger2;
import app.data.PlayerScreenInfo;
import app.dorsazo.client.HistoryStore;
import app.util.StringUtil;
import app.worker.WorkThread;
import app.worker.WorkThreadHolder;

import ashy.earl.player.ItemPlayer;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.CommandRegistry;
import com.dorsazo.shell.ShellCommand;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class CallNumberModule extends AppBase {

    private ScreenManager screenManager;
    private WorkThreadHolder taskScheduler = null;
    private ItemPlayer player = null;
    private CallNumberTask callNumberController = null;
    /**
     * Seconds used for both connect and read timeouts; 5 by default, or twice the configured
     * requestGap.
     */
    private int callDelaySeconds = 5;

    // callnum cmd
    static class CallNumberCommand extends ShellCommand {

        /**
         * Command name, description and usage text; the usage lists the four accepted subcommands.
         */
        private final static CmdInfo CMD_INFO = new CmdInfo("callnum",
                "Show callnum info",
                new String[]{"callnum <check_body/check_config/check_bodyexception/check_request>"}
        );

        protected CallNumberCommand() {
            super(CMD_INFO, null);
        }

        @Override
        protected void handleCmd(CmdReporter reporter, CmdArgs cmdArgs) {
            Logger2.debugFormat(GlobalConstant.TAG,"%s%s%s","[CallNumber] [ImListener] onNewMessage:",reporter.tag,"  "+cmdArgs);
            String msg = "";
            // Exactly one positional argument is accepted; anything else prints the help text.
            if (cmdArgs.positionals.size() != 1) {
                super.postHelp(reporter);
                return;
            }
            String first = cmdArgs.positionals.get(0);
            HistoryStore historyStore = HistoryStore.getInstance();
            if ("check_body".equals(first)) {
                msg = historyStore.getValue(GlobalConstant.KEY_BODY);
            } else if ("check_config".equals(first)) {
                msg = historyStore.getValue(GlobalConstant.KEY_CONFIG);
            } else if ("check_bodyexception".equals(first)) {
                msg = historyStore.getValue(GlobalConstant.KEY_BODY_EXCEPTION);
            } else if ("check_request".equals(first)) {
                msg = historyStore.getValue(GlobalConstant.KEY_REQUEST);
            }
            // An unknown subcommand leaves msg empty, so it gets the same "value is null" reply as
            // a missing stored value.
            if (TextUtils.isEmpty(msg)) {
                reporter.sendSuccess("value is null");
            } else {
                reporter.sendLine(msg);
            }
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed module.
     */
    public static volatile CallNumberModule instance;

    public CallNumberModule() {
        initControllers();
        CommandRegistry.getInstance().register(new CallNumberCommand());
    }

    public static CallNumberModule getInstance() {
        if (instance == null) {
            synchronized (CallNumberModule.class) {
                if (instance == null) {
                    instance = new CallNumberModule();
                }
            }
        }
        return instance;
    }

    /**
     * Static and replaced by applyTimeouts; code still holding an older client keeps that client's
     * timeouts.
     */
    public static OkHttpClient okHttpClient;

    private void initHttpClient() {
        File httpCacheDirectory = new File("/sdcard","cache_xx");
        // 100MB缓存
        long HTTP_CACHE_SIZE = 100 * 1024 * 1024;
        Cache cache = new Cache(httpCacheDirectory, HTTP_CACHE_SIZE);
        Interceptor cacheInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // 28 days in seconds: 60*60*24*28 = 2,419,200.
                long maxStale = 60 * 60 * 24 * 28;
                return chain.proceed(chain.request()).newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .build();
            }
        };
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
                .addInterceptor(cacheInterceptor)
                .cache(cache);
        // Timeouts take callDelaySeconds at build time. init() builds the client before reading
        // requestGap, and applyTimeouts() updates them once requestGap is read.
        builder.connectTimeout(callDelaySeconds, TimeUnit.SECONDS);
        builder.readTimeout(callDelaySeconds, TimeUnit.SECONDS);
        okHttpClient = builder.build();
    }

    private void applyTimeouts() {
        // newBuilder carries over the cache and interceptor, so only the timeouts change.
        okHttpClient = okHttpClient.newBuilder()
                .connectTimeout(callDelaySeconds, TimeUnit.SECONDS)
                .readTimeout(callDelaySeconds, TimeUnit.SECONDS)
                .build();
    }

    private void initControllers(){
        // Both are singletons; calling this again picks up whatever instances they return at that
        // time.
        callNumberController = CallNumberTask.getInstance();
        taskScheduler = WorkThreadHolder.getInstance();
    }

    private void startRequestTask(){
        Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumber] [startRequestCallNumberTask] ");
        WorkThread workThread = taskScheduler.getWorkThread();
        // The flag blocks a second post while the task is marked running; it is set right after
        // posting.
        if(taskScheduler!=null && !GlobalConstant.isTimerRun){
            workThread.postTask(callNumberController);
            GlobalConstant.isTimerRun = true;
        }
    }

    @Override
    protected void init() {
        Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumber] [init]");
        initHttpClient();
        screenManager =ScreenManager.getInstance();
        screenManager.addScreenInfoListener(screenListener);
        // Progress text goes under KEY_BODY, which the callnum check_body subcommand reads.
        HistoryStore.getInstance().putValue(GlobalConstant.KEY_BODY,"叫号模块初始化完成", null);
        PlayerScreenInfo screenInfo = screenManager.getScreenInfo();
        // The listener is already registered, so a later screen-info change can still start the
        // task.
        if(screenInfo==null){
            HistoryStore.getInstance().putValue(GlobalConstant.KEY_BODY,"获取SreenInfo为空", null);
            return;
        }
        PlayerScreenInfo.CallNumInfo configInfo = screenInfo.callNumInfo;
        Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumber] [init] configInfo:"+configInfo.toString());
        HistoryStore.getInstance().putValue(GlobalConstant.KEY_CONFIG,configInfo.toString(), null);
        boolean isEnable = configInfo.enable ;
        if(!isEnable) {
            HistoryStore.getInstance().putValue(GlobalConstant.KEY_BODY,"叫号功能未开启", null);
            return;
        }
        // Config reaches the task before the timeouts are updated and the task is posted.
        callNumberController.applyConfig(configInfo);
        // E.g. requestGap 3 gives 6-second timeouts; 0 or a negative gap gives 5.
        int gap =  configInfo.requestGap;
        if(gap<=0){
            callDelaySeconds = 5;
        }else {
            callDelaySeconds = gap * 2;
        }
        applyTimeouts();
        // The task is posted only when at least one URL and a non-empty store id are configured.
        if(!configInfo.urls.isEmpty() && !StringUtil.isEmpty(configInfo.storeId)){
            startRequestTask();
            HistoryStore.getInstance().putValue(GlobalConstant.KEY_BODY,"启动叫号任务", null);
        }
    }

    public void stopCallNumber(){
        // Only the task is stopped; the screen listener clears isTimerRun itself before calling
        // this.
        callNumberController.stop();
    }

    public void setPlayer(ItemPlayer itemPlayer) {
        Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumber] [setPlayer]");
        // The player is also kept here so a restarted task gets it again in onScreenInfoChanged.
        callNumberController.setPlayer(itemPlayer);
        player = itemPlayer;
    }
    public void start() {
        initAfter(ScreenManager.getInstance());
        HistoryStore.getInstance().putValue(GlobalConstant.KEY_BODY,"叫号模块启动", null);
        Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumber] [start]");
    }


    ScreenManager.ScreenInfoListener screenListener = new ScreenManager.ScreenInfoListener() {

        @Override
        public void onScreenInfoChanged(PlayerScreenInfo info) {
            PlayerScreenInfo.CallNumInfo configInfo = info.callNumInfo;
            Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumber] [screenListener] onScreenInfoChanged");
            Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumber] [screenListener] configInfo:"+configInfo.toString());
            HistoryStore.getInstance().putValue(GlobalConstant.KEY_CONFIG,configInfo.toString(), null);
            boolean isEnable = configInfo.enable;
            Logger2.debugFormat(GlobalConstant.TAG, "%s","[isEnable]:"+isEnable+"  GlobalConstant.isTimerRun:"+GlobalConstant.isTimerRun);
            if (!isEnable) {
                HistoryStore.getInstance().putValue(GlobalConstant.KEY_BODY,"关闭叫号功能", null);
                // Clears the flag before stopping so a later enable can post the task again.
                if (GlobalConstant.isTimerRun) {
                    GlobalConstant.isTimerRun = false;
                    stopCallNumber();
                }
            } else{
                // While the task is marked running, a changed config is logged and stored but not
                // applied to the task.
                if(!GlobalConstant.isTimerRun){
                    int gap =  configInfo.requestGap;
                    if(gap<=0){
                        callDelaySeconds = 5;
                    }else {
                        callDelaySeconds = gap * 2;
                    }
                    applyTimeouts();
                    if(!configInfo.urls.isEmpty() && !StringUtil.isEmpty(configInfo.storeId)){
                        // Re-fetches the singletons and hands the task the saved player and the
                        // new config before posting it.
                        initControllers();
                        callNumberController.setPlayer(player);
                        callNumberController.applyConfig(configInfo);
                        startRequestTask();
                    }
                }
            }
        }
    };
}
