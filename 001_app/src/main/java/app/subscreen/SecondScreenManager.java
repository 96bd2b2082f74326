/*
 * Drives extra displays by keeping one sub-screen record per sub-screen listed in the bound screen
 * info, pairing those records with the device's non-primary displays in display-number order, and
 * showing a three-layer Presentation on each display while the host activity lives. Each shown
 * presentation gets an item player, built from fixed leading schedulers, the per-screen item
 * schedules and a fallback, plus a cover player on its own layer. Listeners hear every player
 * creation and release. Screen-info changes, media-route callbacks and host lifecycle calls all
 * flow into updateSubScreens, updateDisplays or refreshSubScreens, and play tasks reach three
 * schedulers that share one owner cache once init has run.
 */
package app.subscreen;

import app.cover2.PlaySection;

import dorsazo.defaultplay.FallbackScheduler;
import dorsazo.defaultplay.FirstPrepareScheduler;
import dorsazo.defaultplay.PlaceholderItem;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.ItemSwitcher;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.PlaylistCommand;
import ashy.earl.player.SwitchInfo;
import ashy.earl.player.TransitionPlayer;
import ashy.earl.player_normal.items.ExclusiveTimeScheduler;
import ashy.earl.player_normal.items.FulldayScheduler;
import ashy.earl.player_normal.items.TimerangeScheduler;

import app.core.Logger2;
import app.core.ObserverList;

import app.callnumber.PromoPushController;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;

import app.data.PlayerScreenInfo;

import ipc.aidl.PlayTaskManager;

