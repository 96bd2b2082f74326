/*
 * Sets up each app process from onCreate: AppContext comes first, then logging and IPC config,
 * then the process-specific startup, and the crash handler last. The main process starts most
 * subsystems in a fixed order. It also migrates legacy storage keys on a background runner and
 * deletes migrated legacy files once HistoryStore is ready. The player, daemon and push processes
 * do far less. getCacheDir and getDir give Chromium code in any process not named exactly the
 * package its own directory, and logging can be rebuilt at runtime by a broadcast.
 */
package com.dorsazo.player.app;

import base.BaseApplication;

import cyratro.activate.ActivateClient;
import app.ark.ArkDemoController;
import app.kfc.KfcAudioReporter;
import app.lottie.page.KfcManager;
import app.lottie.page.PizzaHutScheduler;
import app.cache2.CacheDatabase;
import app.cache2.CacheManager2;
import app.callnumber3.CallNumberController;
import app.callnumber.CallDataSource;
import app.callnumber.CallNumberModule;
import app.callnumber.LocalDataSource;
import app.callnumber.PosDataSource;
import app.callnumber.PriceDataSource;
import app.callnumber.TtsDataSource;
import app.callnumber.WebPosCallSupport;
import callservice.CallServiceManager;
import alert.CarAlertFeature;
import app.cast.CastManager;
import app.channel.ColorFilterManager;
import app.channel.JsBridge;
import app.channel.KeepRunningClient;
import app.channel.TorraLixBridge;
import app.channel.NfcKeyReceiver;
import app.channel.ScreenScheduler;
import app.channel.WebViewCleaner;
import app.alrilix.HulalaMenuSource;
import app.alrilix.CheckManager;
import app.dorsazo.client.HistoryStore;
import app.dorsazo.client.DorsazoServerClient;
import com.dorsazo.player.base.app.AppContext;
import app.talrotor.DocumentConvertManager;
import app.talrotor.StarbucksPrice;
import convert.PriceConvertController;
import app.core.Logger2;
import app.core.StringUtils;
import app.data.DataSourceManager;
import app.data.ScreenDataSource;
import debug.DebugClient;
import app.demo.DemoManager;
import ad.policy.AdScheduler;
import demo.DemoSupport;
import app.demo.FspDemoManager;
import app.demo.HdmiInManager;
import app.demo.CbdLightManager;
import app.demo.PosMenuManager;
import app.demo.BaNuTriggerManager;
import app.device.DebugPanel;
import app.device.NetworkStatusPanel;
import app.device.WebMeshCommand;
import expression.ExpressionEngine;
import app.linkage.LinkageFaresPlayer;
import app.mqtt3.MqttManager;
import app.interrupt.InterruptManager;
import ipc.IpcCallTask;
import app.recommend.task.JsMessager;
import torralix.content.RenderData;
import torralix.content.TorralixContents;
import torralix.content.NormalContents;
import torralix.content.NormalContentSource;
import torralix.content.NormalTasks;
import content.ResourceManager;
import torralix.GroupInfoTask;
import torralix.TorralixGroupInfo;
import torralix.TorralixChannel;
import torralix.TorralixPlayList;
import torralix.TorralixTaskJson;
import app.torralix.debug.NormalTorralixPlayer;
import app.screen2.ScreenClient;
import app.musicbox.StarMusicManager;
import app.dalsanix.OldPlayerManager;
import app.alpha.AlphaPlayer;
import app.alpha.PagePlayer;
import app.rensavel.ChannelManager;
import dorsazo.defaultplay.PlayInfoCommands;
import ipc.aidl.PlayTaskManager;
import process.ProcessManager;
import app.recommend.FaceDataPusher;
import app.recommend.RecommendController;
import app.speech.SpeechCallNumber;
import status.StatusManager;
import app.talrotor.KfcPrice;
import app.subscreen.SecondScreenManager;
import app.subscreen.SubScreenManager;
import app.sync2.SyncSwitcher2;
import app.sysservice.MagicShellManager;
import app.sysservice.RuntimeService;
import app.sysservice.SystemPropertiesService;
import touch.TouchController;
import app.wheel.WheelManager;
import zipcache.ZipCacheManager;

