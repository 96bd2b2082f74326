/*
 * Singleton that brings a player activity to the front and feeds section lists to a
 * DalsaNixScheduler. It also keeps per-uid caches of sections supplied for other packages. init
 * reads stored PackageSections from HistoryStore on the task runner and keeps only those whose
 * package is still installed. It then replays listener registrations and section updates that
 * arrived before init finished. Activity lifecycle callbacks track whether the player activity
 * class is resumed, and that decides whether a play call must launch it first. setPlayerActivity
 * builds the launch intents and calls initAfter, so it must run before the play methods.
 */
package app.dalsanix;

import ipc.aidl.PlayTaskManager;

import com.dorsazo.player.base.app.AppContext;
import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.core.Logger2;
import app.cover2.PlayItemCodec;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;
import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.monitor.LoaderListenerAdapter;
import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;
import app.util3.ActivityLifecycleAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.data.IpcSectionState;

import ashy.earl.common.task.MethodTask;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player.SwitchInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldPlayerManager extends AppBase {
    /**
     * The single scheduler that every play method below drives.
     */
    private DalsaNixScheduler scheduler = new DalsaNixScheduler();
    private final HistoryStore cache;
    /**
     * Maps uid to PackageCache. It is filled from stored data in applyInitData and later by
     * listenForSections and updateSections.
     */
    private final SparseArray cachedPackages;
    /**
     * Maps uid to a listener registered before init. A second registration for the same uid
     * replaces the first. The entries are replayed and cleared in applyInitData.
     */
    private final SparseArray pendingListeners;
    /**
     * Maps uid to the latest section list received before init, so only the last update per uid is
     * applied after init.
     */
    private final SparseArray pendingSectionLists;
    /**
     * volatile so the unlocked first read in getInstance sees a fully built instance.
     */
    private static volatile OldPlayerManager instance;
    /**
     * Used when a player activity is current, so the existing instance is brought to the front.
     */
    private Intent reorderIntent;
    /**
     * Used when no activity is current. Starting an activity from the application context needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Intent newTaskIntent;
    private ItemPlayer currentPlayer;
    private Activity currentActivity;
    /**
     * True only while an activity of playerActivityClass is resumed. The lifecycle callbacks and
     * resetForeground clear it.
     */
    private boolean inForeground;
    /**
     * One listener group that setPlayer moves from player to player, so listeners added here stay
     * attached after the player changes.
     */
    private ItemPlayer.ListenerGroup playerListener;
    private Class playerActivityClass;
    /**
     * Finishes the current player activity when playback ends by count. The other two events do
     * nothing.
     */
    private DalsaNixScheduler.PlayCallback finishCallback;
    private final PackageManager packageManager;
    /**
     * Flattened sections of the last play task that had at least one zone.
     */
    private JSONArray sectionsJson;

    private static final JsonConverter sectionCodec;
    private static final HistoryStore.CacheKey cacheSerializer;

    private static final ActionKey readInitDataTask;
    private static final AsyncCallback didGotInitDataTask;

    static {
        // Maps PackageSections to JSON under the keys pkg, uid and sections, using
        // playItemSerializer for each section. On read, a missing uid comes back as 0 from optInt,
        // and readCachedSections drops such entries.
        sectionCodec = new JsonConverter() {
            @Override
            public JSONObject toJson(Object value) {
                return encode((PackageSections) value);
            }

            @Override
            public PackageSections fromJson(JSONObject json) {
                return new PackageSections(
                        json.optString("pkg"),
                        json.optInt("uid"),
                        JsonUtils.fromJsonArray(json.optJSONArray("sections"), PlayItemCodec.playItemSerializer)
                );
            }

            public JSONObject encode(PackageSections value) {
                try {
                    JSONArray sections = JsonUtils.listToJsonArray(value.sections, PlayItemCodec.playItemSerializer);
                    return new JSONObject().put("pkg", value.packageName)
                            .put("uid", value.uid)
                            .put("sections", sections);
                } catch (JSONException e) {
                    // Wrapped as unchecked so toJson keeps its signature.
                    throw new RuntimeException(e);
                }
            }
        };
        // Adapts the codec to HistoryStore's load and save calls.
        cacheSerializer = new HistoryStore.CodecKey(sectionCodec);
        // The background half of the MethodTask built in init. Its List result is handed to
        // didGotInitDataTask.
        readInitDataTask = new ActionKey(OldPlayerManager.class, "readInitData") {
            @Override
            public Object invoke(Object receiver, EventArgs args) {
                return load((OldPlayerManager) receiver, (EmptyEventArgs) args);
            }

            public List load(OldPlayerManager receiver, EmptyEventArgs args) {
                return OldPlayerManager.loadInitData(receiver);
            }
        };
        // Receives the loaded list and any error, and passes both to applyInitData.
        didGotInitDataTask = new AsyncCallback(OldPlayerManager.class, "didGotInitData") {
            @Override
            public Object invoke(Object receiver, EventArgs args) {
                return handle((OldPlayerManager) receiver, (ErrorArgs) args);
            }

            public Void handle(OldPlayerManager receiver, ErrorArgs args) {
                OldPlayerManager.onInitDataLoaded(receiver, (List) args.value, (RuntimeException) args.error);
                return null;
            }
        };
    }

    /**
     * PackageCache uses this to save under the same codec.
     */
    static HistoryStore.CacheKey getCacheSerializer() {
        return cacheSerializer;
    }

    /**
     * Private, so only getInstance builds it, and the lifecycle and task listeners are registered
     * once per instance.
     */
    private OldPlayerManager() {
        this.cache = HistoryStore.getInstance();
        this.cachedPackages = new SparseArray();
        this.pendingListeners = new SparseArray();
        this.pendingSectionLists = new SparseArray();
        this.inForeground = false;
        this.playerListener = new ItemPlayer.ListenerGroup();
        this.finishCallback = new DalsaNixScheduler.PlayCallback() {
            @Override
            public void onPlayStarted() {
            }

            @Override
            public void onPlayEnded(int count) {
                // currentActivity is null when the player activity is not resumed, and then
                // nothing is finished.
                if (getCurrentActivity(OldPlayerManager.this) != null) {
                   getCurrentActivity(OldPlayerManager.this).finish();
                }

            }

            @Override
            public void onPlayStopped() {
            }
        };
        this.packageManager = AppContext.get().getPackageManager();

        Application application = AppContext.get();
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                // Any other activity resuming marks the player as in the background. Until
                // setPlayerActivity sets the class, every resume takes this branch.
                if (activity.getClass() != getPlayerClass(OldPlayerManager.this)) {
                    setInForeground(OldPlayerManager.this, false);
                    setCurrentActivity(OldPlayerManager.this, null);
                } else {
                    setInForeground(OldPlayerManager.this, true);
                    setCurrentActivity(OldPlayerManager.this, activity);
                }

            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                // Clears state only if the stopped activity is the recorded one. A player instance
                // that stops after another one resumed leaves the newer record in place.
                if (activity.getClass() == OldPlayerManager.getPlayerClass(OldPlayerManager.this) && OldPlayerManager.getCurrentActivity(OldPlayerManager.this) == activity) {
                    setInForeground(OldPlayerManager.this, false);
                    setCurrentActivity(OldPlayerManager.this, null);
                }

            }
        });
        PlayTaskManager.PlayTaskListener taskListener = new PlayTaskManager.PlayTaskListener() {
            @Override
            public void onPlayTaskChanged(PlaySection playSection) {
                // A null task or a task without zones leaves the previous sectionsJson untouched.
                if(playSection != null && playSection.zones != null && playSection.zones.size() > 0) {
                    JSONArray array = new JSONArray();
                    Iterator zoneIterator = playSection.zones.iterator();

                    while(zoneIterator.hasNext()) {
                        Zone zone = (Zone)zoneIterator.next();
                        // Zones without items add nothing. Zones holding 2 and 0 items give an
                        // array of 2, and if every zone is empty an empty array is stored.
                        if(zone.items != null && !zone.items.isEmpty()) {
                            Iterator sectionIterator = zone.items.iterator();

                            while(sectionIterator.hasNext()) {
                                Section section = (Section)sectionIterator.next();
                                // Each section is serialised with playItemSerializer, in zone
                                // order and then item order.
                                array.put(JsonUtils.toJsonObject(section, PlayItemCodec.playItemSerializer));
                            }
                        }
                    }

                    setSectionsJson(OldPlayerManager.this, array);
                }

            }
        };
        PlayTaskManager taskManager = PlayTaskManager.getInstance();
        taskManager.addListener(taskListener);
    }

    static DalsaNixScheduler getScheduler(OldPlayerManager receiver) {
        return receiver.scheduler;
    }

    static Activity getCurrentActivity(OldPlayerManager receiver) {
        return receiver.currentActivity;
    }

    static Class getPlayerClass(OldPlayerManager receiver) {
        return receiver.playerActivityClass;
    }

    static void setCurrentActivity(OldPlayerManager receiver, Activity currentActivity) {
        receiver.currentActivity = currentActivity;
    }

    static void setInForeground(OldPlayerManager receiver, boolean inForeground) {
        receiver.inForeground = inForeground;
    }

    static void setSectionsJson(OldPlayerManager receiver, JSONArray sectionsJson) {
        receiver.sectionsJson = sectionsJson;
    }

    static void onInitDataLoaded(OldPlayerManager receiver, List items, RuntimeException error) {
        receiver.applyInitData(items, error);
    }

    private void applyInitData(List items, RuntimeException error) {
        if (error != null)
        {
            // The error is rethrown before markInited, so pending listeners and section lists stay
            // queued.
            throw error;
        }
        else
        {
            if (items != null && !items.isEmpty())
            {
                for (Iterator iterator = items.iterator(); iterator.hasNext();)
                {
                    OldPlayerManager.PackageSections packageSections = (OldPlayerManager.PackageSections)iterator.next();

                    try
                    {
                        // Used only as an installed check. An uninstalled package throws
                        // NameNotFoundException and its cache is not kept.
                        this.packageManager.getApplicationInfo(packageSections.packageName, 0);
                        OldPlayerManager.PackageCache cache = new OldPlayerManager.PackageCache(packageSections);
                        this.cachedPackages.put(packageSections.uid, cache);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // For an uninstalled package, the owner cache named after its uid gets a
                        // deleteUnused commit.
                        OldPlayerManager.PackageCache.clearStoredSections(packageSections);
                    }
                }
            }

            // Marked before the replay, so listenForSections and updateSections take their
            // initialised branch instead of requeuing.
            this.markInited();
            int size = this.pendingListeners.size();
            int index;
            for (index = 0; index < size; index += 1)
            {
                this.listenForSections(this.pendingListeners.keyAt(index), (OldPlayerManager.SectionsListener)this.pendingListeners.valueAt(index));
            }
            this.pendingListeners.clear();

            // Listeners are replayed before section lists, so a uid with both has its tracker
            // attached when setSections runs and receives the refreshed states.
            size = this.pendingSectionLists.size();

            for (index = 0; index < size; index += 1)
            {
                this.updateSections(this.pendingSectionLists.keyAt(index), (List)this.pendingSectionLists.valueAt(index));
            }
            this.pendingSectionLists.clear();

        }
    }


    /**
     * Double-checked locking: a lock-free read on the fast path, then a second check under the
     * class lock so only one instance is built.
     */
    public static OldPlayerManager getInstance() {
        OldPlayerManager current = instance;
        if (current != null) {
            return current;
        } else {
            synchronized (OldPlayerManager.class) {
                if (instance == null) {
                    instance = new OldPlayerManager();
                }
            }

            return instance;
        }
    }

    static List loadInitData(OldPlayerManager receiver) {
        return receiver.readCachedSections();
    }

    /**
     * Reads every HistoryStore key with the prefix extra_cache_. Entries that fail to load, or
     * that have uid 0 or a null package name, are skipped. With no keys at all it returns null,
     * which applyInitData treats like an empty list.
     */
    private List readCachedSections() {
        Set keys = this.cache.keys();
        if (keys != null && !keys.isEmpty()) {
            List result = new ArrayList();

            for(Iterator iterator = keys.iterator(); iterator.hasNext();) {
                String key = (String)iterator.next();
                if(key.startsWith("extra_cache_")) {
                    PackageSections sections = (PackageSections)cache.load(key, cacheSerializer);
                    if(sections != null && sections.uid != 0 && sections.packageName != null) {
                        result.add(sections);
                    }
                }
            }

            return result;
        } else {
            return null;
        }
    }

    public void setPlayer(ItemPlayer itemplayer) {
        // Detaches the shared listener group from the old player so it is not notified by two
        // players. The new player must be non-null.
        if (this.currentPlayer != null) {
            this.currentPlayer.removeListener(this.playerListener);
        }

        this.currentPlayer = itemplayer;
        this.currentPlayer.addListener(this.playerListener);
    }

    public void attachListener(SwitchInfo switchInfo) {
        // Needs setPlayer to have run first, because currentPlayer is dereferenced directly.
        currentPlayer.getSwitcher().setDefaultPolicy(switchInfo);
    }

    public void setPlayerActivity(Class activityClass) {
        this.reorderIntent = new Intent(AppContext.get(), activityClass);
        this.reorderIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.newTaskIntent = new Intent(AppContext.get(), activityClass);
        this.newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.playerActivityClass = activityClass;
        // Called each time the activity class is set, after the intents are ready.
        this.initAfter(CacheManager2.getInstance(), ScreenManager.getInstance());
    }

    public JSONArray getSectionsJson() {
        return sectionsJson;
    }

    public ScheduleInfo getPlayerStatus() {
        ItemPlayer itemPlayer = currentPlayer;
        // Null until setPlayer has run.
        return itemPlayer == null ? null : itemPlayer.getPlayingItem();
    }

    public List getCachedSections(int uid) {
        OldPlayerManager.PackageCache cache = (PackageCache)this.cachedPackages.get(uid);
        // Null for a uid without a PackageCache.
        return cache != null ? PackageCache.getSections(cache) : null;
    }

    public void playSection(int uid, Section section, boolean keepCallback, DalsaNixScheduler.PlayCallback callBack) {
        List list = new ArrayList(1);
        list.add(section);
        this.playSections(uid, list, keepCallback, callBack);
    }

    public void playSections(int uid, final List sections, final boolean keepCallback, final DalsaNixScheduler.PlayCallback callBack) {
        final CacheManager cacheManager;
        // uid -1 plays from the app's own ds_player owner cache. Any other uid needs a
        // PackageCache, or the call returns without launching anything.
        if(uid == -1) {
            cacheManager = CacheManager2.getInstance().getOwnerCache("ds_player");
        } else {
            PackageCache cache = (PackageCache)this.cachedPackages.get(uid);
            if (cache == null) {
                return;
            }
            cacheManager = PackageCache.getStore(cache);
        }

        // Launches the player first when it is not in the foreground: reordered from the current
        // activity if there is one, otherwise as a new task.
        if (!this.inForeground) {
            if (this.currentActivity != null) {
                this.currentActivity.startActivity(this.reorderIntent);
            } else {
                AppContext.get().startActivity(this.newTaskIntent);
            }
        }

        // Deferred until the scheduler is ok to play. playSection is false, so no control frame is
        // shown.
        this.scheduler.runWhenReady(new Runnable() {
            @Override
            public void run() {
                OldPlayerManager.getScheduler(OldPlayerManager.this).schedule(sections, keepCallback, cacheManager, callBack, false);
            }
        });
    }

    /**
     * Unlike playSections, the caller supplies the cache manager directly, and no uid lookup is
     * done.
     */
    public void playSectionsWithTask(final List itemList, final CacheManager cacheManager, final boolean keepCallback, final DalsaNixScheduler.PlayCallback playCallback) {
        if (!this.inForeground) {
            if (this.currentActivity != null) {
                this.currentActivity.startActivity(this.reorderIntent);
            } else {
                AppContext.get().startActivity(this.newTaskIntent);
            }

            this.scheduler.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    OldPlayerManager.getScheduler(OldPlayerManager.this).schedule(itemList, keepCallback, cacheManager, playCallback, true);
                }
            });
        } else {
            // In the foreground, this schedules immediately without runWhenReady, unlike
            // playSections. playSection is true, so a started SectionItem shows its control
            // frame.
            this.scheduler.schedule(itemList, keepCallback, cacheManager, playCallback, true);
        }

    }

    /**
     * Plays a single section from the ds_player cache with no callback.
     */
    public void playSingleSection(final Section item) {
        final List items = new ArrayList(1);
        items.add(item);
        if (!this.inForeground) {
            if (this.currentActivity != null) {
                this.currentActivity.startActivity(this.reorderIntent);
            } else {
                AppContext.get().startActivity(this.newTaskIntent);
            }
        }

        final CacheManager playerCache = CacheManager2.getInstance().getOwnerCache("ds_player");
        this.scheduler.runWhenReady(new Runnable() {
            @Override
            public void run() {
                // Calls playSections directly instead of schedule, so the callback and keep flag
                // from an earlier schedule stay set.
                OldPlayerManager.getScheduler(OldPlayerManager.this).playSections(items, playerCache, "");
            }
        });
    }

    public void stopPlay() {
        // Also clears the scheduler's callback and keep flag.
        this.scheduler.stopPlayNow("stop-play");
    }

    @Override
    protected void init() {
        // loadInitData runs as a task on the task runner, and its result or error comes back
        // through didGotInitDataTask.
        MethodTask taskGroup = new MethodTask(TaskFactory.fromAction(readInitDataTask, this), TaskFactory.fromCallback(didGotInitDataTask, this));
        AppContext.taskRunner().submit(taskGroup);
    }

    public void addListener(ItemPlayer.Listener listener) {
        playerListener.addListener(listener);
    }

    public void removeListener(ItemPlayer.Listener listener) {
        this.playerListener.removeListener(listener);
    }

    public DalsaNixScheduler.PlayCallback getFinishCallback() {
        return this.finishCallback;
    }

    public void resetForeground() {
        // Makes the next play call launch the player activity again, until a resume sets the flag
        // back.
        this.inForeground = false;
    }

    public PlayScheduler getPlayScheduler() {
        return this.scheduler;
    }

    /**
     * After init, an unknown uid gets an empty PackageCache for the first package of that uid. A
     * uid with no packages is ignored. Before init a null listener removes the pending entry, and
     * any other listener is queued.
     */
    public void listenForSections(int uid, OldPlayerManager.SectionsListener sectionsListener) {
        if(this.isInited()) {
            PackageCache cache = (PackageCache)this.cachedPackages.get(uid);
            if(cache == null) {
                String packageArrays[] = this.packageManager.getPackagesForUid(uid);
                if(packageArrays == null || packageArrays.length < 1) {
                    return;
                }

                // Created with no sections, so the listener first receives an empty state list.
                cache = new PackageCache(new PackageSections(packageArrays[0], uid, null));
                this.cachedPackages.put(uid, cache);
            }

            // The tracker holds one listener, so a new registration for a uid replaces the earlier
            // listener.
            cache.notifyListener(sectionsListener);
        } else if(sectionsListener == null) {
            this.pendingListeners.remove(uid);
        } else {
            this.pendingListeners.put(uid, sectionsListener);
        }

    }

    /**
     * After init, the first update for a uid saves to HistoryStore here, because the PackageCache
     * constructor restores without saving. Later updates go through setSections, which saves.
     * Before init only the latest list per uid is kept.
     */
    public void updateSections(int uid, List sections) {
        if(this.isInited()) {
            PackageCache cache = (PackageCache)this.cachedPackages.get(uid);
            if(cache == null) {
                String packageArrays[] = this.packageManager.getPackagesForUid(uid);
                if(packageArrays == null || packageArrays.length < 1) {
                    return;
                }

                cache = new PackageCache(new PackageSections(packageArrays[0], uid, sections));
                // Stored under extra_cache_ plus the package name, the same key that PackageCache
                // later saves under.
                HistoryStore.getInstance().save("extra_cache_" + packageArrays[0], cacheSerializer, new PackageSections(packageArrays[0], uid, sections), null);
                this.cachedPackages.put(uid, cache);
            } else {
                cache.setSections(sections, false);
            }
        } else {
            this.pendingSectionLists.put(uid, sections);
        }

    }

    /**
     * Per-uid holder of a section list. It owns the owner cache named extra_cache_ plus the uid
     * and a tracker that reports load states to CacheReporter. Its list is persisted in
     * HistoryStore under extra_cache_ plus the package name.
     */
    private static class PackageCache {
        private List sections;
        private final String uidKey;
        private final String packageKey;
        private final String packageName;
        private final CacheManager store;
        private final int uid;
        private final SectionStateTracker sectionTracker;
        private final CacheReporter eventSender;

        public PackageCache(PackageSections packageSections) {
            this.eventSender = CacheReporter.getInstance();
            this.uidKey = "extra_cache_" + packageSections.uid;
            this.packageKey = "extra_cache_" + packageSections.packageName;
            this.packageName = packageSections.packageName;
            this.uid = packageSections.uid;
            this.store = CacheManager2.getInstance().getOwnerCache(uidKey);
            // Reports every load state change under uidKey, whether or not a SectionsListener is
            // attached.
            this.sectionTracker = new SectionStateTracker(this.store) {
                @Override
                public void onLoadStateChanged(CacheManager2.ResourceSetLoad resourceSetLoad, int state) {
                    eventSender.setCacheState(uidKey, resourceSetLoad.request.uri, CacheManager.toDeletePolicy(state));
                }
            };
            this.store.addListener(this.sectionTracker);
            // restoring is true, so building a cache from stored data neither clears reported
            // states nor saves again.
            this.setSections(packageSections.sections, true);
        }

        static CacheManager getStore(PackageCache cache) {
            return cache.store;
        }

        static String getUidKey(PackageCache cache) {
            return cache.uidKey;
        }

        static CacheReporter getEventSender(PackageCache cache) {
            return cache.eventSender;
        }

        static List getSections(PackageCache cache) {
            return cache.sections;
        }

        static void clearStoredSections(PackageSections packageSections) {
            CacheManager store = CacheManager2.getInstance().getOwnerCache("extra_cache_" + packageSections.uid);
            store.edit().deleteUnused().commit();
        }

        void setSections(List list, boolean restoring) {
            // Runs before the equality check, so an equal list returns early with no tracker
            // refresh, save or cache edit.
            PlayItemCodec.reuseCachedItems(list);
            if(this.sections != null && this.sections.equals(list)) {
                return;
            }

            // Refreshed only when a listener is attached, so an unwatched uid builds no state map.
            if(SectionStateTracker.getListener(this.sectionTracker) != null) {
                this.sectionTracker.refresh(list);
            }

            this.sections = list;
            Logger2.debugFormat("app", "%s~ %s cache changed:%s", "OldPlayerManager", this.packageName, list);
            CacheManager.CacheEdit cacheEdit = this.store.edit();
            // For a new list, the old reported states are cleared and the list is persisted.
            if(!restoring) {
                this.eventSender.clearState(this.uidKey);
                HistoryStore.getInstance().save(this.packageKey, OldPlayerManager.getCacheSerializer(), new PackageSections(this.packageName, this.uid, list), null);
            }

            if(list != null && !list.isEmpty()) {
                Iterator iterator = list.iterator();

                while(iterator.hasNext()) {
                    Section section = (Section)iterator.next();
                    // Only delayed-cache sections are handled. A complete section is marked keep
                    // and reported with 2. Any other is queued as a task with parameter 2 and
                    // reported with 1.
                    if(section.isDelayedCache()) {
                        if(cacheEdit.isCacheComplete(section.uri, section.cacheVersion)) {
                            cacheEdit.markKeep(section.uri, section.cacheVersion);
                            this.eventSender.addOrUpdateEntry(this.uidKey, section.uri, section.cacheVersion, section.scheduleId, section.sectionId, section.sectionType, 2);
                        } else {
                            cacheEdit.addParam(PlayItemCodec.toPlayerTask(section), 2);
                            this.eventSender.addOrUpdateEntry(this.uidKey, section.uri, section.cacheVersion, section.scheduleId, section.sectionId, section.sectionType, 1);
                        }
                    }
                }

                // Both branches commit deleteUnused after any marking. A null or empty list
                // therefore commits with nothing marked.
                cacheEdit.deleteUnused().commit();
            } else {
                cacheEdit.deleteUnused().commit();
            }

        }

        void notifyListener(OldPlayerManager.SectionsListener sectionsListener) {
            // Attaches the listener and immediately sends the current section states.
            this.sectionTracker.track(this.sections, sectionsListener);
        }
    }

    public interface SectionsListener {
        void onSectionsChanged(List states);
    }

    /**
     * Keeps one IpcSectionState per section uri for a single listener. track rebuilds the map and
     * sends every state. A load success or error flips one entry's cached flag and sends every
     * state again.
     */
    private abstract static class SectionStateTracker extends LoaderListenerAdapter {
        private OldPlayerManager.SectionsListener listener;
        private final CacheManager store;
        /**
         * Keyed by uri, so two sections with the same uri share one entry and the later section's
         * fields win.
         */
        private final HashMap stateMap = new HashMap();

        static OldPlayerManager.SectionsListener getListener(OldPlayerManager.SectionStateTracker tracker) {
            return tracker.listener;
        }

        private SectionStateTracker(CacheManager cacheManager) {
            this.store = cacheManager;
        }

        /**
         * Loads for a uri not in the current list are ignored.
         */
        private void updateCached(String uri, boolean cached) {
            IpcSectionState state = (IpcSectionState)this.stateMap.get(uri);
            if (state == null) {
                return;
            }

            state.cached = cached;
            if (this.listener != null) {
                // Each change sends a new copy of all states, not only the changed one.
                this.listener.onSectionsChanged(new ArrayList<>(stateMap.values()));
            }

        }

        public void refresh(List sections) {
            if (this.listener == null) {
                return;
            }

            this.track(sections, this.listener);
        }

        /**
         * A null listener detaches the tracker and empties the map. A listener with a null list
         * receives an empty list.
         */
        public void track(List list, OldPlayerManager.SectionsListener listener) {
            this.listener = listener;
            this.stateMap.clear();
            if (listener != null && list != null) {
                Iterator iter = list.iterator();

                while (iter.hasNext()) {
                    Section section = (Section) iter.next();
                    CacheManager2.ResourceSetLoad load = this.store.getCache(section.uri, section.cacheVersion);
                    IpcSectionState state = new IpcSectionState();
                    state.sectionType = section.sectionType;
                    // A section counts as cached only when its load exists and is in STATE_CACHED.
                    state.cached = load != null && load.getState() == CacheManager2.ResourceSetLoad.STATE_CACHED;
                    state.scheduleId = section.scheduleId;
                    state.sectionId = section.sectionId;
                    this.stateMap.put(section.uri, state);
                }
            }

            if (this.listener != null) {
                this.listener.onSectionsChanged(new ArrayList<>(stateMap.values()));
            }

        }

        @Override
        public void onLoadError(CacheManager2.ResourceSetLoad resourceSetLoad, CacheManager2.ErrorInfo errorInfo, boolean isFinal) {
            // With no listener attached, load results do not touch the map.
            if (this.listener == null)
            {
                return;
            }
            else
            {
                this.updateCached(resourceSetLoad.request.uri, false);
            }
        }

        @Override
        public void onLoadSucceed(CacheManager2.ResourceSetLoad resourceSetLoad) {
            if (this.listener == null)
            {
                return;
            }
            else {
                this.updateCached(resourceSetLoad.request.uri, true);
            }
        }
    }

    /**
     * Holds a package name, uid and section list that are persisted through sectionCodec. sections
     * may be null, as in listenForSections.
     */
    private static class PackageSections {
        public final String packageName;
        public final int uid;
        public final List sections;

        private PackageSections(String packageName, int uid, List sections) {
            super();
            this.packageName = packageName;
            this.uid = uid;
            this.sections = sections;
        }

    }
}
