/*
 * Hosts four ItemPlayer instances, main, interactive, cover and widget, each built in onCreate on
 * its own FrameLayout from the activity layout and fed by schedulers taken from singleton
 * managers. onCreate also hands the players and several containers to those managers, onStart
 * attaches the players to more managers and starts all four, and onStop stops them and removes the
 * listeners onStart added, so those listeners are active only between the two. onDestroy detaches
 * several containers and clients set up in onCreate. Fullscreen and orientation are reapplied from
 * the settings store, screen-info updates and a broadcast receiver.
 */
package com.dorsazo.player;

import app.daemon.ViewIds;
import app.daemon.LayoutIds;

import app.channel.SectionTorralixChannel;
import app.channel.PlaybackReporter;
import app.channel.ColorFilterManager;
import app.channel.JsBridge;
import app.channel.KeepRunningClient;

import app.data.PlayerScreenInfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ashy.earl.common.task.Task;
import ashy.earl.demo.danmaku.DanmakuV2Manager;
import ashy.earl.demo.kfclive.HDLLiveManager;
import ashy.earl.demo.kfclive.KFCLiveManager;
import ashy.earl.demo.kfclive.NormalLiveManager;
import ashy.earl.lottie.LxjManager;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.PlaylistCommand;
import ashy.earl.player.SwitchInfo;
import ashy.earl.player.TransitionPlayer;
import ashy.earl.player_normal.live.LiveUdpManager;
import ashy.earl.scale_call.ScaleCall;
import ashy.earl.widget_qr.EarlQRView;
import ashy.earl.torralix_page.core.TorralixPageManager;

import com.dorsazo.player.base.app.AppContext;

import app.core.BroadcastHelper;
import app.core.Logger2;

import com.dorsazo.player.app.BootReceiver;
import com.dorsazo.player.base.app.GrantPermissionModule;
import com.dorsazo.player.base.app.InputEventDispatcher;
import com.dorsazo.player.base.app.OneShotFlag;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.server.GameHelper;

import app.demo.DemoManager;
import app.demo.DemoStoreHolder;
import app.demo.CbdLightManager;
import app.demo.BaNuTriggerManager;
import app.demo.PosMenuManager;
import ad.policy.AdScheduler;

import app.ui.CallNumberLabel;
import app.ui.CallNumberOverlay;

import app.device.DebugPanel;
import app.device.DeviceQuirks;
import app.device.NfcTempImpl;
import app.device.WebMeshCommand;
import app.device.NetworkStatusPanel;

import app.lottie.page.PizzaHutScheduler;
import app.lottie.page.KfcManager;

import app.recommend.RecommendController;
import app.recommend.FaceDataPusher;
import app.recommend.task.JsMessager;

import app.subscreen.SecondScreenManager;
import app.subscreen.SyncSwitchClient;

import app.callnumber.CallNumberModule;
import app.callnumber.PromoPushController;
import app.callnumber3.CallNumberController;

import app.linkage.LinkageFaresPlayer;

import app.speech.SpeechCallNumber;
import app.speech.TtsSpeakClient;

import app.ark.ArkDemoController;
import app.interrupt.InterruptManager;
import app.alpha.AlphaPlayer;
import app.cast.CastManager;
import app.dalsanix.OldPlayerManager;
import app.sync2.SyncSwitcher2;
import app.alrilix.CheckManager;
import app.musicbox.StarMusicManager;
import app.rensavel.ChannelManager;
import app.cache.zip.CacheZipHelper;
import app.imclient.ImClientManager;
import app.ipc2.ItemLayoutHelper;

import callservice.CallServiceManager;
import app.torralix.debug.NormalTorralixPlayer;
import rensavel.TorralixPlayManager;
import dorsazo.defaultplay.FirstPrepareScheduler;
import dorsazo.defaultplay.QaScheduler;
import dorsazo.defaultplay.PlaceholderItem;
import dorsazo.defaultplay.FallbackScheduler;
import dorsazo.defaultplay.PlayInfoCommands;
import ipc.aidl.PlayTaskManager;
import alert.CarAlertFeature;
import app.widget.WidgetHelper;
import app.split.SplitScreenManager;
import app.group.PlayerGroupManager;
import device.DeviceCheck;
import app.settings.PlayerCacheManager;