import ashy.earl.common.task.DebugTracker;
import ashy.earl.common.task.Task;
import ashy.earl.demo.danmaku.DanmakuV2Manager;
import ashy.earl.demo.kfclive.HDLLiveManager;
import ashy.earl.demo.kfclive.KFCLiveManager;
import ashy.earl.demo.kfclive.NormalLiveManager;
import ashy.earl.torralix_page.core.TorralixPageManager;
import ashy.earl.torralix_page.core.PageItemPlayer;
import ashy.earl.torralix_page.normal.player.BasePageScheduler;
import ashy.earl.torralix_page.normal.player.NormalPagePlayer;
import ashy.earl.lottie.LottieDemoPage;
import ashy.earl.lottie.LxjManager;
import ashy.earl.player_normal.app.RkHdmiService;
import ashy.earl.player_normal.block.ReportWebView;
import ashy.earl.player_normal.items.ArkUnzipManager;
import ashy.earl.player_normal.live.LiveUdpManager;
import ashy.earl.scale_call.ScaleCall;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.PlayActivity;
import com.dorsazo.player.base.app.AppFlags;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.GrantPermissionModule;
import com.dorsazo.player.base.app.PlayerConfig;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.player.data.ResourceUrlCollector;
import com.dorsazo.player.server.GameHelper;
import com.dorsazo.player.showpad.ShowpadManager;
import com.dorsazo.shell.CommandRegistry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.CursorWindow;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Application for all app processes. onCreate picks a startup path by AppContext process type (1 main,
 * 2 player, 3 push, 4 daemon), then installs the crash handler in every process.
 */
public class DorsazoApp extends BaseApplication {
    /**
     * Filled on first use by isCalledFromChromium; later calls compare against the same
     * main-looper thread.
     */
    private static Thread mainThread;
    // Orders entries by name, newest first for equal names.
    private static final Comparator ENTRY_COMPARATOR = new Comparator() {
        // Example: equal names with timestamps 100 and 250 give 250 - 100 = 150, a positive
        // result, so the entry with 250 sorts first.
        public int compareEntries(IpcCallTask.Entry first, IpcCallTask.Entry second) {
            int compareTo = first.source.getName().compareTo(second.source.getName());
            return compareTo == 0 ? (int) (second.timestamp - first.timestamp) : compareTo;
        }

        @Override
        public int compare(Object first, Object second) {
            return compareEntries((IpcCallTask.Entry) first, (IpcCallTask.Entry) second);
        }
    };
    /**
     * Kept so initLogging registers the reconfiguration receiver only once, even though that
     * receiver calls initLogging again.
     */
    private BroadcastReceiver logReceiver;

