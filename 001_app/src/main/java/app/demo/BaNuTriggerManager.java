/*
 * Drives an insert player from two event sources. IM control messages either loop every section of
 * the current task whose sectionId matches the message, or stop playback. NFC events arrive from
 * IM or from the playlist bus and pass a newest-timestamp filter. They are then posted to a
 * main-looper Handler, which picks one section of the current task by member code and plays it.
 * init registers all listeners. start hands init's dependencies to initAfter. lastNfcTimestamp and
 * okPlayListenerAdded are shared by both play paths.
 */
package app.demo;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.core.Logger2;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;
import app.im.ImClient;
import app.im.MessageListener;
import app.recommend.RecommendController;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player_normal.items.CachePlayer;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import ipc.aidl.PlayTaskManager;
import com.dorsazo.player.base.app.AppContext;
import usb.UsbSerialClient;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaNuTriggerManager extends AppBase {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile BaNuTriggerManager instance;

    /**
     * Owner cache handed to every playSections call in this class.
     */
    private final CacheManager dsPlayerConfig = CacheManager2.getInstance().getOwnerCache ( "ds_player" );
    /**
     * The override only delegates to super, so items are built exactly as the base player builds
     * them.
     */
    private final CachePlayer player = new CachePlayer("BaNuTrigger-Insert") {
        @Override
        protected PlayItem buildPlayItem(Section section, long startTime) {
            return super.buildPlayItem(section, startTime);
        }
    };

    private final ImClient imClient = ImClient.getInstance();

    private final String startCommand = "start";
    private final String stopCommand = "stop";

    /**
     * Registered in init and handles two command types; any other cmd value is ignored.
     */
    MessageListener imClientListener = new MessageListener() {
        @Override
        public void onNewMsg(String from, String content) {
            JSONObject json = ImClient.parseControlMsg ( content );
            // A null parse result ends handling, so non-control content never reaches the command
            // checks.
            if(json == null){
                return;
            }

            String cmd = json.optString("cmd");
            if (TextUtils.equals(cmd, "banu_trigger_player_control")) {
                Logger2.debug("BaNuTriggerManager", "BaNuTriggerManager IMClient -> " + cmd );

                try {
                    // A missing sectionId defaults to 0, which is rejected below. A missing status
                    // makes getString throw, which is caught below, so neither start nor stop
                    // runs.
                    long timestamp = json.optLong ("sectionId", 0);
                    String statusCommand =  json.getString("status");

                    if(timestamp == 0){
                        return;
                    }

                    // Any status other than start, including an unknown word, stops playback.
                    if(TextUtils.equals(statusCommand, startCommand)){
                        startPlay(timestamp);
                    } else {
                        stopPlay();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (TextUtils.equals(cmd, "single_starbucks_nfc_start")) {
                // A missing timestamp defaults to 0, and the NFC filter then drops the event.
                long timestamp = json.optLong ("timestamp");
                String nfcKey = json.optString("nfcKey");

                Logger2.debug("BaNuTriggerManager", "Starbucks Single NFC event IMClient -> cmd=" + cmd + ", nfcKey="+nfcKey+", timestamp="+timestamp);

                // Playback does not happen here: the request only passes the timestamp filter and
                // is posted to the main looper.
                BaNuTriggerManager.sendStarbucksPlay(BaNuTriggerManager.this, nfcKey, timestamp);
            }
        }

        @Override
        public void onStateChanged(int state) {}
    };

    /**
     * Empty callback, registered with the player in init.
     */
    CachePlayer.PlayStateCallback playStateCallback = new CachePlayer.PlayStateCallback() {
        @Override
        public void onStateChanged(int state) {

        }
    };

    /**
     * Highest NFC timestamp accepted so far. It is shared by the IM and bus paths, so an old event
     * from either source is dropped.
     */
    private long lastNfcTimestamp = 0;

    /**
     * The single entry point for both NFC sources, so both go through the same filter.
     */
    static void sendStarbucksPlay(BaNuTriggerManager self, String nfcKey, long timestamp){
        self.playStarbucksTask(nfcKey, timestamp);
    }

    /**
     * Registered in init; it only acts on single-type events that list this screen's id.
     */
    private PlaylistBus.MessageReceiver playlistReceiver = new PlaylistBus.MessageReceiver() {
        @Override
        public void receiveMessage(String type, String groupKey, long showDuration, long sequence, long timestamp, List targetScreenIds) {

            // 只处理发给本屏的single类型事件
            if(targetScreenIds.contains(ScreenManager.getInstance().getScreenId()) && type.equals("single")){
                // Bus events pass their own timestamp, so their ordering follows the same
                // clock as IM events.
                sendStarbucksPlay(BaNuTriggerManager.this, groupKey, timestamp);
            }
        }
    };

    /**
     * Handler message codes; msgPlayNfc carries the NFC key as msg.obj.
     */
    private final int msgPlayNfc = 18;
    private final int msgStop = 19;

    private BaNuTriggerManager() {
        // Bound to the main looper, so member-code playback and msgStop handling run on the main
        // thread, whatever thread posted them.
        handler = new Handler(AppContext.get().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case msgPlayNfc:
                        String args = (String) msg.obj;
                        playForMemberCode(args);
                        break;

                    case msgStop:
                        stopPlay();
                        break;
                }
            }
        };
    }

    public static BaNuTriggerManager getInstance() {
        // The fast path skips the lock once set. The second null check inside the lock stops two
        // racing threads from both constructing.
        if (instance != null) {
            return instance;
        }
        synchronized (BaNuTriggerManager.class) {
            if (instance == null) {
                instance = new BaNuTriggerManager();
            }
        }
        return instance;
    }

    /**
     * Collects sections from every zone of the current task whose sectionId equals the argument;
     * several may match. Returns an empty list when none match, and null when there is no task or
     * its sections list is null.
     */
    private List getSections(long sectionId) {
        List rst = new ArrayList<>();
        PlaySection playTask = PlayTaskManager.getInstance().getCurrentTask();
        if (playTask != null && playTask.sections != null) {
            for (Zone zoneInfo : playTask.zones) {
                for (Section section : (List<Section>) zoneInfo.items) {
                    Logger2.error("BaNuTriggerManager", "getSections() section.sectionId = " + section.sectionId);
                    if (sectionId == section.sectionId) {
                        rst.add(section);
                    }
                }
            }
            return rst;
        }
        return null;
    }

    /**
     * Returns a list holding just the first section of the current task. The list is empty, with
     * an error log, when sections is empty, and null without a task.
     */
    private List getAllSections() {
        List rst = new ArrayList<>();
        PlaySection playTask = PlayTaskManager.getInstance().getCurrentTask();
        if (playTask != null && playTask.sections != null) {
            // 只取第一个section
            for (Section section : playTask.sections) {
                Logger2.error("BaNuTriggerManager", "getSections() section.sectionId = " + section.sectionId);
                rst.add(section);
                break;
            }
            if (rst.size() == 0) {
                Log.e("BaNuTriggerManager", "getSections() rst.size = 0 !!!!");
            }

            return rst;
        }
        return null;
    }

    private List getSectionsByIndex(int index) {
        List rst = new ArrayList<>();
        PlaySection playTask = PlayTaskManager.getInstance().getCurrentTask();
        if (playTask != null && playTask.sections != null) {
            // 取指定下标的section
            for (int i = 0; i < playTask.sections.size(); i++) {
                if (index == i) {
                    Section section = playTask.sections.get(i);
                    Logger2.error("BaNuTriggerManager", "getSectionsIndex() section.sectionId = " + section.sectionId);
                    rst.add(section);
                    break;
                }
            }
            if (rst.size() == 0) {
                Log.e("BaNuTriggerManager", "getSectionsIndex() rst.size = 0 !!!!");
            }

            return rst;
        }
        return null;
    }

    /**
     * 只处理最新的NFC事件，投递到主线程播放
     */
    private void playStarbucksTask(String nfcKey, long timestamp) {
        Logger2.debug("BaNuTriggerManager", "starbucksPlayTask -> nfcKey = " + nfcKey +" , timestamp="+ timestamp );
        // A zero timestamp means none was supplied and is ignored.
        if(timestamp == 0) return;
        // The comparison is strict, so an equal timestamp replays. With last=100, an event at 90
        // is dropped, while 100 and 120 are accepted.
        if(lastNfcTimestamp > timestamp) return;//NFC请求时间串，只播放**最晚**一个事件！
        lastNfcTimestamp = timestamp;
        // Pending play requests are removed before posting, so when several arrive before the main
        // thread runs, only the newest key plays.
        handler.removeMessages(msgPlayNfc);
        handler.sendMessage(handler.obtainMessage(msgPlayNfc, nfcKey));
    }

    private void playForMemberCode(String memberCode) {
        List sections = null;
        // The first section is the default: an unlisted or null memberCode plays it. Each listed
        // pair of codes selects index 0, 1 or 2, and the two fixed labels select 3 and 4. An index
        // past the end gives an empty list.
        sections = getAllSections();
        if (TextUtils.equals(memberCode, "3156541603")
                || TextUtils.equals(memberCode, "3156395907")) {
            sections = getSectionsByIndex(0);
        } else if (TextUtils.equals(memberCode, "3274985211")
                || TextUtils.equals(memberCode, "3275128043")) {
            sections = getSectionsByIndex(1);
        } else if (TextUtils.equals(memberCode, "3275018267")
                || TextUtils.equals(memberCode, "3275366219")) {
            sections = getSectionsByIndex(2);
        } else if (TextUtils.equals(memberCode, "BLACK-MEMBER")){
            sections = getSectionsByIndex(3);
        } else if (TextUtils.equals(memberCode, "NORMAL-MEMBER")){
            sections = getSectionsByIndex(4);
        }
        // Passes 1 as the second argument where startPlay passes Integer.MAX_VALUE; everything
        // else matches except the tag.
        player.playSections(sections, 1, 0, 2, 0, dsPlayerConfig, "starbucksSchedule");
        // Only the first call across both play paths actually adds a listener, and its body is
        // empty.
        addOkPlayListenerOnce(new PlayScheduler.OkPlayListener() {
             @Override
             public void onPlayableChanged(PlayScheduler player, boolean okToPlay) {
             }
        });
    }

    /**
     * 获取播放器实例
     */
    public PlayScheduler getPlayer() {
        return player;
    }

    @Override
    protected void init() {
        Logger2.debug("BaNuTriggerManager", "BaNuTriggerManager() init");

        // The serial client is initialized before any listener is registered, so events arriving
        // before init reach nothing.
        UsbSerialClient.get().init(AppContext.get());
        player.addPlayStateCallBack(playStateCallback);
        imClient.addListener(imClientListener);
        PlaylistBus.getInstance().addReceiver(playlistReceiver);
    }

    public void startPlay(long sectionId) {
        // getSections may return null or an empty list; either is passed straight to the player.
        List sections = getSections(sectionId);
        player.playSections(sections, Integer.MAX_VALUE, 0, 2, 0, dsPlayerConfig, "im");
        addOkPlayListenerOnce(new PlayScheduler.OkPlayListener() {
             @Override
             public void onPlayableChanged(PlayScheduler player, boolean okToPlay) {
             }
        });
    }

    public void stopPlay() {
        player.stopPlayNow("");
    }

    /**
     * Read and written only inside the synchronized addOkPlayListenerOnce.
     */
    private boolean okPlayListenerAdded = false;

    private synchronized void addOkPlayListenerOnce(PlayScheduler.OkPlayListener listener) {
        if (okPlayListenerAdded) return;
        okPlayListenerAdded = true;
        player.addListener(listener);
    }

    /**
     * Assigned once in the constructor; every NFC play and msgStop goes through it.
     */
    private final Handler handler;

    public void start() {
        // Passes the four managers this component depends on to initAfter, inherited from AppBase.
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance(), PlayTaskManager.getInstance(), RecommendController.getInstance());
    }
}
