/*
 * Keeps one SubScreenTask for each sub-screen id in the server screen info, and updates that set
 * whenever ScreenManager reports new info. Each task builds the per-screen subsystems, registers
 * them in ScreenSubsystemRegistry under its screen id, hands schedulers and page players to
 * SecondScreenManager, and reacts to player changes for its own id. When a screen's play data
 * changes, the task feeds it to its schedulers and then SubScreenManager passes (screenId, data)
 * to every registered SubScreenListener. stop() detaches the listeners, stops each subsystem and
 * removes the screen's registry entries.
 */
package app.subscreen;

import app.sync2.SyncSwitcher2;

import app.cover2.PlaySection;

import ashy.earl.demo.kfclive.KFCLiveManager;
import ashy.earl.player_normal.items.TimerangeScheduler;
import ashy.earl.player_normal.items.ExclusiveTimeScheduler;
import ashy.earl.player_normal.items.FulldayScheduler;
import ashy.earl.player_normal.items.AdGapScheduler;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import ashy.earl.torralix_page.core.TorralixPageManager;
import ashy.earl.torralix_page.core.PageItemPlayer;
import ashy.earl.torralix_page.normal.player.NormalPagePlayer;

import app.data.PlayerScreenInfo;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import app.recommend2.ContentDataHelper;
import app.recommend2.TaskDataHelper;
import app.recommend2.RecommendTasks;

import app.interactive.InteractiveContents;

import app.core.Logger2;
import app.core.ObserverList;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;

import app.cover2.NormalPlayDataHelper;

import app.torralix.debug.NormalTorralixPlayer;
import app.rensavel.ChannelManager;
import rensavel.TorralixPlayManager;
import torralix.TorralixTaskSource;
import torralix.content.TorralixContentSource;

import app.kfc.KfcAudioReporter;
import app.lottie.page.KfcManager;

import java.util.HashMap;
import java.util.List;

public class SubScreenManager extends AppBase {

    private static volatile SubScreenManager instance;
    private SubScreenManager() {
        subScreens = new HashMap();
        listeners = new ObserverList();
    }

    public static SubScreenManager getInstance() {
        if (instance == null) {
            synchronized (SubScreenManager.class) {
                if (instance == null) {
                    instance = new SubScreenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Maps a boxed sub-screen id to its running SubScreenTask.
     */
    private final HashMap subScreens;
    private final ObserverList listeners;

    /**
     * Listener path: called with each new screen info and applies its sub-screen list.
     */
    private void applySubScreens(PlayerScreenInfo info) {
        List subscreens = info.serverInfo.subScreenInfos;
        scheduleSubScreens(subscreens);
    }

    private void dispatchChange(long screenId, PlaySection data) {
        for (SubScreenListener l : (Iterable<SubScreenListener>) listeners) {
            l.onChange(screenId, data);
        }
    }

    /**
     * Diffs the wanted ids against the running ones using a copy of the map. E.g. running {1,2}
     * and list [2,3]: 2 is removed from the copy and kept, 3 is new so its task is started and
     * stored, and the leftover copy {1} is stopped and dropped.
     */
    private void scheduleSubScreens(List subscreens) {
        Logger2.debug("SubScreenManager", "scheduleSubScreenChange: " + subscreens);

        HashMap oldScreens = new HashMap(subScreens);
        List<ScreenInfo.SubScreenInfo> adds = subscreens;
        for (ScreenInfo.SubScreenInfo info : adds) {
            if (oldScreens.remove(info.id) == null) {
                SubScreenTask task = new SubScreenTask(info.id);
                task.start();
                subScreens.put(info.id, task);
            }
        }

        for (Object v : oldScreens.values()) {
            SubScreenTask task = (SubScreenTask) v;
            task.stop();
            subScreens.remove(task.screenId);
        }
        // The first scheduling pass marks this manager inited; later passes only update the map.
        if (!isInited()) {
            markInited();
        }
    }

    public void addListener(SubScreenListener l) {
        listeners.add(l);
    }

    public interface SubScreenListener {
        void onChange(long screenId, PlaySection data);
    }

    /**
     * Returns null for an id with no task, otherwise that screen's current play section from its
     * normalData.
     */
    public PlaySection getSubScreen(long screenId) {
        SubScreenTask task = (SubScreenTask) subScreens.get(screenId);
        if (task == null) {
            return null;
        }
        return task.getNormalData().getPlayTask();
    }

    /**
     * The listener is added before the current info is read, so changes arriving after this read
     * still reach scheduleSubScreens.
     */
    @Override
    protected void init() {
        ScreenManager sm = ScreenManager.getInstance();
        sm.addScreenInfoListener((info1) -> applySubScreens(info1));
        PlayerScreenInfo info = sm.getScreenInfo();
        scheduleSubScreens(info.serverInfo.subScreenInfos);
    }

    /**
     * init() reads ScreenManager's screen info, so it is ordered after ScreenManager through
     * initAfter.
     */
    public void start() {
        initAfter(ScreenManager.getInstance());
    }





    /**
     * Owns every per-screen subsystem for one sub-screen id; the constructor builds and registers
     * them, start() starts playback and data, and stop() undoes both.
     */
    static class SubScreenTask extends AppBase {
        public final long screenId;
        private final NormalTorralixPlayer playTask;
        private final SyncSwitcher2 liveTask;
        private final FulldayScheduler contentItems;
        private final TimerangeScheduler channelItems;
        private final ExclusiveTimeScheduler dataItems;
        private final AdGapScheduler cacheItems;
        private final NormalPlayDataHelper normalData;
        private final KfcAudioReporter kfcAudio;
        private final NormalPagePlayer pageFlow;
        private final KFCLiveManager kfc;
        private final SecondScreenManager.PlayerListener itemPlayerListener;
        private final SecondScreenManager.PlayerListener coverPlayerListener;

        /**
         * The onPlayTaskChanged override below reads scheduler fields assigned later in this
         * constructor, so it relies on not firing before construction ends; normalData is started
         * only in start().
         */
        public SubScreenTask(long screenId) {
            this.screenId = screenId;
            ScreenSubsystemRegistry sr = ScreenSubsystemRegistry.getInstance();
            // Each entry is keyed by screenId; stop() looks them up again by the same key to stop
            // them.
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.cacheReporter, new CacheReporter(screenId));
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixTask, new TorralixTaskSource(screenId));
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixContent, new TorralixContentSource(screenId));
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.channel, new ChannelManager(screenId));
            TorralixPlayManager pm = new TorralixPlayManager(screenId);
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixPlayManager, pm);
            TorralixPageManager page = new TorralixPageManager(screenId);
            kfc = new KFCLiveManager();
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.page, page);
            playTask = new NormalTorralixPlayer(screenId);
            liveTask = new SyncSwitcher2(screenId);

