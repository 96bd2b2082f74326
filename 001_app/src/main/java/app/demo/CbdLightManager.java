/*
 * Plays a two-section light sequence when an Insert key arrives, and notifies a USB serial device
 * as the player reports states. The key listener lets presses through only when they are more than
 * three seconds apart. startLightPlay then builds one template-A section plus a random template-B
 * section from the current task. The state callback uses playList as a step counter: the first
 * state 4 sends init, and the second sends start. A later state 5 stops playback and resets the
 * counter.
 */
package app.demo;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.core.Logger2;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;
import app.recommend.RecommendController;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player_normal.items.CachePlayer;
import ashy.earl.player_normal.items.SectionItem;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.InputEventDispatcher;
import com.dorsazo.player.base.app.ScreenManager;
import ipc.aidl.PlayTaskManager;
import com.dorsazo.player.base.app.AppContext;
import usb.UsbSerialClient;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CbdLightManager extends AppBase {

    private static volatile CbdLightManager instance;

    private final CacheManager dsPlayerConfig = CacheManager2.getInstance().getOwnerCache("ds_player");
    private final CachePlayer player = new CachePlayer("CBDLight-Insert") {
        @Override
        protected PlayItem buildPlayItem(Section section, long startTime) {
            // The cast assumes super builds a SectionItem; every item this player builds is tagged
            // true.
            SectionItem playItem = (SectionItem) super.buildPlayItem(section, startTime);
            playItem.setTag(true);
            return playItem;
        }
    };

    /**
     * Whole seconds since the epoch of the last accepted Insert press.
     */
    private long lastKeyTime = 0;

    private final int minKeyIntervalSeconds = 3;

    /**
     * Empty handler used by the listener added in startLightPlay.
     */
    private static void onPlayEnd(PlayScheduler player, boolean okToPlay) {
    }

    private CbdLightManager() {
    }

    public static CbdLightManager getInstance() {
        // Double-checked locking over the volatile instance field, so only one instance is created
        // even under racing calls.
        if (instance != null) {
            return instance;
        }
        synchronized (CbdLightManager.class) {
            if (instance == null) {
                instance = new CbdLightManager();
            }
        }
        return instance;
    }

    private InputEventDispatcher keyHandlerRegistration = null;

    /**
     * Reacts only to KEYCODE_INSERT and returns false for every key and motion event.
     */
    private InputEventDispatcher.InputListener keyListener = new InputEventDispatcher.InputListener() {
        @Override
        public boolean onKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_INSERT) {
                long currentTime = System.currentTimeMillis() / 1000;
                // The gap must be strictly greater than 3 s. With the last press at 100, a press
                // at 103 is ignored and one at 104 plays. Ignored presses do not move lastKeyTime.
                if (currentTime - lastKeyTime > minKeyIntervalSeconds) {//频率限制
                    Logger2.debug("CBDLightManager", "[USB_Serial] handleKeyEvent() KeyEvent.KEYCODE_INSERT = " + event.getKeyCode());
                    startLightPlay();
                    lastKeyTime = currentTime;
                }
            }
            return false;
        }

        @Override
        public boolean onMotionEvent(MotionEvent event) {
            return false;
        }
    };

    private boolean playing = false;
    /**
     * Holds one entry per state-4 report seen; only its size (0, 1 or 2) matters.
     */
    private List playList = new ArrayList<>();

    /* 监听播放器状态 */
    CachePlayer.PlayStateCallback stateCallback = new CachePlayer.PlayStateCallback() {
        @Override
        public void onStateChanged(int state) {
            switch (state) {
                // A third or later state 4 does nothing until a state 5 clears the list.
                case 4:
                    if (playList.size() == 0) {
                        playList.add(state);
                        Log.d("CBDLightManager", "stateChanged() UsbSerialClient.get().notifyXY() -> init");
                        UsbSerialClient.get().notifyXY("init");
                    } else if (playList.size() == 1) {
                        Log.d("CBDLightManager", "stateChanged() UsbSerialClient.get().notifyXY() -> start");
                        UsbSerialClient.get().notifyXY("start");
                        playList.add(state);
                    }
                    break;
                case 5:
                    // A state 5 before two state-4 reports is ignored and the list is kept.
                    if (playList.size() >= 2) {
                        stopLightPlay();
                        playList.clear();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final String lightTemplateA = "HD_video_tplH_0006621";
    private final String lightTemplateB = "HD_video_tplH_0006622";

    private Random random = new Random();

    /**
     * Walks every zone of the current task. tplA is cleared on each match, so the last template-A
     * section wins, while every template-B section is collected. The result is [A, random B]; with
     * three B sections nextInt(3) picks index 0 to 2. Null is returned when either template is
     * missing or there is no task.
     */
    private List buildPlaySections() {

        PlaySection playTask = PlayTaskManager.getInstance().getCurrentTask();
        Logger2.debug("CBDLightManager", "getSections() playTask = " + playTask);
        if (playTask != null && playTask.sections != null) {

            List tplA = new ArrayList<>();
            List tplBList = new ArrayList<>();

            for (Zone zoneInfo : playTask.zones) {
                for (Section section : (List<Section>) zoneInfo.items) {
                    Log.e("CBDLightManager", "getSections() section.tplName = " + section.tplName);
                    if (lightTemplateA.equals(section.tplName)) {
                        tplA.clear();
                        tplA.add(section);
                    } else if (lightTemplateB.equals(section.tplName)) {
                        tplBList.add(section);
                    }
                }
            }

            if (tplA.size() > 0 && tplBList.size() > 0) {
                List rst = new ArrayList<>();
                rst.add(tplA.get(0));
                rst.add(tplBList.get(random.nextInt(tplBList.size())));
                return rst;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * 初始化
     */
    @Override
    protected void init() {
        Logger2.debug("CBDLightManager", " init()");
        // Resetting to 0 lets the first press after init through.
        lastKeyTime = 0;

        UsbSerialClient.get().init(AppContext.get());

        player.addPlayStateCallBack(stateCallback);

        // Registration keeps the dispatcher so the listener stays attached for the life of this
        // singleton.
        keyHandlerRegistration = InputEventDispatcher.getInstance();
        keyHandlerRegistration.addListener(keyListener);
    }

    /**
     * 获取播放器
     */
    public PlayScheduler getPlayer() {
        return player;
    }

    /**
     * 下插播指令触发
     */
    public void startLightPlay() {
        playing = true;
        // May be null when a template is missing; it is passed to playSections unchanged.
        List sections = buildPlaySections();
        player.playSections(sections, Integer.MAX_VALUE, 0, 2,
                0, dsPlayerConfig, "im");
        // A new listener is added on every start and none is removed; each one does nothing.
        player.addListener((player, okToPlay) -> onPlayEnd(player, okToPlay));
    }

    /**
     * 停止播放
     */
    public void stopLightPlay() {
        player.stopPlayNow("");
    }

    public void start() {
        // Passes the four managers this component depends on to initAfter.
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance(), PlayTaskManager.getInstance(), RecommendController.getInstance());
    }
}
