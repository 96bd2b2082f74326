/*
 * Builds the page-playing pipeline for one screen channel. Two providers watch the channel's page
 * contents and schedules, and each change goes to three schedulers that share one cache, then to
 * the registered PageChangeListeners. The channel and page managers come from singletons on the
 * main screen and from the screen subsystem registry otherwise. start begins both providers, init
 * sets the gaped scheduler's mix mode, and an IM listener lets "insert_page" messages jump the
 * full-day scheduler to a page.
 */
package ashy.earl.torralix_page.normal.player;

import ashy.earl.torralix_page.core.TorralixPageManager;
import ashy.earl.torralix_page.core.PageItem;

import app.cache2.CacheManager;

import app.rensavel.ChannelManager;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry.SubSystem;

import app.im.ImClient;
import app.im.MessageListener;

import torralix.TorralixPlayList.PlayPage;

import app.page2.PageContents;
import app.page2.PageContentsProvider;
import app.page2.PageTasks;
import app.page2.PageTasksProvider;

import app.core.Logger2;
import app.core.ObserverList;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NormalPagePlayer extends AppBase {
    /**
     * Shared instance for channel 0, created when the class loads, so its constructor registers
     * with ImClient at that point.
     */
    private static NormalPagePlayer instance = new NormalPagePlayer(0);
    private final long channelId;
    private final ObserverList listeners = new ObserverList();
    private final CacheManager playlistHolder;
    private final PageContentsProvider contentCache;
    private final PageTasksProvider playListCache;
    private final FulldayPageScheduler pagePlayer;
    /**
     * The field named scheduler holds the gaped time-range scheduler, and gapScheduler holds the
     * TimerangeScheduler; getScheduler and getGapScheduler return them in that way.
     */
    private final GapedTimerangePageScheduler scheduler;
    private final TimerangeScheduler gapScheduler;
    /**
     * Handles IM "insert_page" control messages. The page id is read from a field of the same name.
     * The full-day player jumps to the first page with that id. Other messages and unknown ids
     * change nothing.
     */
    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onNewMsg(String topic, String payload) {
            JSONObject json = ImClient.parseControlMsg(payload);
            if (json != null && "insert_page".equals(json.optString("cmd"))) {
                // optLong yields 0 when the field is missing or not a number, so such a message
                // looks for a page with id 0.
                long pageId = json.optLong("insert_page");
                List<PlayPage> pages = NormalPagePlayer.this.pagePlayer.getPages2();
                for (int i = 0; i < pages.size(); i++) {
                    // The first match wins, so with duplicate ids the earliest page plays.
                    if (pages.get(i).id == pageId) {
                        NormalPagePlayer.this.pagePlayer.playIndex("for im cline insert page", i);
                        return;
                    }
                }
            }
        }

        @Override
        public void onStateChanged(int state) {
        }
    };

    public NormalPagePlayer(long channelId) {
        this.channelId = channelId;
        ImClient.getInstance().addListener(this.messageListener);
        // These callbacks use scheduler fields that are assigned further down in this constructor,
        // so they must not run before it finishes; start() is where this class starts the
        // providers.
        this.contentCache = new PageContentsProvider(channelId) {
            @Override
            protected void onCacheChanged() {
                // Each event goes to the three schedulers first and to listeners last, so
                // listeners see schedulers that are already updated.
                NormalPagePlayer.this.pagePlayer.clientCacheChanged();
                NormalPagePlayer.this.gapScheduler.clientCacheChanged();
                NormalPagePlayer.this.scheduler.clientCacheChanged();
                Iterator it = NormalPagePlayer.this.listeners.iterator();
                while (it.hasNext()) {
                    ((PageChangeListener) it.next()).onCacheChanged();
                }
            }

            @Override
            protected void onContentsChanged(PageContents contents) {
                NormalPagePlayer.this.pagePlayer.onContentChanged(contents);
                NormalPagePlayer.this.gapScheduler.onContentsChanged(contents);
                NormalPagePlayer.this.scheduler.onCacheUpdated(contents);
                Iterator it = NormalPagePlayer.this.listeners.iterator();
                while (it.hasNext()) {
                    ((PageChangeListener) it.next()).onContentsChanged(contents);
                }
            }
        };
        this.playListCache = new PageTasksProvider(channelId) {
            @Override
            protected void onSchedulesChanged(PageTasks list) {
                NormalPagePlayer.this.pagePlayer.onScheduleChanged(list);
                NormalPagePlayer.this.gapScheduler.onPlayTaskChanged(list);
                NormalPagePlayer.this.scheduler.onPlayListChanged(list);
                Iterator it = NormalPagePlayer.this.listeners.iterator();
                while (it.hasNext()) {
                    ((PageChangeListener) it.next()).onSchedulesChanged(list);
                }
            }
        };
        this.playlistHolder = this.contentCache.getCache();
        ChannelManager channel;
        TorralixPageManager pageSource;
        // The main screen uses the process-wide managers; other screens get their own from the
        // registry, keyed by channelId.
        if (ScreenSubsystemRegistry.isMainScreen(channelId)) {
            channel = ChannelManager.getInstance();
            pageSource = TorralixPageManager.getInstance();
        } else {
            channel = (ChannelManager) ScreenSubsystemRegistry.getInstance().getSubSystem(channelId, SubSystem.channel);
            pageSource = (TorralixPageManager) ScreenSubsystemRegistry.getInstance().getSubSystem(channelId, SubSystem.page);
        }
        // All three schedulers share the contents cache. The gaped scheduler starts with mix play
        // off until init runs.
        this.pagePlayer = new FulldayPageScheduler(this.playlistHolder, channel);
        this.gapScheduler = new TimerangeScheduler(this.playlistHolder, channel);
        this.scheduler = new GapedTimerangePageScheduler(this.playlistHolder, channel, pageSource, false);
    }

    public static NormalPagePlayer getInstance() {
        return instance;
    }

    public void addListener(PageChangeListener listener) {
        this.listeners.add(listener);
    }

    @Override
    protected void init() {
        Logger2.debugFormat("page", "%s~ init...", "NormalPagePlayer");
        // Mix play is turned on only when the server label contains "yum".
        this.scheduler.setMixPlay(ScreenManager.getInstance().getScreenInfo().serverInfo.label.contains("yum"));
        markInited();
    }

    public CacheManager getPlaylist() {
        return this.playlistHolder;
    }

    public PageItem getChannelPlayer() {
        return this.pagePlayer;
    }

    public PageItem getScheduler() {
        return this.scheduler;
    }

    public PageContents getCurrentContents() {
        return this.contentCache.getContents();
    }

    public PageTasks getCurrentPlayList() {
        return this.playListCache.getSchedules();
    }

    public PageItem getGapScheduler() {
        return this.gapScheduler;
    }

    public void start() {
        this.contentCache.start();
        this.playListCache.start();
        // The page manager is resolved the same way as in the constructor, and it is passed to
        // initAfter together with both providers.
        initAfter(ScreenSubsystemRegistry.isMainScreen(this.channelId) ? TorralixPageManager.getInstance() : (TorralixPageManager) ScreenSubsystemRegistry.getInstance().getSubSystem(this.channelId, SubSystem.page), this.contentCache, this.playListCache);
    }

    /**
     * Undoes the constructor's IM registration and stops both providers.
     */
    public void stop() {
        ImClient.getInstance().removeListener(this.messageListener);
        this.contentCache.stop();
        this.playListCache.stop();
    }

    /**
     * Callbacks arrive after the three schedulers have handled the same event.
     */
    public interface PageChangeListener {
        void onCacheChanged();

        void onContentsChanged(PageContents pageContents);

        void onSchedulesChanged(PageTasks pageTasks);
    }
}
