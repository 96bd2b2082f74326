/*
 * Keeps four on/off player settings, ids 1 to 4, as the strings "true" or "false" in a SparseArray
 * and tells ConfigListener objects when one changes. start runs init, which loads the stored
 * values from HistoryStore on the web loop and hands them to the main loop. There finishInit
 * copies them in, registers a ContentObserver on a settings provider and starts the first check.
 * Each check reads the provider's rows on the web loop, and applyUpdate saves and announces the
 * values that differ. The ready flag and checkTask keep at most one check in flight and fold
 * changes that arrive during a check into one more check.
 */
package com.dorsazo.player.base.app;

import app.task.AsyncCallback;
import app.task.AsyncFunction;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;
import app.dorsazo.client.HistoryStore;
import app.core.Logger2;
import app.core.ObserverList;
import app.runtime.AppRuntime;

import app.task.Callback;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;

/**
 * Obtained through getInstance; start begins loading, and until finishInit runs, values is empty
 * and isEnabled answers false for every id.
 */
public class PlayerConfig extends AppBase {

    /**
     * volatile lets the unlocked first read in getInstance see a fully built object once another
     * thread has published it.
     */
    private static volatile PlayerConfig instance;

    /**
     * readFromProvider reads this provider's rows, and changeObserver watches it, including
     * descendant URIs, because it is registered with notifyForDescendants set to true.
     */
    private static final Uri configUri = Uri.parse("content://com.dorsazo.LkSetContentProvider.set");

    /**
     * 初始化读取默认值的异步任务。
     */
    private static final AsyncMethod readInitTask = new AsyncMethod(PlayerConfig.class, "readInitData") {
        @Override
        public Object invoke(Object instance, EventArgs e) {
            // The casts expect the binding made in init: a PlayerConfig instance and a
            // DataEventArgs wrapping a SparseArray<String>.
            return call((PlayerConfig)instance, (DataEventArgs)e);
        }
        Void call(PlayerConfig self, DataEventArgs args) {
            // Runs on the work loop with the buffer init bound, pendingValues, so the HistoryStore
            // reads happen there and not on the calling thread.
            self.onReadInitData((SparseArray<String>) args.value);
            return null;
        }
    };

    /**
     * 初始化完成的异步任务。
     */
    private static final AsyncMethod didInitTask = new AsyncMethod(PlayerConfig.class, "didInitData") {
        @Override
        public Object invoke(Object instance, EventArgs e) {
            return call((PlayerConfig)instance, (DataEventArgs)e);
        }
        Void call(PlayerConfig self, DataEventArgs args) {
            // Runs on the main loop with the same array that loadDefaults filled and posted.
            self.onDidInitData((SparseArray<String>) args.value);
            return null;
        }
    };

    /**
     * 检查更新的异步任务。
     */
    private static final AsyncFunction checkUpdateTask = new AsyncFunction(PlayerConfig.class, "checkUpdate") {
        @Override
        public Object invoke(Object instance, EventArgs e) {
            return call((PlayerConfig)instance, (DataEventArgs)e);
        }
        SparseArray<String> call(PlayerConfig self, DataEventArgs args) {
            // Runs on the work loop with pendingValues, freshly cleared by startCheck; the array
            // returned is that same object, now filled.
            return self.queryConfigs((SparseArray<String>) args.value);
        }
    };

    /**
     * 检查完成的异步回调。
     */
    private static final AsyncCallback didFinishCheckTask = new AsyncCallback(PlayerConfig.class, "didFinishCheck") {
        @Override
        public Object invoke(Object instance, EventArgs e) {
            return call((PlayerConfig)instance, (ErrorArgs)e);
        }
        Void call(PlayerConfig self, ErrorArgs e) {
            // The error goes to applyUpdate, which acts on the result only; a null result changes
            // nothing but still lets another check start.
            self.onCheckFinished((SparseArray<String>) e.result, (Throwable) e.error);
            return null;
        }
    };

    /**
     * 任务执行线程。
     */
    private final TaskExecutor workLoop;
    /**
     * loadDefaults posts the init result here, so finishInit, its writes to values and its
     * listener calls run on the main loop.
     */
    private final TaskExecutor mainLoop;

    /**
     * 配置数据库。
     */
    private final HistoryStore configStore;

    /**
     * <code>ContentProvider</code>变化的观察者。
     */
    private ContentObserver changeObserver;

    /**
     * 当前的配置值。
     *
     * <p> 在初始化之前为空。
     */
    private SparseArray<String> values;

    /**
     * 待处理的配置。
     */
    private SparseArray<String> pendingValues;

    /**
     * 配置变化监听者。
     */
    private ObserverList listeners;

    /**
     * 是否需要检查更新。
     */
    private boolean ready;

    /**
     * 检查更新的任务。
     */
    private Task checkTask;