    /**
     * Uses reflection on a hidden static field of CursorWindow to raise the window size to
     * 10*1024*1024 = 10485760 bytes. A missing field or denied access is only printed.
     */
    private void raiseCursorWindowSize() {
        try {
            Field declaredField = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            declaredField.setAccessible(true);
            declaredField.set(null, 10*1024*1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // True when Chromium code on a non-main thread asks for an app directory.
    private static boolean isCalledFromChromium() {
        if (mainThread == null) {
            mainThread = Looper.getMainLooper().getThread();
        }
        Thread curThread = Thread.currentThread();
        // The main thread never counts, so calls made there always get the normal directory.
        if (curThread == mainThread) {
            return false;
        }
        StackTraceElement[] callTrace = curThread.getStackTrace();
        // Index 5 is read below, so with fewer than six frames the caller can't be told and the
        // answer is false.
        if (callTrace == null || callTrace.length < 6) {
            return false;
        }
        // The fixed index depends on the exact call depth from getCacheDir or getDir down to here;
        // adding a call in between changes which frame is checked.
        StackTraceElement entry = callTrace[5];
        return entry.getClassName().contains("org.chromium.base");
    }

    // Exits the process when this uid lacks the inet group.
    private void checkNetworkPermission() {
        // Searches the shell output of id for this uid and then for the inet group. If the output
        // does not mention this uid at all, the check is skipped rather than treated as a failure.
        String result = RuntimeService.runShell("id");
        int uid = Process.myUid();
        Logger2.error("app", "checkGid, uid: " + uid + ", ids: " + result);
        if (!result.contains("uid=" + uid)) {
            return;
        }
        boolean hasNetworkPermission = result.contains("3003(inet)");
        if (!hasNetworkPermission) {
            Logger2.error("app", "No network permission! exit...");
            // The kill runs 3000 ms later on the task runner, not at once, so the error above is
            // logged before the process dies.
            AppContext.getTaskRunner().postDelayed(new KillProcessTask(), 3000L);
        }
    }

    /**
     * Task wrapper so the kill can be posted with a delay through AppContext's task runner.
     */
    private class KillProcessTask extends Task {
        @Override
        public void run() {
            Process.killProcess(Process.myPid());
        }
    }

    // Opens hidden framework members by reflection and suppresses the hidden API warning.
    private void disableHiddenApiWarning() {
        try {
            // Only makes the constructor accessible and creates no instance. Each block catches
            // its own exception, so a failure in the first still lets the second run.
            Class<?> cls = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declaredConstructor = cls.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            // Sets the flag to true on the current ActivityThread, marking the warning as already
            // shown.
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Player process: shell manager init, with debug turned off once the manager is available,
     * then the process manager; the ScreenClient returned below is not kept.
     */
    private void startPlayerProcess() {
        MagicShellManager.getInstance().init(this);
        MagicShellManager.runWhenAvailable(() -> DorsazoApp.disableTaskCheck());

        ProcessManager.getInstance().start();

        ScreenClient.getInstance();
    }

    /**
     * The daemon process only initializes the shell manager.
     */
    private void startDaemonProcess() {
        MagicShellManager.getInstance().init(this);
    }

    private void startMainProcess() {
        // Start time for the "init use %d ms" log near the end of this method.
        long sts = SystemClock.uptimeMillis();

        DorsazoServerClient.getInstance().init(this);

        // Reset to false on every main-process start.
        AppFlags.skipIntro = false;

        disableHiddenApiWarning();

        raiseCursorWindowSize();

        // ANRs reported through DebugClient go to onAnrDetected, which can end this process.
        DebugClient.getInstance().start(DorsazoApp::onAnrDetected);
        // Debug hook: this broadcast blocks the main thread to provoke an ANR.
        if (SystemPropertiesService.getBoolean("persist.sys.anrDebug", false)) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver runs on the main thread, so the Handler posts to the main
                    // looper and the sleep blocks it for 10 seconds.
                    new Handler().post(() -> sleepTenSeconds());
                }

                private static void sleepTenSeconds() {
                    SystemClock.sleep(10 * 1000);
                }
            };
            IntentFilter filter = new IntentFilter("dev.example.anr");
            // On Android 13 and later the export flag must be passed explicitly; RECEIVER_EXPORTED
            // accepts the action from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        }

        // Init command registry
        CommandRegistry.setup("player", 3);
        CommandRegistry.getInstance().start();
        CommandRegistry.getInstance().register(WebMeshCommand.getInstance());

        // The HDMI service is started only when its companion reports support.
        if (RkHdmiService.Companion.isSupported()) {
            startService(new Intent(this, RkHdmiService.class));
        }

        WebViewCleaner.obtain().start();

        // Storage setup runs before PlayerConfig, ScreenManager and the other managers started
        // below.
        initStorage();
        PlayerConfig.getInstance().start();
        ScreenManager.getInstance().start();
        // Registers the manager under a name so expressions can refer to it as "screen"; "cache",
        // "sub" and, at the end, "game", "page" and "channel" are added the same way.
        ExpressionEngine.getInstance().register("screen", ScreenManager.getInstance());
        ApiRequest.getNO_RETRY();
        ApiRequest.getDefaultPolicy();
        ZipCacheManager.getInstance().start();
        // The converter is set before CacheManager2.start on the next line.
        CacheDatabase.setConverter(new ResourceUrlCollector());
        CacheManager2.getInstance().start();
        ExpressionEngine.getInstance().register("cache", CacheManager2.getInstance());
        ExpressionEngine.getInstance().register("sub", ScreenSubsystemRegistry.getInstance());

        CacheReporter.getInstance().start();

        NormalTorralixPlayer.getInstance().start();
        // The channel's message handlers register before the channel inits.
        TorralixChannel.getInstance().start();
        ChannelManager.getInstance().start();
        HDLLiveManager.get().start();
        LiveUdpManager.getInstance().start();
        NormalLiveManager.get().start();
        KFCLiveManager.get().start();
        DemoManager.getInstance().start();
        HdmiInManager.getInstance().start();
        DemoSupport.getInstance().start();
        CbdLightManager.getInstance().start();
        BaNuTriggerManager.getInstance().start();
        DanmakuV2Manager.get().start();
        KfcManager.obtain().start();
        FspDemoManager.getInstance().start();
        CastManager.getInstance().start();
        WheelManager.getInstance().start();
        PosMenuManager.getSharedInstance().start();
        PizzaHutScheduler.getInstance().start();
        AdScheduler.getInstance().start();
        ScaleCall.getInstance().start();
        LottieDemoPage.getInstance().start();
        LxjManager.getInstance().start();
        NfcKeyReceiver.getInstance().start();
        ColorFilterManager.getInstance().start();
        ArkDemoController.getInstance().start();
        ArkUnzipManager.INSTANCE.start();
        DocumentConvertManager.getInstance().start();

        // Started before its scheduler, gap scheduler and channel player are passed to the normal
        // PageItemPlayer below.
        final NormalPagePlayer torralixPagePlayer = NormalPagePlayer.getInstance();
        torralixPagePlayer.start();
        // The normal player is built from schedulers of managers started above, plus
        // RecommendController and PagePlayer getters called here; RecommendController.start runs
        // only later.
        PageItemPlayer normalPlayer = new PageItemPlayer("normal", 0L,
                HdmiInManager.getInstance().getScheduler(),
                PagePlayer.getInstance().getAdapter(),
                LxjManager.getInstance().getPageItem(),
                LxjManager.getInstance().getDiscountPageItem(),
                KfcManager.obtain().getPageManager(),
                DanmakuV2Manager.get().getDanmakuPageScheduler(),
                RecommendController.getInstance().getTorraLixPlayer(),
                FspDemoManager.getInstance().getScheduler(),
                torralixPagePlayer.getScheduler(),
                torralixPagePlayer.getGapScheduler(),
                torralixPagePlayer.getChannelPlayer());
        ChannelManager channelManager = ChannelManager.getInstance();
        // A scheduler with a null first argument and the name "empty" leads the cover player's
        // list.
        BasePageScheduler emptyScheduler = new BasePageScheduler(null, "empty", "empty", channelManager);
        PageItemPlayer coverPlayer = new PageItemPlayer("cover", 0L,
                emptyScheduler,
                DemoManager.getInstance().getLottieScheduler(),
                DanmakuV2Manager.get().danmakuLottiePageScheduler(),
                DemoManager.getInstance().getPageScheduler(),
                LottieDemoPage.getInstance().getScheduler());
        // Both players go to TorralixPageManager, which is registered as "page" for expressions at
        // the end.
        TorralixPageManager.getInstance().addSchedulers(normalPlayer, coverPlayer);

        PlayTaskManager.getInstance().start();
        SecondScreenManager.getInstance().start();
        TouchController.getInstance().start();
        StatusManager.getInstance().start();

        SyncSwitcher2.getInstance().start();

        // Has an empty body and is called between the sync switcher and the call-number modules.
        onStartupHook();

        KeepRunningClient.getInstance().init(this);
        CallNumberModule.getInstance().start();
        CallNumberController.getInstance().start();
        LinkageFaresPlayer.getInstance().start();
        AlphaPlayer.getInstance().start();
        CallServiceManager.getInstance().start();
        RecommendController.getInstance().start();
        FaceDataPusher.getInstance().start();
        SpeechCallNumber.getInstance().start();
        PlayInfoCommands.getInstance().registerCommands();
        MqttManager.Companion.getInstance().start();

        // In the main process the shell manager is initialized here, after the modules above; the
        // player and daemon processes call it first.
        MagicShellManager.getInstance().init(this);
        // pauseChecks is applied before the module starts.
        GrantPermissionModule.getInstance().pauseChecks().start();
        JsBridge.getInstance().start();
        CheckManager.getInstance().start();
        StarMusicManager.getInstance().start();
        CarAlertFeature.obtain().start();
        JsMessager.getInstance().start();
        DebugPanel.getInstance().start();

        InterruptManager.getInstance().start();

        GameHelper.getInstance().start();

        OldPlayerManager.getInstance().setPlayerActivity(PlayActivity.class);

        ShowpadManager.getInstance().start();

        // QaDebugService is started on every main-process start.
        startService(new Intent(this, QaDebugService.class));

        // LocalDataSource is registered as a shared instance, while the other sources are new
        // objects.
        DataSourceManager dataSourceManager = DataSourceManager.getInstance();
        CheckManager.getInstance().setDataSource(new HulalaMenuSource());
        dataSourceManager.register(new ScreenDataSource());
        dataSourceManager.register(new CallDataSource());
        dataSourceManager.register(new TtsDataSource());
        dataSourceManager.register(new PosDataSource());
        dataSourceManager.register(new PriceDataSource());
        dataSourceManager.register(LocalDataSource.getInstance());

        SubScreenManager.getInstance().start();

        ActivateClient.getInstance().init(this);

        PriceConvertController.getInstance().start();
        StarbucksPrice.getInstance().start();
        KfcPrice.getInstance().start();
        KfcAudioReporter.getInstance().start();

        // Logged before checkNetworkPermission, so the reported time does not include the shell id
        // call.
        Logger2.debugFormat("app", "init use %d ms", SystemClock.uptimeMillis() - sts);
        // May schedule this process to be killed 3 s later.
        checkNetworkPermission();

        NetworkStatusPanel.getInstance().start();

        // Init web view creators
        ReportWebView.registerCreator(TorraLixBridge.FACTORY);
        ReportWebView.registerCreator(WebPosCallSupport.FACTORY);

        ScreenScheduler.getInstance().start();

        ExpressionEngine engine = ExpressionEngine.getInstance();
        engine.register("game", GameHelper.getInstance());
        engine.register("page", TorralixPageManager.getInstance());
        engine.register("channel", ChannelManager.getInstance());
    }

    private void onStartupHook() {
    }

    /**
     * Runs through MagicShellManager.runWhenAvailable in the player process.
     */
    private static void disableTaskCheck() {
        MagicShellManager.getInstance().setDebug(false);
    }

    /**
     * Only main-thread ANRs while the app is in the foreground end the process; the 3 s sleep
     * comes after the log and before the kill.
     */
    private static void onAnrDetected(String tag, Thread curThread, Map contexts) {
        if (curThread != Looper.getMainLooper().getThread()) {
            return;
        }
        if (AppContext.isInBackground()) {
            return;
        }
        Logger2.error("DorsazoApp", "Player anr, context:" + contexts);

        SystemClock.sleep(3000);
        Process.killProcess(Process.myPid());
    }

    /**
     * Same gate and kill as onAnrDetected, used by the push process's DebugClient.
     */
    private static void onMainThreadBlocked(String tag, Thread curThread, Map contexts) {
        if (curThread != Looper.getMainLooper().getThread()) {
            return;
        }
        if (AppContext.isInBackground()) {
            return;
        }
        Logger2.error("DorsazoApp", "main thread block, kill process!!!");

        SystemClock.sleep(3000);
        Process.killProcess(Process.myPid());
    }

    private void startPushProcess() {
        // The push process only attaches AppContext instead of taking the full startup path.
        AppContext.attach(this);

        NetCore.getInstance();

        // From Android 9, WebView cannot share one data directory across processes, so this
        // process uses a "cache" suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix("cache");
        }

        DebugClient.getInstance().start(DorsazoApp::onMainThreadBlocked);
    }

    /**
     * Replaces any default handler set earlier in onCreate, since it is installed last.
     */
    private void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exeption) {
                Logger2.errorFull("app", exeption, "jvm crash in thread: %s", thread);
                // A 500 ms pause between logging the crash and killing the process.
                SystemClock.sleep(500);
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * Runs at startup and again on each "dev.example.log" broadcast, so logging follows the
     * current log tags and size property.
     */
    private void initLogging() {
        int defaultLimit = 5 * 1024 * 1024;
        int logLimit = SystemPropertiesService.getInt("persist.sys.player_log_size", defaultLimit);
        // Example: a property of 20 MiB (20971520) is kept, while 4 MiB, exactly 5 MiB or 600 MiB
        // fall back to 5 MiB.
        if (logLimit <= defaultLimit || logLimit > 500 * 1024 * 1024) {
            logLimit = defaultLimit;
        } else {
            Logger2.debugFormat("DorsazoApp", "Use prop log size: %s", StringUtils.formatSize(logLimit));
        }
        // When the "all" tag is loggable at DEBUG, logs also go to logcat and task tracking is on;
        // otherwise only the async and file sinks get output.
        if (Log.isLoggable("all", Log.DEBUG)) {
            Logger2.LogSink[] logSinks;
            if (Log.isLoggable("all", Log.DEBUG)) {
                logSinks = new Logger2.LogSink[]{new Logger2.AndroidLogSink(), Logger2.AsyncLogSink.getInstance("torralix"), new Logger2.FileLogSink(logLimit)};
            } else {
                logSinks = new Logger2.LogSink[]{new Logger2.AndroidLogSink(), Logger2.AsyncLogSink.getInstance("torralix")};
            }

            if (!Log.isLoggable("all", Log.DEBUG)){
                Logger2.setTagFilter ("cache");
            }
            Logger2.setSink(new Logger2.CompositeLogSink(logSinks));

            // Set after the sink in both branches.
            Logger2.setTagFilter("web");

            DebugTracker.setEnabled(true);

        } else {
            Logger2.setTagFilter("cache");
            Logger2.setSink(new Logger2.CompositeLogSink(new Logger2.LogSink[]{
                    Logger2.AsyncLogSink.getInstance("torralix"),
                    new Logger2.FileLogSink(logLimit)}));

            Logger2.setTagFilter("web");

            DebugTracker.setEnabled(false);
        }

        // Registered only on the first call; later calls from the receiver reuse it.
        if (logReceiver == null) {
            logReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    initLogging();
                }
            };
            IntentFilter filter = new IntentFilter("dev.example.log");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(logReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(logReceiver, filter);
            }
        }
    }

