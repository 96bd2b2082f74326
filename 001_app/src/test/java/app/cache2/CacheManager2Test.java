package app.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.monitor.LoaderListenerAdapter;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;

import com.dorsazo.data.EnvInfo;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.GrantPermissionModule;
import com.dorsazo.shell.CommandRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.BackendStandIn;
import standin.ServerAppStandIn;

/**
 * C1: an owner's resource sets loaded into the cache (downloaded over http), kept, read back,
 * listed by the shell's "cache" command and deleted again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheManager2Test {
    static MockWebServer files;
    static final List<String> served = new ArrayList<>();

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The app as DorsazoApp brings it up for the cache: net core, permissions, then the cache. */
    static void startCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        if (files == null) {
            files = new MockWebServer();
            files.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    synchronized (served) {
                        served.add(path);
                    }
                    if (path.startsWith("/fail")) {
                        return new MockResponse().setResponseCode(500);
                    }
                    return new MockResponse().setHeader("ETag", "\"e-" + path.hashCode() + "\"")
                            .setHeader("Content-Type", "image/png").setBody("body of " + path);
                }
            });
            files.start(java.net.InetAddress.getLoopbackAddress(), 0);
            ServerAppStandIn.NetcoreModule netcore = new ServerAppStandIn.NetcoreModule(new BackendStandIn().baseUrl());
            netcore.envInfo = new EnvInfo(Collections.singletonList(new EnvInfo.Env("public", "public",
                    Collections.emptyList(), Collections.emptyList())), Collections.emptyList());
            ServerAppStandIn.modules.put("netcore", netcore);
        }
        ServerAppStandIn.install(app);
        NetCore.getInstance();
        // the internal storage as a volume with 32 GiB free (its reserve follows the real disk's size)
        ShadowStatFs.registerStats(app.getFilesDir().getCanonicalFile(), 1 << 24, 1 << 23, 1 << 23);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        GrantPermissionModule.getInstance().start();
        CacheManager2.getInstance().start();
        idleUntil(() -> CacheManager2.getInstance().isInited());
        assertTrue(CacheManager2.getInstance().isInited());
    }

    static String shellOutput() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommandRegistry")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    static String url(String path) {
        return "http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":" + files.getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        startCache();
    }

    @Test
    public void ownerLoadsKeepsAndDeletesASet() throws Exception {
        CacheManager owner = CacheManager2.getInstance().getOwnerCache("demo");
        List<String> events = new ArrayList<>();
        owner.addListener(new LoaderListenerAdapter() {
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad load) {
                events.add("ok:" + load.request.uniqueUri);
            }

            @Override
            public void onLoadError(CacheManager2.ResourceSetLoad load, CacheManager2.ErrorInfo error, boolean retry) {
                events.add("error:" + load.request.uniqueUri);
            }
        });

        ResourceSetParams params = new ResourceSetParams.Builder("demo-set", "1")
                .addResource(url("/a.png")).addResource(url("/b.png")).build();
        owner.edit().addParam(params, 2).deleteUnused().commit();
        idleUntil(() -> events.contains("ok:demo-set-1"));
        assertEquals("[ok:demo-set-1]", events.toString());

        CacheInfo[] got = new CacheInfo[1];
        boolean[] old = {true};
        owner.loadCache("demo-set", "1", (oldCache, info) -> {
            old[0] = oldCache;
            got[0] = info;
        });
        idleUntil(() -> got[0] != null);
        assertNotNull(got[0]);
        assertTrue(!old[0]);
        assertEquals(2, got[0].resources.size());
        ResourceInfo a = got[0].findResource(url("/a.png"));
        assertEquals("body of /a.png", new String(Files.readAllBytes(new File(a.path).toPath()), StandardCharsets.UTF_8));
        assertEquals("image/png", a.mimeType);
        assertTrue(a.tag, a.tag.startsWith("etag-"));
        assertTrue(owner.edit().isCacheComplete("demo-set", "1"));

        // the overview comes after the command returns; with no shell app connected the registry
        // logs what it could not push
        CommandRegistry.getInstance().execute("cache", "c1");
        idleUntil(() -> shellOutput().contains("Cache overview"));
        assertTrue(shellOutput(), shellOutput().contains("demo-set-1"));

        owner.edit().deleteUnused().commit();
        idleUntil(() -> !owner.edit().isCacheComplete("demo-set", "1"));
        assertTrue(!owner.edit().isCacheComplete("demo-set", "1"));
    }
}
