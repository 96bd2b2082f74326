package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import aidl.IModule;
import aidl.IModuleCallback;
import app.dorsazo.client.DorsazoServerClient;
import app.dorsazo.ipc.IDorsazoService;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the server app com.dorsazo.server: its main service (DorsazoServer, binder
 * IDorsazoService) with the modules a test or the start puts in (the "netcore" module is one of
 * this class, the others are in ServerModules), installed into the test's package manager and
 * bound for the player's DorsazoServerClient. Built with 001_app's tests (it implements 001's
 * AIDL interfaces), not in the stubs module.
 */
public class ServerAppStandIn {
    public static final String PKG = "com.dorsazo.server";
    public static final String MAIN_SERVICE = "com.dorsazo.server.app.DorsazoServer";

    public static int version = 20030000;
    public static final Map<String, IBinder> modules = new HashMap<>();

    private static final IDorsazoService.Stub MAIN = new IDorsazoService.Stub() {
        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public IBinder getBinder(String name) {
            return modules.get(name);
        }
    };

    /** The server package, signed as the client expects, and its services' binders. */
    public static void install(Application app, Map<String, IBinder> services) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = version;
        info.signatures = new Signature[]{DorsazoServerClient.SERVER_SIGNATURE};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        for (Map.Entry<String, IBinder> e : services.entrySet()) {
            Intent intent = new Intent().setClassName(PKG, e.getKey());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PKG, e.getKey()), e.getValue());
        }
    }

    /** The server with its main service (modules by name). */
    public static void install(Application app) {
        install(app, Collections.singletonMap(MAIN_SERVICE, MAIN));
    }

    /**
     * Installs the server and has the player's client bound to it. The client is one per process,
     * so it is bound again here: its modules ask the server for their binders anew.
     */
    public static DorsazoServerClient connect(Application app) {
        install(app);
        DorsazoServerClient client = DorsazoServerClient.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        client.unbind();
        client.bind(app);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    /** The server's "netcore" module: what it keeps for the client, and what the client did. */
    public static class NetcoreModule extends IModule.Stub {
        public EnvInfo envInfo = new EnvInfo(Collections.singletonList(new EnvInfo.Env("public", "public",
                Collections.emptyList(), Collections.emptyList())), Collections.emptyList());
        public Lookup lookup;
        public ClientInfo clientInfo = new ClientInfo("00:11:22:33:44:55", "did-1", "Android", "2");
        public UserInfo userInfo = new UserInfo(7L, "api-key");
        public Token token = new Token("auth-1", "chat-1", Long.MAX_VALUE / 2);
        public TimeSyncInfo timeSyncInfo = new TimeSyncInfo(0L, 0L, "stand-in");
        public NetCoreConfig config = new NetCoreConfig("none", false, false);
        public List<String> dnsServers = new ArrayList<>();
        public final Map<String, DnsInfo> dnsCache = new HashMap<>();
        public final List<String> blocked = new ArrayList<>();
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());
        public int tokenRefreshes;
        public IModuleCallback callback;

        /** GC nodes at the base urls given, in that order. */
        public NetcoreModule(String... gcBaseUrls) {
            List<Lookup.Node> nodes = new ArrayList<>();
            for (int i = 0; i < gcBaseUrls.length; i++) {
                nodes.add(new Lookup.Node("GC", "gc-" + (i + 1), "", 0, gcBaseUrls[i], "", "", 0));
            }
            lookup = new Lookup(nodes, new Lookup.Delay());
        }

        @Override public void registerCallback(IModuleCallback cb, int flags) { callback = cb; }
        @Override public EnvInfo getEnvInfo() { return envInfo; }
        @Override public Lookup getLookup() { return lookup; }
        @Override public ClientInfo getClientInfo() { return clientInfo; }
        @Override public UserInfo getUserInfo() { return userInfo; }
        @Override public Token getToken() { return token; }
        @Override public void refreshToken() {
            tokenRefreshes++;
            token = new Token("auth-" + (tokenRefreshes + 1), "chat-1", Long.MAX_VALUE / 2);
        }
        @Override public TimeSyncInfo getTimeSyncInfo() { return timeSyncInfo; }
        @Override public NetCoreConfig getConfig() { return config; }
        @Override public FatalError getState() { return FatalError.EMPTY; }
        @Override public List<String> getDnsServers() { return dnsServers; }
        @Override public DnsInfo lookupDomain(String domain) { return dnsCache.get(domain); }
        @Override public void cacheDnsInfo(DnsInfo info) { dnsCache.put(info.domain, info); }
        @Override public List<String> getCaCertNames() { return Collections.emptyList(); }
        @Override public byte[] getCaCert(String name) { return null; }
        @Override public boolean isBlocked(String method) { return blocked.contains(method); }
        @Override public boolean isMethodBlocked(String method) { return false; }
        @Override public void reportEvent(String method, int type, int code, int subCode, int cost, String extra) {
            events.add(method + ":" + type + "/" + code + ":" + extra);
        }
    }
}
