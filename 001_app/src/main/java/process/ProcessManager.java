package process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.Logger2;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import com.dorsazo.player.base.app.AppContext;

/**
 * In the background process: watches the processes of this app (main, ":web", ":hdmi", ...) and
 * logs when one appears, goes away or comes back with a new pid (a restart).
 */
public class ProcessManager {
    private static final long CHECK_INTERVAL = 60 * 1000;
    private static ProcessManager instance;

    private final TaskExecutor executor = AppContext.getMainExecutor();
    /** Process name to pid, as last seen. */
    private final Map<String, Integer> processes = new HashMap<>();
    private boolean started;

    public static synchronized ProcessManager getInstance() {
        if (instance == null) {
            instance = new ProcessManager();
        }
        return instance;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        check();
    }

    /** The app's processes seen at the last check: name to pid. */
    public synchronized Map<String, Integer> getProcesses() {
        return new HashMap<>(processes);
    }

    private void check() {
        Context context = AppContext.getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        Map<String, Integer> now = new HashMap<>();
        if (running != null) {
            String pkg = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : running) {
                if (info.processName != null && info.processName.startsWith(pkg)) {
                    now.put(info.processName, info.pid);
                }
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Integer> e : now.entrySet()) {
                Integer old = processes.get(e.getKey());
                if (old == null) {
                    Logger2.infoFormat("app", "%s~ process %s up, pid %d", "ProcessManager", e.getKey(), e.getValue());
                } else if (!old.equals(e.getValue())) {
                    Logger2.warnFormat("app", "%s~ process %s restarted, pid %d -> %d", "ProcessManager", e.getKey(), old, e.getValue());
                }
            }
            for (String name : processes.keySet()) {
                if (!now.containsKey(name)) {
                    Logger2.warnFormat("app", "%s~ process %s gone", "ProcessManager", name);
                }
            }
            processes.clear();
            processes.putAll(now);
        }
        executor.postDelayed(new Task() {
            @Override
            public void run() {
                check();
            }
        }, CHECK_INTERVAL);
    }
}