import device.DeviceCheck;
import com.dorsazo.player.base.app.AppContext;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public  class SecondScreenManager extends AppBase {
    private static final String TAG = "SecondScreenManager";

    /**
     * Volatile so that the unlocked fast path in getInstance never sees a half-built manager.
     */
    static volatile private SecondScreenManager instance;
    /**
     * Double-checked locking: the second null check under the class lock means racing first
     * callers build only one manager, so the constructor's registrations happen once.
     */
    static public SecondScreenManager getInstance(){
        if (instance != null)
            return instance;
        synchronized (SecondScreenManager.class) {
            if (instance == null){
                instance = new SecondScreenManager();
            }
        }
        return instance;
    }

    /**
     * Its content is three stacked full-size layers: main holds the item player, cover holds the
     * cover player, and overlay is handed out by getSubScreenView. Later children draw on top, so
     * overlay covers cover, which covers main.
     */
    private static final class SubPresentation extends Presentation{
        private FrameLayout mainLayer;
        private FrameLayout coverLayer;
        private FrameLayout overlayLayer;

        public SubPresentation(Context context, Display display) {
            super(context, display);
        }

        /**
         * Stays null until onCreate has run, which a Dialog does on its first show.
         */
        public FrameLayout getMainLayer(){
            return mainLayer;
        }

        public FrameLayout getCoverLayer(){
            return coverLayer;
        }

        public FrameLayout getOverlayLayer(){
            return overlayLayer;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Children are added in drawing order, bottom first.
            FrameLayout frameLayout  = new FrameLayout(getContext());
            FrameLayout main = new FrameLayout(getContext());
            frameLayout.addView(main);
            FrameLayout cover = new FrameLayout(getContext());
            frameLayout.addView(cover);
            FrameLayout overlay = new FrameLayout(getContext());
            frameLayout.addView(overlay);
            setContentView(frameLayout);
            mainLayer = main;
            coverLayer = cover;
            overlayLayer = overlay;
        }
    }

    /**
     * Holds the per-sub-screen state: its info, the assigned display, the adopted host activity,
     * the presentation and the two players. Players are only built while a presentation exists,
     * and they are released whenever that presentation is dismissed or replaced.
     */
    private static class SubScreen {
        private final String label;
        private final ScreenInfo.SubScreenInfo info;
        /**
         * Raw list of PlayScheduler; updateContents inserts it between the fixed leading
         * schedulers and the fallback.
         */
        private final ArrayList itemSchedules = new ArrayList<>();
        private final ArrayList coverSchedules = new ArrayList<>();
        private Activity activity;
        private ItemPlayer itemPlayer;
        private ItemPlayer coverPlayer;
        private SubPresentation presentation;
        /**
         * Set by ON_STOP and cleared by ON_START and ON_CREATE; updateContents reads it to decide
         * whether to start or stop the players.
         */
        private boolean stopped;
        private Display display;
        /**
         * A single bound listener, so every presentation this screen shows reports back to
         * onPresentationDismissed.
         */
        private final DialogInterface.OnDismissListener dismissListener = SubScreen.this::onPresentationDismissed;

        /**
         * Static accessors let the outer manager read these private fields.
         */
        static ItemPlayer getCoverPlayer(SubScreen screen){
            return screen.coverPlayer;
        }
        static ItemPlayer getItemPlayer(SubScreen screen){
            return screen.itemPlayer;
        }
        static SubPresentation getPresentation(SubScreen screen){
            return screen.presentation;
        }
        static ScreenInfo.SubScreenInfo getInfo(SubScreen screen){
            return screen.info;
        }
        static void dismissPresentation(SubScreen screen, String reason){
            screen.destroyPresentation(reason);
        }

        /**
         * The label only tags log lines; for example, displayNum 2 and id 17 give "2/17".
         */
        private SubScreen(ScreenInfo.SubScreenInfo info){
            this.info = info;
            label = info.displayNum + "/" + info.id;
        }

        /**
         * Undoes what updateContents registered: it stops each player, removes the item player
         * from the push controller and the playlist command, and tells listeners with null.
         * Emptying the main layer lets the next item player start on a bare layer.
         */
        private void releasePlayers(){
            if (this.itemPlayer != null){
                this.itemPlayer.stop();
                PromoPushController.getInstance().unsetSubPlayer(info.id, this.itemPlayer);
                itemPlayer = null;
                getInstance().dispatchItemPlayer(info.id, null);
                if (this.presentation != null){
                    final ViewGroup mainLayer = this.presentation.getMainLayer();
                    if (mainLayer != null){
                        mainLayer.removeAllViews();
                    }
                }
                PlaylistCommand cmd = PlaylistCommand.getInstance();
                cmd.putSubScreen(info.id, null);
            }
            if (this.coverPlayer != null){
                this.coverPlayer.stop();
                coverPlayer = null;
                getInstance().dispatchCoverPlayer(info.id, null);
            }
        }


        /**
         * Dismissing first and then clearing the field means a dismiss callback that arrives later
         * no longer matches the current presentation and is ignored. A call with no presentation
         * does nothing, so repeated teardowns are harmless.
         */
        private void destroyPresentation(String reason){
            if (this.presentation == null){
                return;
            }
            Logger2.info(TAG, "destroyPresentation["+label+"]: " + reason);
            this.presentation.dismiss();
            this.presentation = null;
            releasePlayers();
        }
        /**
         * Handles dismissals started outside this class, such as the system closing the
         * presentation. The identity check skips callbacks for a presentation that was already
         * cleared or replaced.
         */
        private void onPresentationDismissed(DialogInterface dialog){
            if (dialog != this.presentation){
                return;
            }
            Logger2.info(TAG, "Presentation was dismissed.");
            destroyPresentation("dismissed");
        }
        /**
         * With no presentation, nothing is built. Item schedulers run FirstPrepareScheduler,
         * PlaceholderItem, the item schedules, then FallbackScheduler for this id; two item
         * schedules therefore give five schedulers. The cover player gets FirstPrepareScheduler
         * followed by the cover schedules.
         */
        private void updateContents(){
            if (this.presentation == null){
                return;
            }
            if (this.itemPlayer == null){
                List<PlayScheduler> schedules = new ArrayList<>();
                schedules.add(new FirstPrepareScheduler());
                schedules.add(new PlaceholderItem());
                schedules.addAll(itemSchedules);
                schedules.add(new FallbackScheduler(getInfo(this).id));
                PlayScheduler[] arr = schedules.toArray(new PlayScheduler[0]);
                this.itemPlayer = new ItemPlayer("sub-" + getInfo(this).id, presentation.getMainLayer(), arr);
                final ItemSwitcher switcher = new TransitionPlayer();
                // Only when DeviceCheck.check() passes does the switcher get the default
                // SwitchInfo(0, 0L) policy.
                if (DeviceCheck.check()) {
                    switcher.setDefaultPolicy(new SwitchInfo(0, 0L));
                }
                this.itemPlayer.setSwitcher(switcher);
                // Registers the new player with listeners, the push controller and the playlist
                // command under this id; releasePlayers reverses all three.
                getInstance().dispatchItemPlayer(getInfo(this).id, itemPlayer);
                PromoPushController.getInstance().setSubPlayer(info.id, itemPlayer);
                PlaylistCommand cmd = PlaylistCommand.getInstance();
                cmd.putSubScreen(info.id, itemPlayer);
                Logger2.debug(TAG, "updateContents["+label+"]: create item player");
            }
            if (this.coverPlayer == null){
                List<PlayScheduler> arr = new ArrayList<>();
                arr.add(new FirstPrepareScheduler());
                arr.addAll(coverSchedules);
                PlayScheduler[] schedules = arr.toArray(new PlayScheduler[0]);
                coverPlayer = new ItemPlayer("sub-" + info.id, presentation.getCoverLayer(), schedules);
                final ItemSwitcher switcher = new TransitionPlayer();
                if (DeviceCheck.check()) {
                    switcher.setDefaultPolicy(new SwitchInfo(0, 0L));
                }
                coverPlayer.setSwitcher(switcher);
                getInstance().dispatchCoverPlayer(info.id, coverPlayer);
                Logger2.debug(TAG, "updateContents["+label+"]: create item player");
            }
            // Both players are non-null here. This step also runs for players that already
            // existed, so calling updateContents again restarts or stops the current players.
            if (stopped){
                this.itemPlayer.stop();
                this.coverPlayer.stop();
                Logger2.error(TAG, "updateContents["+label+"]: stop sub player");
            } else {
                this.itemPlayer.start();
                this.coverPlayer.start();
                Logger2.error(TAG, "updateContents["+label+"]: start sub player");
            }
        }
        /**
         * Without a display it does nothing, and without an activity it tears the presentation
         * down. A presentation on a different display is dismissed and its players released, so a
         * fresh one is built on the new display with the activity as its context.
         */
        private void updatePresentation(){
            if (display == null)
                return;
            if (activity == null){
                destroyPresentation("the activity is no longer visible.");
                return;
            }
            if (presentation != null && presentation.getDisplay() != display){
                Logger2.info(TAG, "updatePresentation["+label+"]: Dismiss by display changed.");
                presentation.dismiss();
                presentation = null;
                releasePlayers();
            }
            if (presentation != null){
                return;
            }
            Logger2.info(TAG, "updatePresentation["+label+"]: Showing on display: " + display.getDisplayId());
            presentation = new SubPresentation(activity, display);
            presentation.setOnDismissListener(dismissListener);
            // show throws InvalidDisplayException if the display vanished. The field is then left
            // null, so updateContents returns without building players.
            try {
                presentation.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                Logger2.warnFormat(TAG, "updatePresentation["+label+"]: Couldn't show presentation!  Display was removed in the meantime.", ex);
                presentation = null;
            }
            // Reached only after a new presentation was attempted; an existing one on the same
            // display returned earlier.
            updateContents();
        }
        /**
         * A null event is ignored. STOP, START and DESTROY act only for the activity adopted
         * earlier, while CREATE adopts the given activity and first dismisses any presentation
         * shown for a different one. That is why updateDisplays sends ON_CREATE before the current
         * state.
         */
        public void onActivityChanged(Activity activity, Lifecycle.Event aState){
            if (aState == null){
                return;
            }
            Logger2.debug(TAG, "activityChange["+label+"]: " + aState+"/"+activity);
            if (aState == Lifecycle.Event.ON_STOP){
                if (this.activity != activity)
                    return;
                // On stop, the presentation is torn down rather than paused; ON_START rebuilds it
                // through updatePresentation.
                stopped = true;
                destroyPresentation("host activity stop!");
            } else if (aState == Lifecycle.Event.ON_START){
                if (this.activity != activity)
                    return;
                stopped = false;
                updatePresentation();
            } else if (aState == Lifecycle.Event.ON_DESTROY){
                if (this.activity != activity)
                    return;
                destroyPresentation("host activity destroy!");
                // Cleared after teardown, so a later updatePresentation destroys rather than shows
                // until ON_CREATE adopts an activity again.
                this.activity = null;
            } else if (aState == Lifecycle.Event.ON_CREATE){
                if (this.activity != activity){
                    destroyPresentation("host activity changed!");
                }
                this.activity = activity;
                stopped = false;
                updatePresentation();
            }
        }
        /**
         * A null argument is treated as an empty list, and it always proceeds because equals(null)
         * is false. Any real change goes through releasePlayers, which drops both the item and the
         * cover player, so updateContents rebuilds both with the new lists when a presentation
         * exists.
         */
        public void setItemSchedules(List schedules){
            if(itemSchedules.equals(schedules))
                return;
            final StringBuilder sb = new StringBuilder();
            if (schedules != null){
                for (Object o:schedules){
                    // Each element must be a PlayScheduler; anything else throws
                    // ClassCastException.
                    PlayScheduler s = (PlayScheduler)o;
                    sb.append(s.logTag).append(", ");
                }
            } else {
                sb.append("empty!");
            }
            Logger2.debug(TAG, "updateSchedules["+label+"]: " + sb);
            itemSchedules.clear();
            if (schedules != null)
                itemSchedules.addAll(schedules);
            if (itemPlayer != null){
                releasePlayers();
            }
            updateContents();
        }
        /**
         * Mirrors setItemSchedules for the cover list. It likewise releases and rebuilds both
         * players.
         */
        public void setCoverSchedules(List schedules){
            if (coverSchedules.equals(schedules))
                return;
            final StringBuilder sb = new StringBuilder();
            if (schedules != null){
                for (Object o:schedules){
                    PlayScheduler s = (PlayScheduler)o;
                    sb.append(s.logTag).append(", ");
                }
            } else {
                sb.append("empty!");
            }
            Logger2.debug(TAG, "updateCoverSchedules["+label+"]: " + sb);
            coverSchedules.clear();
            if(schedules != null)
                coverSchedules.addAll(schedules);
            if (coverPlayer != null){
                releasePlayers();
            }
            updateContents();
        }
        /**
         * Compares by identity. A different display moves the presentation through
         * updatePresentation.
         */
        public void setDisplay(Display display) {
            if (this.display == display)
                return;
            Logger2.debug(TAG, "updateDisplay["+label+"]: " + display.getName());
            this.display = display;
            updatePresentation();
        }
    }
    /**
     * Maps a sub-screen id, as a Long, to its scheduler list. Entries stay here even when that id
     * has no SubScreen yet, so updateDisplays can hand them over once one exists.
     */
    private final HashMap itemSchedules = new HashMap();
    private final HashMap coverSchedules = new HashMap();

    /**
     * Sorts in ascending displayNum order.
     */
    static private int compareByDisplayNum(SubScreen lhs, SubScreen rhs){
        return SubScreen.getInfo(lhs).displayNum - SubScreen.getInfo(rhs).displayNum;
    }

    /**
     * The last host activity and lifecycle event, replayed to sub-screens by refreshSubScreens and
     * updateDisplays.
     */
    private Activity hostActivity;
    private Lifecycle.Event hostState;
    /**
     * These three schedulers share the "ds_player" owner cache and are fed each play section in
     * onSourceChanged.
     */
    private final FulldayScheduler contentController;
    private final TimerangeScheduler scheduleController;
    private final ExclusiveTimeScheduler coverController;

    private final MediaRouter router;
    private final MediaRouter.SimpleCallback routeCallback;
    /**
     * Registered in init, not in the constructor.
     */
    private final PlayTaskManager.PlayTaskListener dataListener = (section)->{SecondScreenManager.this.onSourceChanged(section);};

    /**
     * Fixed at construction; it gates updateDisplays and onSourceChanged.
     */
    private final boolean multiScreenEnabled;
    private final boolean syncSwitchEnabled;

    public interface PlayerListener{
        void onPlayerChanged(long id,final ItemPlayer player);
    }
    /**
     * Holds PlayerListener entries; the dispatch loops cast the list to Iterable.
     */
    private final ObserverList itemPlayerListeners = new ObserverList();
    private final ObserverList coverPlayerListeners = new ObserverList();

    /**
     * A null player tells listeners that this sub-screen's player was released.
     */
    private void dispatchCoverPlayer(long subScreenId, final ItemPlayer player){
        for (PlayerListener listener: (Iterable<PlayerListener>) coverPlayerListeners){
            listener.onPlayerChanged(subScreenId, player);
        }
    }

    private void dispatchItemPlayer(long subScreenId, final ItemPlayer player){
        for (PlayerListener listener: (Iterable<PlayerListener>) itemPlayerListeners){
            listener.onPlayerChanged(subScreenId, player);
        }
    }

    /**
     * Maps a sub-screen id, as a Long, to its SubScreen.
     */
    private final HashMap subScreens = new HashMap();


    /**
     * Diffs the listed sub-screens against the current map. Each listed id is removed from a copy;
     * a new id gets a record, unchanged info is kept, and changed info dismisses the old record
     * and replaces it with a blank one. Whatever remains in the copy is no longer listed and is
     * dismissed. For example, current {1,2} and listed {2,3} create 3, keep or replace 2, and drop
     * 1. Info that is null or unbound clears everything.
     */
    private void updateSubScreens(){
        final PlayerScreenInfo info = ScreenManager.getInstance().getScreenInfo();
        if (info != null && info.serverInfo.bind){
            final List src = info.serverInfo.subScreenInfos;
            Logger2.debug(TAG, "updateScreen, subs: " + src);
            final HashMap tmpDisplays = new HashMap(subScreens);
            for (ScreenInfo.SubScreenInfo si : (List<ScreenInfo.SubScreenInfo>)src){
                // Long.valueOf matches the autoboxed key used by put, so lookups find existing
                // records.
                final SubScreen update = (SubScreen)tmpDisplays.remove(Long.valueOf(si.id));
                if (update == null){
                    final SubScreen screen = new SubScreen(si);
                    subScreens.put(si.id, screen);
                    Logger2.debug(TAG, "updateScreen, create subScreen: " + si);
                    continue;
                }
                if (SubScreen.getInfo(update).equals(si))
                    continue;
                SubScreen.dismissPresentation(update, "sub info changed");
                // The replacement record has no display or activity; updateDisplays below assigns
                // them.
                final SubScreen screen = new SubScreen(si);
                subScreens.put(si.id, screen);
                Logger2.debug(TAG, "updateScreen, update subScreen: " + si);
            }
            for (SubScreen screen : (Collection<SubScreen>)tmpDisplays.values()) {
                SubScreen.dismissPresentation(screen, "screen info changed");
                subScreens.remove(Long.valueOf(SubScreen.getInfo(screen).id));
                Logger2.debug(TAG, "updateScreen, destroy subScreen: " + SubScreen.getInfo(screen));
            }
            // Displays are re-paired only when some sub-screen exists; removals alone do not
            // trigger it.
            if (!subScreens.isEmpty()){
                updateDisplays();
            }
        } else {
            Logger2.debug(TAG, "updateScreen, destroy all subScreen by not bind!");
            for (SubScreen screen : (Collection<SubScreen>)subScreens.values()) {
                SubScreen.dismissPresentation(screen, "screen info is null or not bind!");
            }
            subScreens.clear();
        }
    }

    /**
     * Does nothing unless multi-screen is enabled and at least two displays exist. Sub-screens are
     * sorted by displayNum, and display i goes to the i-th sorted screen. For example, with three
     * displays and displayNums 5 and 2, display 1 gets displayNum 2 and display 2 gets 5. Extra
     * displays or extra sub-screens stay unpaired.
     */
    private void updateDisplays(){
        if (!this.multiScreenEnabled)
            return;
        final DisplayManager dm = (DisplayManager) AppContext.get().getSystemService(Context.DISPLAY_SERVICE);
        final Display[] displays = dm.getDisplays();
        Logger2.debug(TAG, "updateDisplay, displays: " + displays.length + ", sub ");
        if (displays.length < 2)
            return;
        final ArrayList<SubScreen> svs = new ArrayList<>(this.subScreens.values());
        Collections.sort(svs, SecondScreenManager::compareByDisplayNum);
        // Display 0 is the main screen; the others go to sub screens in display number order
        for (int i = 1; i < displays.length; ++i){
            if (i <= svs.size()){
                final SubScreen screen = svs.get(i - 1);
                if (screen == null)
                    continue;
                // Sets the display first, then the stored schedules (null when none were set),
                // then replays the host state.
                screen.setDisplay(displays[i]);
                screen.setItemSchedules((List)this.itemSchedules.get(SubScreen.getInfo(screen).id));
                screen.setCoverSchedules((List)this.coverSchedules.get(SubScreen.getInfo(screen).id));
                // ON_CREATE is replayed first so the screen adopts hostActivity; the later START,
                // STOP or DESTROY events only act on an adopted activity.
                if (hostState != Lifecycle.Event.ON_CREATE){
                    screen.onActivityChanged(hostActivity, Lifecycle.Event.ON_CREATE);
                }
                screen.onActivityChanged(hostActivity, hostState);
            }
        }
    }

    /**
     * Also reaches screens without a display. Those only record the activity, because
     * updatePresentation returns early.
     */
    private void refreshSubScreens(){
        for (SubScreen s : (Collection<SubScreen>)this.subScreens.values()) {
            s.onActivityChanged(this.hostActivity, this.hostState);
        }
    }

    /**
     * Static hop used by the anonymous route callback.
     */
    static void onRouteChanged(SecondScreenManager parent){ parent.updateDisplays(); }

    /**
     * The argument is unused; updateSubScreens reads the info from ScreenManager again.
     */
    private void onScreenInfoChanged(PlayerScreenInfo info){
        updateSubScreens();
    }

    /**
     * Sets the feature flags, hooks live-video route changes, builds the schedulers, creates and
     * pairs the sub-screens, and only then listens for screen-info changes. Play tasks are not
     * wired up until start triggers init.
     */
    private SecondScreenManager() {
        // Models that always support a second screen
        final Set supportDevices = new HashSet();
        supportDevices.add("st-tx3288-abs-00");
        supportDevices.add("Q32L23");
        supportDevices.add("SHOWTOP_x86");
        supportDevices.add("Generic Android-x86_64");
        // Multi-screen is enabled when the device model is in the set or the
        // persist.sys.multiscreen property is true.
        multiScreenEnabled = supportDevices.contains(Build.MODEL)||SystemProperties.getBoolean("persist.sys.multiscreen", false);
        syncSwitchEnabled = new HashSet(){{add("");}}.contains(Build.MODEL)||
            SystemProperties.getBoolean("persist.sys.syncSwitchSecond", false);

        // Reports the flag to ScreenManager.
        ScreenManager.getInstance().setSecondScreenEnabled(multiScreenEnabled);

        router = (MediaRouter)AppContext.get().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        routeCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                Logger2.debug(TAG, "onRoutePresentationDisplayChanged: info=" + ((info == null)?"null":info.toString()));
                SecondScreenManager.onRouteChanged(SecondScreenManager.this);
            }
            @Override
            public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                Logger2.debug(TAG, "onRouteSelected: type=" + type + ", info=" + info);
                SecondScreenManager.onRouteChanged(SecondScreenManager.this);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                Logger2.debug(TAG, "onRouteUnselected: type=" + type + ", info=" + info);
                SecondScreenManager.onRouteChanged(SecondScreenManager.this);
            }
        };
        // Any live-video route change re-pairs displays through updateDisplays.
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, this.routeCallback);

        final CacheManager cm = CacheManager2.getInstance().getOwnerCache("ds_player");
        contentController = new FulldayScheduler(cm);
        scheduleController = new TimerangeScheduler(cm);
        coverController = new ExclusiveTimeScheduler(cm);

        // Only when DeviceCheck.check() passes does the task manager get type 2.
        if (DeviceCheck.check()) {
            PlayTaskManager.getInstance().setType(2);
        }

        updateSubScreens();

        updateDisplays();

        ScreenManager.getInstance().addScreenInfoListener(this::onScreenInfoChanged);
    }

    /**
     * Ignored when multi-screen is disabled; otherwise the section goes to the cover, time-range
     * and full-day schedulers, in that order.
     */
    private void onSourceChanged(PlaySection section){
        if (!multiScreenEnabled)
            return;
        coverController.updateTasks(section);
        scheduleController.updateTasks(section);
        contentController.updateTasks(section);
    }

    /**
     * After adding the listener, it replays each sub-screen's current cover player, which may be
     * null, so a late listener catches up.
     */
    public void addCoverPlayerListener(PlayerListener listener){
        coverPlayerListeners.add(listener);
        for (SubScreen screen : (Collection<SubScreen>)subScreens.values()){
            listener.onPlayerChanged(SubScreen.getInfo(screen).id, SubScreen.getCoverPlayer(screen));
        }
    }

    /**
     * Same replay, using item players.
     */
    public void addItemPlayerListener(PlayerListener listener){
        itemPlayerListeners.add(listener);
        for (SubScreen screen : (Collection<SubScreen>)subScreens.values()){
            listener.onPlayerChanged(SubScreen.getInfo(screen).id, SubScreen.getItemPlayer(screen));
        }
    }

    public void removeCoverPlayerListener(PlayerListener listener){
        coverPlayerListeners.remove(listener);
    }

    public void removeItemPlayerListener(PlayerListener listener){
        itemPlayerListeners.remove(listener);
    }

    /**
     * Returns the overlay layer, or null when the id is unknown or no presentation is showing.
     */
    public FrameLayout getSubScreenView(long subScreenId){
        final SubScreen screen = (SubScreen)subScreens.get(Long.valueOf(subScreenId));
        if (screen == null)
            return null;
        final SubPresentation presentation = SubScreen.getPresentation(screen);
        return presentation == null ? null : presentation.getOverlayLayer();
    }

    public boolean isMultiScreenEnabled() {
        return multiScreenEnabled;
    }

    /**
     * Stores the list per id even when no sub-screen exists yet, and skips a list whose elements
     * are equal to the stored one. Calling with no schedulers stores an empty list, which differs
     * from an absent entry.
     */
    public void setCoverSchedules(long screenId, PlayScheduler... schedules){
        List oldSchedules = (List)coverSchedules.get(screenId);
        List newSchedules = Arrays.asList(schedules);
        if (newSchedules.equals(oldSchedules))
            return;
        coverSchedules.put(screenId, newSchedules);
        SubScreen subScreen = (SubScreen)subScreens.get(screenId);
        if (subScreen == null)
            return;
        subScreen.setCoverSchedules(newSchedules);
    }

    /**
     * Same as setCoverSchedules, for the item list.
     */
    public void setItemSchedules(long screenId, PlayScheduler... schedules){
        List oldSchedules = (List)itemSchedules.get(screenId);
        List newSchedules = Arrays.asList(schedules);
        if (newSchedules.equals(oldSchedules))
            return;
        itemSchedules.put(screenId, newSchedules);
        SubScreen subScreen = (SubScreen)subScreens.get(screenId);
        if (subScreen == null)
            return;
        subScreen.setItemSchedules(newSchedules);
    }

    /**
     * Passes init to AppBase.initAfter together with the task manager and screen manager.
     */
    public void start(){
        initAfter(PlayTaskManager.getInstance(), ScreenManager.getInstance());
    }

    @Override
    protected void init() {
        final PlayTaskManager ptm = PlayTaskManager.getInstance();
        ptm.addListener(dataListener);
        // Replays the current task immediately, so the schedulers start from it without waiting
        // for a change.
        onSourceChanged(ptm.getCurrentTask());
    }

    /**
     * Records the activity and ON_CREATE, so every sub-screen adopts this activity.
     */
    public void onHostActivityCreate(Activity activity){
        Logger2.debug(TAG, "onHostActivityCreate: " + activity);
        hostActivity = activity;
        this.hostState = Lifecycle.Event.ON_CREATE;
        refreshSubScreens();
    }

    /**
     * The activity is set before the refresh so sub-screens match it and tear down, then cleared
     * so later replays from updateDisplays carry null.
     */
    public void onHostActivityDestroy(Activity activity){
        Logger2.debug(TAG, "onHostActivityDestory: " + activity);
        hostActivity = activity;
        this.hostState = Lifecycle.Event.ON_DESTROY;
        refreshSubScreens();
        hostActivity = null;
    }

    /**
     * Records ON_START, so matching sub-screens clear stopped and show their presentations.
     */
    public void onHostActivityStart(Activity activity){
        Logger2.debug(TAG, "onHostActivityStart: " + activity);
        this.hostState = Lifecycle.Event.ON_START;
        hostActivity = activity;
        refreshSubScreens();
    }

    /**
     * Records ON_STOP, so matching sub-screens mark themselves stopped and dismiss their
     * presentations.
     */
    public void onHostActivityStop(Activity activity){
        Logger2.debug(TAG, "onHostActivityStop: " + activity);
        this.hostState = Lifecycle.Event.ON_STOP;
        hostActivity = activity;
        refreshSubScreens();
    }
}