            pageFlow = new NormalPagePlayer(screenId);
            pageFlow.start();

            // On sub-screens the interactive task and content helpers have empty callbacks; they
            // are started and registered only so other code can look them up by screen id.
            TaskDataHelper td = new TaskDataHelper(screenId) {
                @Override
                protected void onTaskChanged(RecommendTasks tasks) {}
            };
            td.start();
            ContentDataHelper cd = new ContentDataHelper(screenId) {
                @Override
                protected void refreshCacheViews() {}

                @Override
                protected void applyContent(InteractiveContents contents) {
                }
            };
            cd.start();
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.interactiveTask, td);
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.interactiveContent, cd);

            KfcManager km = new KfcManager(screenId);
            km.start();
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.kfcManager, km);
            kfcAudio = new KfcAudioReporter(screenId);
            kfcAudio.start();
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.kfcAudioReporter, kfcAudio);

            // The "normal" and "cover" names must match the getPlayer and setItemListener calls
            // made later for this screen.
            page.addSchedulers(
                    new PageItemPlayer("normal", screenId, page, pageFlow.getScheduler(),
                            km.getPageManager(),
                            pageFlow.getGapScheduler(),
                            pageFlow.getChannelPlayer()),
                    new PageItemPlayer("cover", screenId)
            );

            kfc.initConfig(screenId);
            kfc.subStart(true);

            // Each play data change goes to all four schedulers before listeners are told, so
            // listeners see schedulers already updated.
            normalData = new NormalPlayDataHelper(screenId) {
                @Override
                protected void onPlayTaskChanged(PlaySection data) {
                    cacheItems.updateSections(data);
                    dataItems.updateTasks(data);
                    channelItems.updateTasks(data);
                    contentItems.updateTasks(data);
                    notifyListeners(SubScreenManager.getInstance(), screenId, data);
                }
            };
            sr.putSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.normalData, normalData);

            // All four schedulers share the owner cache selected by normalData's key.
            String key = normalData.getKey();
            CacheManager cm = CacheManager2.getInstance().getOwnerCache(key);
            contentItems = new FulldayScheduler(cm);
            channelItems = new TimerangeScheduler(cm);
            dataItems = new ExclusiveTimeScheduler(cm);
            cacheItems = new AdGapScheduler(cm);

            // Only this one screen id gets setOnDisplay(3), and only on three schedulers;
            // cacheItems is left unchanged.
            if (screenId == 127001) {
                contentItems.setOnDisplay(3);
                channelItems.setOnDisplay(3);
                dataItems.setOnDisplay(3);
            }

            // liveTask switches among three schedulers, while SecondScreenManager also receives
            // cacheItems and the other sources.
            liveTask.addScheduler(dataItems, channelItems, contentItems);
            SecondScreenManager.getInstance().setItemSchedules(screenId,
                    page.getPlayer("normal"), pm.getPlaybackSource(),
                    liveTask.getRegistry(), kfc.getLiveScheduler(),
                    cacheItems, dataItems, channelItems, contentItems);
            SecondScreenManager.getInstance().setCoverSchedules(screenId,
                    page.getPlayer("cover"));


            // These listeners are shared by every sub-screen, so each callback carries the screen
            // id it is for. stop() removes them again.
            itemPlayerListener = (id, p) -> onPlayerChanged(screenId, page, km, id, p);
            SecondScreenManager.getInstance().addItemPlayerListener(itemPlayerListener);
            coverPlayerListener = (id, p) -> onCoverChanged(screenId, page, id, p);
            SecondScreenManager.getInstance().addCoverPlayerListener(coverPlayerListener);
        }

        /**
         * Last player seen for this screen; repeat callbacks with the same player are ignored, and
         * a null callback uses it to know which player to remove from liveTask.
         */
        private ItemPlayer screenPlayer;
        private ItemPlayer coverPlayer;

        /**
         * Callbacks for other screen ids are ignored. A new player is added to liveTask, becomes
         * the "normal" page's item listener, and gets the sub-screen view for the KFC cover
         * container.
         */
        private void onPlayerChanged(long screenId,
                                     TorralixPageManager page,
                                     KfcManager km,
                                     long id, ItemPlayer p) {
            if (id != screenId) {
                return;
            }
            if (screenPlayer == p) {
                return;
            }
            if (p != null) {
                liveTask.addPlayer(p);
                page.setItemListener("normal", (TransitionPlayer) p.getSwitcher());
                km.attachCoverContainer(SecondScreenManager.getInstance().getSubScreenView(id));
            } else if (screenPlayer != null) {
                liveTask.removePlayer(screenPlayer);
                screenPlayer = null;
            }
            screenPlayer = p;
        }

        /**
         * Same id and repeat filtering as onPlayerChanged, but a cover player only becomes the
         * "cover" page's item listener.
         */
        private void onCoverChanged(long screenId,
                                    TorralixPageManager page,
                                    long id, ItemPlayer p) {
            if (id != screenId) {
                return;
            }
            if (coverPlayer == p) {
                return;
            }
            if (p != null) {
                page.setItemListener("cover", (TransitionPlayer) p.getSwitcher());
            } else if (coverPlayer != null) {
                coverPlayer = null;
            }
            coverPlayer = p;
        }

        /**
         * Routes a screen's data change through the manager singleton to every SubScreenListener.
         */
        private static void notifyListeners(SubScreenManager mgr, long screenId, PlaySection data) {
            mgr.dispatchChange(screenId, data);
        }

        private NormalPlayDataHelper getNormalData() {
            return normalData;
        }

        @Override
        protected void init() {
            markInited();
        }

        /**
         * init() only marks the task inited, so the ordering given to initAfter, after
         * ScreenManager and normalData, is the only setup it gates.
         */
        public void start() {
            normalData.start();
            playTask.start();
            liveTask.start();
            initAfter(ScreenManager.getInstance(),
                    normalData);
        }

        /**
         * The shared listeners are removed first, so no player callback reaches this task while
         * its parts are being stopped.
         */
        public void stop() {
            SecondScreenManager.getInstance().removeItemPlayerListener(itemPlayerListener);
            SecondScreenManager.getInstance().removeCoverPlayerListener(coverPlayerListener);
            normalData.stop();
            playTask.stop();
            liveTask.stop();
            pageFlow.stop();
            kfc.stop();
            ScreenSubsystemRegistry sr = ScreenSubsystemRegistry.getInstance();
            {
                // Registry lookups are null-checked one by one, so a missing entry skips only its
                // own stop.
                TaskDataHelper td = (TaskDataHelper) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.interactiveTask);
                if (td != null) {
                    td.stop();
                }
            }
            {
                ContentDataHelper cd = (ContentDataHelper) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.interactiveContent);
                if (cd != null) {
                    cd.stop();
                }
            }
            {
                CacheReporter cr = (CacheReporter) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.cacheReporter);
                if (cr != null) {
                    cr.stop();
                }
            }
            {
                ChannelManager cm = (ChannelManager) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.channel);
                if (cm != null) {
                    cm.stop();
                }
            }
            {
                TorralixTaskSource ts = (TorralixTaskSource) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixTask);
                if (ts != null) {
                    ts.stop();
                }
            }
            {
                TorralixContentSource cs = (TorralixContentSource) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixContent);
                if (cs != null) {
                    cs.stop();
                }
            }
            {
                NormalPlayDataHelper cs = (NormalPlayDataHelper) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.normalData);
                if (cs != null) {
                    cs.stop();
                }
            }
            {
                KfcAudioReporter ra = (KfcAudioReporter) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.kfcAudioReporter);
                if (ra != null) {
                    ra.stop();
                }
            }

            // The KFC manager is stopped without a null check, relying on the constructor having
            // registered it.
            KfcManager km = (KfcManager) sr.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.kfcManager);
            km.stop();
            // The screen's registry entries are removed only after every lookup above has been
            // done.
            sr.removeScreen(screenId);
        }
    }
}