public class PlayActivity extends Activity {
    /**
     * The four players are null until onCreate builds them; onStart and onStop use all four and
     * onPause and onResume use mainPlayer with no null check, relying on onCreate running first in
     * the activity lifecycle.
     */
    private ItemPlayer mainPlayer;
    private ItemPlayer coverPlayer;
    private ItemPlayer interactivePlayer;
    private ItemPlayer widgetPlayer;

    /**
     * hostManager is a shared instance that is given the overlay container in onCreate and told to
     * clear it in onDestroy.
     */
    private final DebugPanel hostManager = DebugPanel.getInstance();
    private FrameLayout overlayLayout;
    private NfcTempImpl lifecycleHelper = new NfcTempImpl();

    private EarlQRView qrView;


    /**
     * Gates the start of main-player playback: the default switch policy SwitchInfo(0, 0L) is set
     * on starter either at once, after a later screen-info update, or never. It is set immediately
     * when DeviceCheck says to skip the wait or the current token starts with "yum"; otherwise a
     * listener waits for a non-empty token. Example: updates with tokens "" and then "yum7" keep
     * the listener after the first and set the policy on the second, while a first non-empty token
     * "abc" removes the listener without setting any policy.
     */
    private void startPlaybackWhenReady(TransitionPlayer starter) {
        if (DeviceCheck.shouldSkipWait()) {
            starter.setDefaultPolicy(new SwitchInfo(0, 0L));
            return;
        }

        PlayerScreenInfo info = ScreenManager.getInstance().getScreenInfo();

        // Screens with a "yum" token start right away instead of waiting.
        if (info != null && info.token.startsWith("yum")) {
            starter.setDefaultPolicy(new SwitchInfo(0, 0L));
            return;
        }

        ScreenManager.getInstance().addScreenInfoListener(new ScreenManager.ScreenInfoListener() {
            @Override
            public void onScreenInfoChanged(PlayerScreenInfo screenInfo) {
                String token = screenInfo != null ? screenInfo.token : "";

                // An empty token, or null info, keeps the listener registered so the next update
                // is checked.
                if (token.isEmpty()) {
                    return;
                }

                // Any non-empty token without the prefix ends the wait for good and leaves the
                // default policy unset.
                if (!token.startsWith("yum")) {
                    ScreenManager.getInstance().removeScreenInfoListener(this);
                    return;
                }

                starter.setDefaultPolicy(new SwitchInfo(0, 0L));

                ScreenManager.getInstance().removeScreenInfoListener(this);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("PlayActivity", "dispatchKeyEvent() called with: event = [" + event + "]");
        // The shared dispatcher sees every key event first, and super always runs afterwards even
        // when the dispatcher handled it; the event counts as consumed if either returns true.
        boolean handled = InputEventDispatcher.getInstance().dispatchKey(event);
        return super.dispatchKeyEvent(event) || handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Unlike keys, touches reach super only when the dispatcher returns false, because ||
        // short-circuits.
        return InputEventDispatcher.getInstance().dispatchMotion(event) || super.dispatchTouchEvent(event);
    }

    private void onConfigUpdate(PlayerScreenInfo info) {
        // The new info is not used; updateOrientation reads the current screen info from
        // ScreenManager itself.
        updateOrientation();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    private void onSystemUiVisibilityChange(int visibility) {
        // Any system UI visibility change reapplies the fullscreen flags and the keep-screen-on
        // flag.
        applyFullscreen();
    }

    /**
     * Acts only when the "cmd" extra equals "debug" and a non-empty "url" is present; anything
     * else, including a null intent, is ignored. Runs from onCreate for the launching intent and
     * from onNewIntent for later ones.
     */
    private void handleDebugIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cmd = intent.getStringExtra("cmd");
        if (!"debug".equals(cmd)) {
            return;
        }
        String link = intent.getStringExtra("url");
        // Missing extras default the source size to 1920 by 1080 and the target rectangle to 160
        // by 90 at 0,0.
        int srcWidth = intent.getIntExtra("width", 1920);
        int srcHeight = intent.getIntExtra("height", 1080);
        String mediaName = intent.getStringExtra("video");

        // The extras "x", "y", "w" and "h" go to playUrl's left, top, width and height slots, in
        // that order.
        int left = intent.getIntExtra("x", 0);
        int top = intent.getIntExtra("y", 0);
        int width = intent.getIntExtra("w", 160);
        int height = intent.getIntExtra("h", 90);

        if (TextUtils.isEmpty(link)) {
            return;
        }

        QaScheduler.getInstance().playUrl(link, srcWidth, srcHeight, mediaName, left, top, width, height);
    }

    private FrameLayout floatLayout;
    private FrameLayout statusLayout;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are not inspected; each permission result just makes the permission module run
        // its check again.
        GrantPermissionModule.getInstance().retryCheck();
    }

    private CallNumberOverlay serverStatusHelper = new CallNumberOverlay();
    private CallNumberLabel sessionStatsHelper = new CallNumberLabel();
    private PlaybackReporter sessionManager = PlaybackReporter.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BootReceiver.markBootHandled();

        GrantPermissionModule.getInstance().checkWithActivity(this);
        // Every findViewById below depends on this layout having been set first; the permission
        // check above starts before any view exists.
        this.setContentView(LayoutIds.activityPlay);
        qrView = findViewById(ViewIds.qrView);

        sessionStatsHelper.attach((TextView) findViewById(ViewIds.callNumberLabel));
        // The call-number overlay view is added over the layout content at full width and height,
        // and is released in onDestroy.
        this.addContentView(serverStatusHelper.createView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout mainLayout = findViewById(ViewIds.normalContainer);

        PlayTaskManager taskManager = PlayTaskManager.getInstance();
        TorralixPageManager torralixPageManager = TorralixPageManager.getInstance();

        PlayScheduler normal = torralixPageManager.getPlayer("normal");
        // The task manager's cover items, schedule items and playback config are registered with
        // SyncSwitcher2 before the players are built, and are passed again to mainPlayer and to
        // SyncSwitchClient.
        SyncSwitcher2.getInstance().addScheduler(taskManager.getCoverItems(), taskManager.getScheduleItems(), taskManager.getPlaybackConfig());

        // mainPlayer, named "normal", draws into normalContainer and takes the torralix "normal"
        // scheduler among its many sources, ending with a FallbackScheduler.
        mainPlayer = new ItemPlayer("normal",
                mainLayout, new FirstPrepareScheduler(),
                QaScheduler.getInstance(),
                new PlaceholderItem(),
                DemoManager.getInstance().getInsertPlayer(),
                CastManager.getInstance().getScheduler(),
                ArkDemoController.getInstance().getPlayer(),
                InterruptManager.getInstance().getInterruptScheduler(),
                AlphaPlayer.getInstance().getSingleController(),
                RecommendController.getInstance().getInteractionPlayerA(),
                normal,
                TorralixPlayManager.getInstance().getPlaybackSource(),
                HDLLiveManager.get().getHdlLiveScheduler(),
                NormalLiveManager.get().getLiveScheduler(),
                KFCLiveManager.get().getLiveScheduler(),
                CbdLightManager.getInstance().getPlayer(),
                AdScheduler.getInstance().getPlayer(),
                PizzaHutScheduler.getInstance().getPlayer(),
                SplitScreenManager.getInstance().getScheduler(),
                OldPlayerManager.getInstance().getPlayScheduler(),
                SyncSwitcher2.getInstance().getRegistry(),
                LxjManager.getInstance().getFreePlayScheduler(),
                BaNuTriggerManager.getInstance().getPlayer(),
                taskManager.getItemRegistry(),
                taskManager.getCoverItems(),
                taskManager.getScheduleItems(),
                taskManager.getPlaybackConfig(),
                new FallbackScheduler());

        TransitionPlayer transitionPlayerA = new TransitionPlayer();
        // The same TransitionPlayer serves as the torralix "normal" item listener and as
        // mainPlayer's switcher.
        torralixPageManager.setItemListener("normal", transitionPlayerA);

        // The startup gate is applied to transitionPlayerA before it becomes mainPlayer's
        // switcher; transitionPlayerB for the cover player gets no such gate.
        startPlaybackWhenReady(transitionPlayerA);
        mainPlayer.setSwitcher(transitionPlayerA);

        SyncSwitchClient.getSharedInstance().attachPlayer(mainPlayer, SyncSwitcher2.getInstance().getRegistry(),
                taskManager.getCoverItems(), taskManager.getScheduleItems(),
                taskManager.getPlaybackConfig());

        // Paired with lifecycleHelper.unregister(mainPlayer) in onDestroy.
        lifecycleHelper.register(mainPlayer);
        // Of the setPlayer calls in this block, only PromoPushController's has a matching unset
        // call, in onDestroy.
        CallNumberModule.getInstance().setPlayer(mainPlayer);
        CallNumberController.getInstance().setPlayer(mainPlayer);
        LinkageFaresPlayer.getInstance().setPlayer(mainPlayer);

        // The IM client is registered and TTS connected with this activity; onDestroy stops and
        // disconnects them.
        ImClientManager.getInstance().register(this);
        TtsSpeakClient.getInstance().connect(this);

        CallServiceManager.getInstance().setPlayer(mainPlayer);
        PromoPushController.getInstance().setPlayer(mainPlayer);
        ColorFilterManager.getInstance().setPlayer(mainPlayer);
        GameHelper.getInstance().setPlayer(mainPlayer);
        NormalTorralixPlayer.getInstance().setPlayer(mainPlayer);
        OldPlayerManager.getInstance().setPlayer(mainPlayer);


        FrameLayout interactiveLayout = (FrameLayout)this.findViewById(ViewIds.interactiveContainer);
        // The interactive player draws into interactiveContainer from two sources and gets no
        // switcher.
        interactivePlayer = new ItemPlayer("interactive",
                interactiveLayout, ScaleCall.getInstance().getScheduler(),
                RecommendController.getInstance().getCoverPlayer());
        FrameLayout danmakuContainer = (FrameLayout)this.findViewById(ViewIds.danmakuContainer);
        DanmakuV2Manager.get().initView(danmakuContainer);
        FrameLayout carAlertContainer = (FrameLayout) this.findViewById(ViewIds.carAlertContainer);
        CarAlertFeature.obtain().attachLayout(carAlertContainer);

        FrameLayout coverLayout = (FrameLayout)findViewById(ViewIds.coverContainer);
        PlayScheduler coverScheduler = torralixPageManager.getPlayer("cover");

        coverPlayer = new ItemPlayer("cover",
                coverLayout,
                DemoManager.getInstance().getAlphaPlayer(),
                DemoStoreHolder.getInstance().getScheduler(),
                LxjManager.getInstance().getDiscountPlayScheduler(),
                RecommendController.getInstance().getInteractionPlayerB(),
                coverScheduler,
                PosMenuManager.getSharedInstance().getScheduler(),
                SpeechCallNumber.getInstance().getPlayerHelper());

        // The cover pair mirrors the normal pair: one TransitionPlayer is both the torralix
        // "cover" item listener and coverPlayer's switcher.
        TransitionPlayer transitionPlayerB = new TransitionPlayer();
        torralixPageManager.setItemListener("cover", transitionPlayerB);
        coverPlayer.setSwitcher(transitionPlayerB);


        // SpeechCallNumber supplies a scheduler to coverPlayer above and receives that same player
        // back here.
        SpeechCallNumber.getInstance().setPlayer(coverPlayer);

        FaceDataPusher.getInstance().setItemPlayers(mainPlayer, interactivePlayer, coverPlayer);

        FrameLayout widgetLayout = (FrameLayout) findViewById(ViewIds.widgetContainer);
        widgetPlayer = new ItemPlayer("widget", widgetLayout, WidgetHelper.getInstance().getScheduler());

        // PlayInfoCommands and PlaylistCommand receive all four players in the same order: main,
        // interactive, cover, widget.
        PlayInfoCommands.getInstance().setPlayers(mainPlayer, interactivePlayer, coverPlayer, widgetPlayer);

        PlaylistCommand.getInstance().setPlayers(mainPlayer, interactivePlayer, coverPlayer, widgetPlayer);
        SectionTorralixChannel.getInstance().setItemPlayers(mainPlayer, coverPlayer);
        // The overlay container goes to three managers; hostManager and ChannelManager clear it
        // again in onDestroy.
        overlayLayout = (FrameLayout)findViewById(ViewIds.overlayContainer);
        KfcManager.obtain().attachCoverContainer(overlayLayout);
        hostManager.setContainer(overlayLayout);

        ChannelManager.getInstance().setOverlay(overlayLayout);

        statusLayout = (FrameLayout)findViewById(ViewIds.statusContainer);
        CacheZipHelper.getInstance().attach(statusLayout);

        floatLayout = (FrameLayout) findViewById(ViewIds.floatContainer);
        ItemLayoutHelper.getInstance().attach(floatLayout);

        // Debug playback from the launching intent is handled only after all players and
        // containers are set up.
        handleDebugIntent(this.getIntent());
        if (DeviceCheck.shouldShowDebugView()) {
            this.findViewById(ViewIds.debugView).setVisibility(View.VISIBLE);
        }


        SecondScreenManager.getInstance().onHostActivityCreate(this);
        NetworkStatusPanel.getInstance().setView(this.findViewById(ViewIds.networkStatusView));
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first, then the containers and clients from onCreate are released;
        // the players were already stopped in onStop.
        super.onDestroy();
        hostManager.clearContainer(overlayLayout);
        ChannelManager.getInstance().clearOverlay(overlayLayout);
        CacheZipHelper.getInstance().detach(statusLayout);
        ItemLayoutHelper.getInstance().detach(floatLayout);
        PromoPushController.getInstance().unsetPlayer(mainPlayer);
        serverStatusHelper.release();
        sessionStatsHelper.detach();
        lifecycleHelper.unregister(mainPlayer);
        ImClientManager.getInstance().stop();
        TtsSpeakClient.getInstance().disconnect();
        SecondScreenManager.getInstance().onHostActivityDestroy(this);
        SyncSwitchClient.getSharedInstance().detachPlayer(mainPlayer);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity gets the same debug handling as the
        // launching one.
        handleDebugIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the main player pauses its items; the other three are left as they are until
        // onStop.
        mainPlayer.pauseItems();

        LiveUdpManager.getInstance().hideLoadingNow();
        OneShotFlag.getInstance().consume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fullscreen is reapplied on every resume, before the main player resumes its items.
        applyFullscreen();
        mainPlayer.resumeItems();
        LiveUdpManager.getInstance().refreshView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger2.debugFormat("player", "%s~ onStart", "PlayActivity");
        // Players are attached to these listeners and managers before any of them starts; onStop
        // has a counterpart call for each line of this block, in the same order.
        JsBridge.getInstance().addPlayers(mainPlayer, interactivePlayer);
        CheckManager.getInstance().addPlayers(mainPlayer);
        StarMusicManager.getInstance().attachPlayers(mainPlayer);
        JsMessager.getInstance().addListeners(coverPlayer);
        PlayerGroupManager.getInstance().attachPlayers(mainPlayer, interactivePlayer, coverPlayer);
        SyncSwitcher2.getInstance().addPlayer(mainPlayer);
        sessionManager.attachPlayer(mainPlayer);
        WebMeshCommand.getInstance().setPlayer(mainPlayer);
        // All four players start here and stop in onStop, so each started period begins them
        // afresh.
        mainPlayer.start();
        interactivePlayer.start();
        coverPlayer.start();
        widgetPlayer.start();

        this.applyFullscreen();

        updateOrientation();

        // The receiver and both listeners are registered here and removed in onStop, so they are
        // active only while the activity is started.
        BroadcastHelper.of(this).register(this.serverStatusReceiver);
        KeepRunningClient.getInstance().setKeepRunning(true, this);
        ScreenManager.getInstance().addScreenInfoListener(this.networkListener);
        PlayerCacheManager.getSettings().addListener(this.settingsListener);
        // Fullscreen is applied once more 2000 ms after start, through a task posted on
        // AppContext.
        AppContext.getInstance().postDelayed(new Task() {
            @Override
            public void run() {
                PlayActivity.this.applyFullscreen();
            }
        }, 2000L);
        SecondScreenManager.getInstance().onHostActivityStart(this);

        RecommendController.getInstance().onPlayerStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger2.debugFormat("player", "%s~ onStop", "PlayActivity");

        JsBridge.getInstance().addPlayerArray(mainPlayer, interactivePlayer);
        CheckManager.getInstance().addPlayersWithoutListener(mainPlayer);
        StarMusicManager.getInstance().detachPlayers(mainPlayer);
        JsMessager.getInstance().addPlayers(coverPlayer);
        PlayerGroupManager.getInstance().detachPlayers(mainPlayer, interactivePlayer, coverPlayer);
        SyncSwitcher2.getInstance().removePlayer(mainPlayer);
        WebMeshCommand.getInstance().setPlayer(null);
        sessionManager.clearReport();
        // The players stop only after the detach calls above, the reverse of onStart, where
        // attaching came before starting.
        mainPlayer.stop();
        interactivePlayer.stop();
        coverPlayer.stop();
        widgetPlayer.stop();
        CarAlertFeature.obtain().dismiss();
        BroadcastHelper.of(this).unregister(this.serverStatusReceiver);
        KeepRunningClient.getInstance().setKeepRunning(false, this);
        ScreenManager.getInstance().removeScreenInfoListener(this.networkListener);
        PlayerCacheManager.getSettings().removeListener(this.settingsListener);
        SecondScreenManager.getInstance().onHostActivityStop(this);

        DanmakuV2Manager.get().stopLottieView();
        HDLLiveManager.get().stop();

        RecommendController.getInstance().onPlayerStopped(this);
    }

    private void applyFullscreen() {
        // Full screen is on unless the "player_full_screen" setting is false; a missing key counts
        // as true.
        boolean screenFull = PlayerCacheManager.getSettings().getBoolean("player_full_screen", true);
        // With full screen on, the fixed flag value 5894 is set on the decor view; with it off, 0
        // sets no flags.
        int uiOptions = screenFull ? 5894 : 0;
        View decor = this.getWindow().getDecorView();
        decor.setSystemUiVisibility(uiOptions);

        // Keep-screen-on is added on every call, whatever the fullscreen setting.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The listener is created and installed only on the first call, so later calls from
        // onResume, onStart, settings updates or the delayed task do not add it again.
        if (this.uiVisibilityListener == null) {
            this.uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    PlayActivity.this.onSystemUiVisibilityChange(visibility);
                }
            };
            decor.setOnSystemUiVisibilityChangeListener(this.uiVisibilityListener);
        }

    }

