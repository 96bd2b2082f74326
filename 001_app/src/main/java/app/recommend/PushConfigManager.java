package app.recommend;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.download.TaskFactory;

import com.dorsazo.player.base.app.AppContext;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import launcher.ParseUtils;
import launcher.ProviderUris;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads config rows from the provider and derives two flags. Each flag change is posted to the
 * listener on the main thread, tagged with effect type 111 (push) or 112 (sampling).
 */
public class PushConfigManager extends AppBase {
    private static final PushConfigManager instance = new PushConfigManager();

    private volatile boolean samplingEnabled, welPushEnabled;
    /**
     * Any change under the URI triggers a reload on the background context, keeping the provider
     * query off the main looper.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            AppContext.background().post(TaskFactory.bind(checkUpdateTask, PushConfigManager.this).build());
        }
    };

    public static interface ConfigListener {
        void onConfigChanged(boolean enabled, int effectType);
    }

    private ConfigListener listener;

    private static final ActionKey checkUpdateTask = new ActionKey(PushConfigManager.class, "checkUpdateInBgThread") {
        @Override
        public Object invoke(Object self, EventArgs e) {
            return invokeCheckUpdate((PushConfigManager) self, (EmptyEventArgs) e);
        }

        public Void invokeCheckUpdate(PushConfigManager t, EmptyEventArgs e) {
            t.loadParamsConfig();
            return null;
        }
    };
    private static final AsyncCallback identifyStateTask = new AsyncCallback(PushConfigManager.class, "didParamsIdentifyStateChange") {
        @Override
        public Object invoke(Object self, EventArgs e) {
            return invokeIdentifyState((PushConfigManager) self, (ErrorArgs) e);
        }

        public Void invokeIdentifyState(PushConfigManager t, ErrorArgs e) {
            t.notifyIdentifyState(EventUtils.toBoolean((Boolean) e.result), (RuntimeException) e.error);
            return null;
        }
    };
    private static final AsyncCallback samplingStateTask = new AsyncCallback(PushConfigManager.class, "didParamsSamplingStateChange") {
        @Override
        public Object invoke(Object self, EventArgs e) {
            return invokeSamplingState((PushConfigManager) self, (ErrorArgs) e);
        }

        public Void invokeSamplingState(PushConfigManager t, ErrorArgs e) {
            t.notifySamplingState(EventUtils.toBoolean((Boolean) e.result), (RuntimeException) e.error);
            return null;
        }
    };

    /**
     * Runs on the background context. Column 1 holds the key and column 2 the value. Keys are
     * matched by substring, first match wins, and both "wel_push" and "screen_push" feed the push
     * flag.
     */
    private void loadParamsConfig() {
        try {
            Cursor cur = AppContext.getContext().getContentResolver().query(ProviderUris.contentUri, null, null, null, null);
            if (cur == null) {
                return;
            }
            List<Integer> samplings = new ArrayList<>();
            List<Integer> pushes = new ArrayList<>();
            try {
            while (cur.moveToNext()) {
                String key = cur.getString(1);
                String value = cur.getString(2);

                if (key.contains("wel_push")) {
                    // An unparseable value becomes -1, which counts as disabled.
                    pushes.add(ParseUtils.parseInt(value, -1));
                } else if (key.contains("screen_push")) {
                    pushes.add(ParseUtils.parseInt(value, -1));
                } else if (key.contains("wel_sampling")) {
                    samplings.add(ParseUtils.parseInt(value, -1));
                } else {
                    Logger2.errorFormat("recommend", "%s~ unknow config:%s", "ParamsConfig", key);
                }

            }
            } finally {
                cur.close();
            }

            boolean samplingEnabled = this.hasEnabledFlag(samplings);
        boolean identifyEnabled = this.hasEnabledFlag(pushes);

        // Compared before the field is overwritten below. Fields are updated here on the
        // background thread, and listeners are told later on main.
        boolean samplingStateChanged = samplingEnabled != this.samplingEnabled;
            if (identifyEnabled != this.welPushEnabled) {
                Logger2.infoFormat("recommend", "%s~ config changed enableWelPush:%b ", "ParamsConfig", identifyEnabled);
                this.welPushEnabled = identifyEnabled;
                AppContext.main().post(TaskFactory.bindFlag(identifyStateTask, this, identifyEnabled)
                        .build());
            }

            if (samplingStateChanged) {
                this.samplingEnabled = samplingEnabled;
                AppContext.main().post(TaskFactory.bindFlag(samplingStateTask, this, samplingEnabled)
                        .build());
            }

        } catch (Exception err) {
            Logger2.errorThrowable("recommend", err,"Unable to check config...");
        }
    }

    private void notifyIdentifyState(boolean enableIdentify, RuntimeException err) {
        if (err != null) {
            Logger2.errorThrowable("recommend", err, "didParamsIdentifyStateChange...");
        }
        if (listener != null) {
            listener.onConfigChanged(enableIdentify, 111);
        }
    }

    private void notifySamplingState(boolean enableSampling, RuntimeException err) {
        if (err != null) {
            Logger2.errorThrowable("recommend", err, "didParamsSamplingStateChange...");
        }
        if (listener != null) {
            listener.onConfigChanged(enableSampling, 112);
        }
    }

    /**
     * Observes the URI and its descendants. If registration throws, the error is only printed, and
     * config is then read just once, from init.
     */
    private PushConfigManager() {
        try {
            AppContext.getContext().getContentResolver().registerContentObserver(
                    ProviderUris.contentUri,
                    true,
                    contentObserver);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    public static PushConfigManager getInstance() {
        return instance;
    }

    /**
     * True only if some value equals exactly 1. For example, [0, -1, 1] gives true, while [] and
     * [2] give false.
     */
    private boolean hasEnabledFlag(List<Integer> flags) {
        if (flags.size() == 0) {
            return false;
        }
        for (int flag : flags) {
            if (flag == 1) {
                return true;
            }
        }
        return false;
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    @Override
    protected void init() {
        // The first load is posted asynchronously and init is marked done at once, so isEnabled
        // may report false until the load finishes.
        AppContext.background().post(TaskFactory.bind(checkUpdateTask, this).build());
        markInited();
    }

    public void start() {
        initAfter(ScreenManager.getInstance());
    }

    /**
     * True when either the sampling flag or the push flag is on.
     */
    public boolean isEnabled() {
        return samplingEnabled || welPushEnabled;
    }
}