    /**
     * Only getInstance calls this. The observer's Handler uses the main looper, so onChange is
     * delivered on the main thread.
     */
    private PlayerConfig() {
        workLoop = AppRuntime.getWebLoop();
        mainLoop = AppRuntime.getMainLoop();
        configStore = HistoryStore.getInstance();
        values = new SparseArray<>();
        pendingValues = new SparseArray<>();
        listeners = new ObserverList();
        changeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Logger2.debugFormat("base", "%s~ data changed, selfChange:%b", "PlayerConfig", selfChange);
                // ready is set before startCheck because, when a check is already running,
                // startCheck returns at once and the flag survives until applyUpdate calls
                // startCheck again; several changes during one check yield one more check.
                ready = true;
                startCheck();
            }
        };
    }

    public static PlayerConfig getInstance() {
        // Double-checked locking: the unlocked read serves the common case, and the second check
        // under the lock stops two threads that both saw null from building two instances.
        if (instance != null) {
            return instance;
        }
        synchronized (PlayerConfig.class) {
            if (instance == null) {
                instance = new PlayerConfig();
            }
            return instance;
        }
    }

    /**
     * Readable names for log text; for example 2 gives "master-load" and 9 gives "unknow-9".
     */
    public static String nameOf(int id) {
        switch (id) {
            case 1:
                return "side-menu";
            case 2:
                return "master-load";
            case 3:
                return "update-toast";
            case 4:
                return "show-id";
            default:
                return "unknow-" + id;
        }
    }

    /**
     * HistoryStore key for an id, the same keys loadDefaults reads; an unknown id gives null,
     * which makes applyUpdate skip saving it.
     */
    private static String keyOf(int id) {
        switch (id) {
            case 1:
                return "config_enable_side_menu";
            case 2:
                return "config_enable_master_load";
            case 3:
                return "config_enable_update_toast";
            case 4:
                return "config_enable_show_id";
            default:
                return null;
        }
    }

    private void notifyListeners(int id) {
        // Listeners run one after another on the calling thread, so a slow listener delays the
        // rest and the caller.
        for (ConfigListener listener : (Iterable<ConfigListener>) listeners) {
            listener.onConfigChanged(id);
        }
    }

    @Override
    protected void init() {
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s~ init...", "PlayerConfig");
        }
        // pendingValues is the buffer loadDefaults fills on the work loop before passing it on to
        // finishInit.
        workLoop.postTask(TaskFactory.bindMethod(readInitTask, this, pendingValues));
    }

    /**
     * Copies the three booleans of the old AppConfig preferences into cs as "true" or "false"
     * strings. It returns null when the XML file does not exist and returns that file otherwise.
     * show-id has no old setting and is not written.
     */
    public static File loadLegacyConfig(Context context, HistoryStore cs) {
        // getFilesDir's parent is the app's data directory, where SharedPreferences keeps
        // shared_prefs files; when this file is missing, nothing is written to cs.
        File oldConfig = new File(context.getFilesDir().getParentFile(), "shared_prefs/AppConfig.xml");
        if (!oldConfig.exists()) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
        boolean toast = sp.getBoolean("enable_update_toast", false);
        // The old key enable_showpad feeds the side-menu setting; a missing key reads as false, so
        // the migration writes "false" for it.
        boolean side = sp.getBoolean("enable_showpad", false);
        boolean master = sp.getBoolean("enable_master_load", false);
        cs.putValue("config_enable_update_toast", toast ? "true" : "false");
        cs.putValue("config_enable_side_menu", side ? "true" : "false");
        cs.putValue("config_enable_master_load", master ? "true" : "false");
        return oldConfig;
    }

    /* ************************************************ *
     *  任务：初始化读取默认值。                          *
     * ************************************************ */
    private void onReadInitData(SparseArray<String> out) {
        loadDefaults(out);
    }

    /* ************************************************ *
     *  任务：初始化完成。                                *
     * ************************************************ */
    private void onDidInitData(SparseArray<String> outValues) {
        finishInit(outValues);
    }

    /* ************************************************ *
     *  任务：检查配置更新。                              *
     * ************************************************ */
    private SparseArray<String> queryConfigs(SparseArray<String> result) {
        return readFromProvider(result);
    }

    /* ************************************************ *
     *  任务：检查配置更新完成。                          *
     * ************************************************ */
    private void onCheckFinished(SparseArray<String> result, Throwable e) {
        applyUpdate(result, e);
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }
    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only the exact string "true" counts. A null value, "false" or any other text, and any id not
     * loaded yet, all give false.
     */
    public boolean isEnabled(int config) {
        String value = values.get(config);
        return "true".equals(value);
    }

    public void start() {
        init();
    }

    /**
     * 从Provider读取当前的配置。
     *
     * @param result 输出结果。
     * @return 返回参数result。
     */
    private SparseArray<String> readFromProvider(SparseArray<String> result) {
        // Clearing first drops values left from an earlier read; a null cursor then yields an
        // empty array, which applyUpdate treats as no change.
        result.clear();
        ContentResolver cr = AppContext.getApplication().getContentResolver();
        Cursor cursor = cr.query(configUri, null, null, null, null);
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            // Column 1 holds the setting name and column 2 its state, and only state "1" means on.
            // For example, the row (masterslave, "1") sets id 2 to "true", while "0" or null sets
            // "false"; rows with other names are skipped.
            String name = cursor.getString(1);
            String state = cursor.getString(2);
            if ("masterslave".equals(name)) {
                // master-load
                result.put(2, "1".equals(state) ? "true" : "false");
            } else if ("demand".equals(name)) {
                // side-menu
                result.put(1, "1".equals(state) ? "true" : "false");
            } else if ("updatelevel".equals(name)) {
                // update-toast
                result.put(3, "1".equals(state) ? "true" : "false");
            } else if ("show_sid".equals(name)) {
                // show-id
                result.put(4, "1".equals(state) ? "true" : "false");
            }
        }
        cursor.close();
        return result;
    }

    private void startCheck() {
        // Returns without posting when no change is waiting (ready is false) or when a check is
        // already in flight (checkTask is non-null).
        if (!ready || checkTask != null) {
            return;
        }
        // Clearing ready now lets a change that arrives during this check set it again and trigger
        // exactly one follow-up check.
        ready = false;
        // pendingValues doubles as the check's output buffer; by this point finishInit has already
        // copied its init contents into values.
        pendingValues.clear();
        // The function is posted to the work loop, and didFinishCheckTask is attached as its
        // callback, which reaches applyUpdate.
        Task task = checkTask = TaskFactory.bindFunction(checkUpdateTask, this, pendingValues)
                .withCallback(didFinishCheckTask, this);
        workLoop.postTask(task);
    }


    /**
     * 设置配置值并保存。
     */
    private void applyUpdate(SparseArray<String> result, Throwable e) {
        // Clearing checkTask first lets the startCheck at the end post a new check.
        checkTask = null;
        if (result != null && result.size() != 0) {
            // Walks only the keys already in values, 1 to 4 after init; a key missing from the
            // result stays unchanged. For example, values[2] is null and the provider gives
            // "true": the value is stored, saved as config_enable_master_load, logged, and
            // listeners hear 2.
            for (int i = 0, count = values.size(); i < count; ++i) {
                int key = values.keyAt(i);
                String oldValue = values.valueAt(i);
                String newValue = result.get(key);
                if (newValue != null && !TextUtils.equals(oldValue, newValue)) {
                    values.put(key, newValue);
                    String saveName = keyOf(key);
                    if (saveName != null) {
                        configStore.saveValue(saveName, newValue, null);
                    }
                    if (Logger2.isLoggable("base", Log.DEBUG)) {
                        Logger2.debugFormat("base", "%s~ [%s] changed: %s -> %s", "PlayerConfig",
                                nameOf(key), oldValue, newValue);
                    }
                    notifyListeners(key);
                }
            }
        }
        // Posts a follow-up check only when a change set ready during this check; otherwise
        // startCheck returns at once.
        startCheck();
    }

    /**
     * 在主线程完成初始化。
     */
    private void finishInit(SparseArray<String> newValues) {
        // Every loaded key is announced, even when its value is null, so listeners hear ids 1 to 4
        // once at startup.
        for (int i = 0, count = newValues.size(); i < count; ++i) {
            int key = newValues.keyAt(i);
            String value = newValues.valueAt(i);
            values.put(key, value);
            notifyListeners(key);
        }
        // If registration throws, later provider changes go unwatched, but the check started below
        // still reads the provider once.
        try {
            AppContext.getApplication().getContentResolver().
                    registerContentObserver(configUri, true, changeObserver);
        } catch (Throwable e) {
            // 注册失败时忽略
        }
        // Forces one provider read right away instead of waiting for a change notification, so
        // provider values replace stored ones wherever they differ.
        ready = true;
        startCheck();
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s~ init finish: %s", "PlayerConfig", toDebugString());
        }
        // Called last, once values, the observer and the first check are in place.
        markInited();
    }

    private String toDebugString() {
        StringBuilder ret = new StringBuilder();
        for (int i = 0, count = values.size(); i < count; ++i) {
            ret.append(nameOf(values.keyAt(i)));
            ret.append(':');
            ret.append(values.valueAt(i));
            ret.append(',');
            ret.append(' ');
        }
        if (ret.length() > 0)
            ret.delete(ret.length() - 2, ret.length() - 1);
        return ret.toString();
    }

    private void loadDefaults(SparseArray<String> out) {
        // Whatever getValue returns is stored as is, null included; posting this same array to the
        // main loop hands it to finishInit.
        out.put(1, configStore.getValue("config_enable_side_menu"));
        out.put(2, configStore.getValue("config_enable_master_load"));
        out.put(3, configStore.getValue("config_enable_update_toast"));
        out.put(4, configStore.getValue("config_enable_show_id"));
        mainLoop.postTask(TaskFactory.bindMethod(didInitTask, this, out));
    }

    public static interface ConfigListener {
        /**
         * Receives the changed id, 1 to 4, on the thread running finishInit or applyUpdate.
         */
        public void onConfigChanged(int id);
    }

}