    private void updateOrientation() {
        PlayerScreenInfo config = ScreenManager.getInstance().getScreenInfo();
        Log.e("dbg", "updateOrientation() called:" + config);
        // Without screen info, the current requested orientation is left unchanged.
        if (config == null) return;

        // The first matching case wins: server-allowed rotation with rotation not locked applies
        // the server orientation; otherwise orientation 3 on a device where isMstarFamily is true
        // forces reverse landscape; otherwise unspecified. Example: supportRotate true but
        // rotation locked, orientation 3 and isMstarFamily false falls through to unspecified.
        if (config.serverInfo.supportRotate && !DeviceCheck.isRotationLocked()) {
            DeviceCheck.applyRotation(this, config.serverInfo.orientation);
        } else if (config.serverInfo.orientation == 3 && DeviceQuirks.isMstarFamily()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Every settings update, not only the fullscreen key, reapplies fullscreen; added in onStart
     * and removed in onStop.
     */
    private PlayerCacheManager.Callback settingsListener = new PlayerCacheManager.Callback() {
        @Override
        public void onSettingUpdate() {
            PlayActivity.this.applyFullscreen();
        }
    };
    /**
     * Built with the value 125 and registered through BroadcastHelper only while the activity is
     * started.
     */
    private BroadcastHelper.Receiver serverStatusReceiver = new BroadcastHelper.Receiver(125) {
        @Override
        protected void onEvent(BroadcastHelper.Event event) {
            // Only events from package "com.dorsazo.server" re-evaluate orientation. All other
            // events are ignored.
            if (!"com.dorsazo.server".equals(event.packageName)) return;
            PlayActivity.this.updateOrientation();
        }
    };
    /**
     * Relays each screen-info change to onConfigUpdate, which re-evaluates orientation; added in
     * onStart and removed in onStop.
     */
    private ScreenManager.ScreenInfoListener networkListener = new ScreenManager.ScreenInfoListener() {
        @Override
        public void onScreenInfoChanged(PlayerScreenInfo config) {
            PlayActivity.this.onConfigUpdate(config);
        }
    };
    /**
     * Null until applyFullscreen first runs; kept in a field so the null check there installs it
     * only once.
     */
    private View.OnSystemUiVisibilityChangeListener uiVisibilityListener;

}