    private void initAppConfig() {
        // IPC call tracking is turned off in every process.
        IpcCallTask.setEnabled(false);
    }

    private void initStorage() {
        final HistoryStore store = HistoryStore.getInstance();
        // Runs once the store is ready. Each legacy loader returns a file to delete or null, and
        // the collected files are deleted only after every loader has finished.
        store.runWhenReady(new HistoryStore.OnReadyListener() {
            @Override
            public void onReady() {
                // A Set, so a file returned by two loaders is deleted once.
                Set<File> deletions = new HashSet<>();
                File file = ScreenManager.getLegacyScreenInfoFile(DorsazoApp.this, store);
                if (file != null) {
                    deletions.add(file);
                }
                file = PlayerConfig.loadLegacyConfig(DorsazoApp.this, store);
                if (file != null) {
                    deletions.add(file);
                }
                file = CacheReporter.getPrefsFile(DorsazoApp.this, store);
                if (file != null) {
                    deletions.add(file);
                }
                file = ChannelManager.loadPlayList(DorsazoApp.this, store);
                if (file != null) {
                    deletions.add(file);
                }
                file = NormalTorralixPlayer.migrateLegacyContents(DorsazoApp.this, store);
                if (file != null) {
                    deletions.add(file);
                }
                file = PlayTaskManager.restorePlayTask(DorsazoApp.this, store);
                if (file != null) {
                    deletions.add(file);
                }

                for (File deleteFile : deletions) {
                    // A file that is already gone is skipped; a failed delete is only logged.
                    if (deleteFile.exists() && !deleteFile.delete()) {
                        Logger2.errorFormat("base", "%s~ can't delete %s",
                                "DorsazoApp", deleteFile);
                    }
                }
                deletions.clear();
            }
        });

        // Update db version
        AppContext.getBackgroundRunner().post(new Task() {
            // Highest schema version this task knows; a stored db_version at or above it means
            // there is nothing to do.
            final int targetVersion = 1;
            @Override
            public void run() {
                HistoryStore store = HistoryStore.getInstance();
                // A missing, empty or non-numeric db_version counts as 0. Example: "abc" gives 0
                // and runs the upgrade, while "1" returns early.
                int dbVersion = parseIntOrDefault(store.getString("db_version"), 0);
                boolean done = dbVersion >= targetVersion;
                if (done) {
                    return;
                }

                // Version 1: split the legacy play list and contents into separate entries
                if (dbVersion <= 0) {
                    TorralixPlayList torralixPlayList = (TorralixPlayList) store.getObject(
                            "torralix_play_list", TorralixTaskJson.codec);
                    // Group settings and the task list from the old play list go under two new
                    // keys; when there is no old list, neither is written.
                    if (torralixPlayList != null) {
                        TorralixGroupInfo groupInfo = new TorralixGroupInfo(
                                torralixPlayList.clientMode,
                                torralixPlayList.linkedScreens,
                                torralixPlayList.groupScreenCount,
                                torralixPlayList.groupId,
                                torralixPlayList.screenLayouts);
                        store.putObject("torralix_group_info",
                                new HistoryStore.CodecWriter(GroupInfoTask.jsonConverter), groupInfo);

                        NormalTasks normalTasks = new NormalTasks(
                                torralixPlayList.playMode,
                                torralixPlayList.totalMs,
                                torralixPlayList.tasks);
                        store.putObject("torralix_normal_tasks",
                                new HistoryStore.CodecWriter(ResourceManager.tasksCodec), normalTasks);
                    }
                    TorralixContents torralixContents = store.getObject(
                            "torralix_contents", RenderData.contentsCodec);
                    if (torralixContents != null) {
                        NormalContents normalContents = new NormalContents(torralixContents.contents);
                        store.putObject("torralix_normal_contents",
                                new HistoryStore.CodecWriter(NormalContentSource.serializer),
                                normalContents);
                    }
                    // Only the play list key is removed; "torralix_contents" stays after its copy
                    // is written.
                    store.remove("torralix_play_list");
                    dbVersion = 1;
                }

                // The version is written even when no legacy entries existed, so later runs return
                // early.
                String newDbVersion = Integer.toString(dbVersion);
                store.putString("db_version", newDbVersion);
            }

            // Empty text and text that does not parse both give defaultValue.
            private int parseIntOrDefault(String text, int defaultValue) {
                if (TextUtils.isEmpty(text)) {
                    return defaultValue;
                }

                int value = defaultValue;
                try {
                    value = Integer.valueOf(text);
                } catch (NumberFormatException e) {}

                return value;
            }
        });
    }

