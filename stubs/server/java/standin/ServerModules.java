package standin;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.remote.IDispatchListener;
import app.remote.IDispatchModule;
import app.screen2.IScreenCallback;
import app.screen2.IScreenModule;
import com.dorsazo.data.DispatchVersion;
import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellCallback;
import com.dorsazo.module.shell.ShellData;
import com.dorsazo.module.shell.ShellModule;
import imaidl.ImAidl;
import imaidl.ImAidlCallback;
import remote.DebugCallback;
import remote.DebugService;
import reportipc.IReportService;

/**
 * Stand-ins for the server app's modules (com.dorsazo.server, looked up through
 * IDorsazoService.getBinder by name; see ServerAppStandIn): "im", "report", "screen", "dispatch",
 * "debug" and "shell". They keep what the player sends and let a test push what the server would.
 */
public final class ServerModules {
    private ServerModules() {
    }

    /** "im": the IM link of the server; a test pushes messages and states through the callback. */
    public static class Im extends ImAidl.Stub {
        public int status = 5;
        public ImAidlCallback callback;
        public final List<String> sent = Collections.synchronizedList(new ArrayList<>());

        @Override public int status() { return status; }
        @Override public void registerCallback(ImAidlCallback cb, int flags) { callback = cb; }
        @Override public void sendMessage(String to, String text) { sent.add(to + ":" + text); }

        public void receive(String from, String text) throws RemoteException {
            callback.onNewMsg(from, text);
        }
    }

    /** "report": keeps each record with its policy (-1 for the call without one). */
    public static class Report extends IReportService.Stub {
        public final List<String> records = Collections.synchronizedList(new ArrayList<>());

        @Override public boolean submitContent(String key, String content) {
            records.add(key + "|" + content + "|-1");
            return true;
        }

        @Override public boolean submitWithPolicy(String key, String content, int policy) {
            records.add(key + "|" + content + "|" + policy);
            return true;
        }
    }

    /** "screen": the screen data as JSON, and the callback for its changes. */
    public static class Screen extends IScreenModule.Stub {
        public String screenInfo;
        public String screenString;
        public String onOffs;
        public String fetchState;
        public String configInfo;
        public IScreenCallback callback;

        public Screen() {
        }

        /** A bound screen with this screen info: no config, no on/off times, its fetch done. */
        public Screen(String screenInfo) {
            this.screenInfo = screenInfo;
            screenString = "{\"data\":[{}]}";
            fetchState = "{\"status\":\"ok\"}";
            configInfo = "{\"configs\":{}}";
            onOffs = "[]";
        }

        @Override public void registerCallback(IScreenCallback cb) { callback = cb; }
        @Override public String getScreenInfo() { return screenInfo; }
        @Override public String getScreenString() { return screenString; }
        @Override public String getOnOffs() { return onOffs; }
        @Override public String getFetchState() { return fetchState; }
        @Override public String getConfigInfo() { return configInfo; }
        @Override public ParcelFileDescriptor openFile(String resId) { return null; }
    }

    /** "dispatch": the data versions of a screen. */
    public static class Dispatch extends IDispatchModule.Stub {
        public final Map<String, DispatchVersion.Version> versions = new HashMap<>();
        private final long screenId;

        public Dispatch(long screenId) {
            this.screenId = screenId;
        }

        @Override public void addListener(IDispatchListener listener) { }
        @Override public void addListenerWithFlags(IDispatchListener listener, int flags) { }
        @Override public DispatchVersion getVersion() { return new DispatchVersion(screenId, versions); }
        @Override public List<DispatchVersion> getSubVersions() { return new ArrayList<>(); }
    }

    /** "debug": the stalls and ANRs reported (type and extras), the heartbeats, the clients' callbacks. */
    public static class Debug extends DebugService.Stub {
        public final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
        public final List<Long> aliveTimes = Collections.synchronizedList(new ArrayList<>());
        public final List<DebugCallback> callbacks = Collections.synchronizedList(new ArrayList<>());

        @Override public void reportEvent(String type, Map extras) { events.add(new Object[]{type, extras}); }
        @Override public void reportAliveTime(long time) { aliveTimes.add(time); }
        @Override public void registerCallback(DebugCallback cb, int flags) { callbacks.add(cb); }
    }

    /**
     * "shell": the server's shell console. A typed line goes to the callback the player registered
     * (handleRequest, as the console c1 sends it); shown holds what the console shows in order: each
     * line typed and its answer, and output the player pushes later through updateTrack.
     */
    public static class Shell extends ShellModule.ShellModuleStub {
        public ShellCallback callback;
        public final Map<String, CmdInfo> commands = Collections.synchronizedMap(new HashMap<>());
        public final List<String> shown = Collections.synchronizedList(new ArrayList<>());

        /** Types line at the console; returns the answer. Both are shown, the line after "> ". */
        public String type(String line) {
            shown.add("> " + line);
            String answer = callback.handleRequest("exec", "/" + line, new String[]{"console: c1"});
            shown.add(answer);
            return answer;
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void registerCallback(String tag, ShellCallback cb, int flags) { callback = cb; }
        @Override public void setCommand(String cmd, CmdInfo cmdInfo) { commands.put(cmd, cmdInfo); }
        @Override public void updateTrack(String action, String trackId, boolean isLocal, String userTag, ShellData data) {
            shown.add(userTag);
        }
    }
}
