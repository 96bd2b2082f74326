package standin;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.screen2.IScreenCallback;
import app.screen2.IScreenModule;
import imaidl.ImAidl;
import imaidl.ImAidlCallback;
import reportipc.IReportService;

/**
 * The server app's "im", "report" and "screen" modules as stand-ins: they keep what the player
 * sends and let a test push what the server would.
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
}