    /**
     * For Chromium callers in a secondary process, returns a per-process directory beside the
     * normal one. Example: process "com.dorsazo.player:push" with cache at <app>/cache gets
     * suffix "push" and uses <app>/push/cache.
     */
    @Override
    public File getCacheDir() {
        // Callers that are not Chromium always get the normal directory.
        if (!isCalledFromChromium()) {
            return super.getCacheDir();
        }

        String processName = StringUtils.getProcessName();
        if (processName.equals("com.dorsazo.player")) {
            return super.getCacheDir();
        }
        final String packageName = "com.dorsazo.player";
        // A process name that does not start with the package name throws instead of returning a
        // directory.
        if (!processName.startsWith(packageName)) {
            throw new IllegalStateException("Unsupport process:" + processName);
        }
        // Skip the package name and the separator that follows it.
        final String suffix = processName.substring(packageName.length() + 1);
        File systemDir = super.getCacheDir();
        // The suffix directory sits beside the normal one and holds a folder with the original
        // directory's name.
        File packageDir = new File(systemDir.getParent(), "/" + suffix + "/" + systemDir.getName());
        if (!packageDir.exists()) {
            packageDir.mkdirs();
        }
        return packageDir;
    }

    @Override
    public File getDir(String name, int mode) {
        // Same per-process redirect as getCacheDir. Example: getDir("webview") in process
        // "com.dorsazo.player:push", normally <data>/app_webview, becomes <data>/push/app_webview.
        if (!isCalledFromChromium()) {
            return super.getDir(name, mode);
        }

        String processName = StringUtils.getProcessName();
        if (processName.equals("com.dorsazo.player")) {
            return super.getDir(name, mode);
        }
        final String packageName = "com.dorsazo.player";
        if (!processName.startsWith(packageName)) {
            throw new IllegalStateException("Unsupport process:" + processName);
        }
        // Skip the package name and the separator that follows it.
        final String suffix = processName.substring(packageName.length() + 1);
        File systemDir = super.getDir(name, mode);
        File packageDir = new File(systemDir.getParent(), "/" + suffix + "/" + systemDir.getName());
        if (!packageDir.exists()) {
            packageDir.mkdirs();
        }
        return packageDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        long startTime = SystemClock.elapsedRealtime();
        // AppContext must be initialized before initLogging and getProcessType are used.
        AppContext.init(this, "com.dorsazo.player", "3.858.0", 30085800, false);
        initLogging();
        initAppConfig();
        // Only type 1 logs its startup time. Types outside 1 to 4 skip process-specific startup
        // but still get the crash handler.
        if (AppContext.getProcessType() == 1) {
            startMainProcess();
            long endTime = SystemClock.elapsedRealtime();
            Log.e("app", "dbg- onCreate use:" + (endTime - startTime) + " ms" + SystemProperties.get("persist.sys.inst_name"));
        } else if (AppContext.getProcessType() == 2) {
            startPlayerProcess();
        } else if (AppContext.getProcessType() == 4) {
            startDaemonProcess();
        } else if (AppContext.getProcessType() == 3) {
            startPushProcess();
        }
        installCrashHandler();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // A new RuntimeException is logged so the entry carries the current stack.
        Logger2.errorThrowable("app", new RuntimeException(), "onLowMemory");
    }

}
