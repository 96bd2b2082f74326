package app.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.monitor.LoaderListenerAdapter;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;
import app.resource.StorageInfo;

import com.dorsazo.data.EnvInfo;
import com.dorsazo.net.NetCore;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
    static final AtomicInteger flakyFailures = new AtomicInteger();
    static final AtomicInteger slowRunning = new AtomicInteger();
    static final AtomicInteger slowMax = new AtomicInteger();
    static CountDownLatch slowGate = new CountDownLatch(1);
    static final List<String> served = new ArrayList<>();

    /** The app as DorsazoApp brings it up for the cache: net core, permissions, then the cache. */
    public static void startCache() throws Exception {
        Application app = initApp(true);
        if (files == null) {
            files = new MockWebServer();
            files.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    synchronized (served) {
                        served.add(path);
                    }
                    if (path.startsWith("/flaky") && flakyFailures.getAndDecrement() > 0) {
                        return new MockResponse().setResponseCode(500);
                    }
                    if (path.startsWith("/slow")) {
                        int now = slowRunning.incrementAndGet();
                        slowMax.accumulateAndGet(now, Math::max);
                        try {
                            slowGate.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                        }
                        slowRunning.decrementAndGet();
                    }
                    if (path.startsWith("/big")) {
                        byte[] big = new byte[3 << 20];
                        java.util.Arrays.fill(big, (byte) 'x');
                        return new MockResponse().setBody(new okio.Buffer().write(big));
                    }
                    if (path.startsWith("/untyped")) {
                        return new MockResponse().setBody("body of " + path);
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
        startCaches(app);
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

    public static String url(String path) {
        return "http://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":" + files.getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        startCache();
    }

    @Test
    public void ownerLoadsKeepsAndDeletesASet() throws Exception {
        CacheManager owner = CacheManager2.getInstance().getOwnerCache("demo");
        List<String> events = loadEvents(owner);

        ResourceSetParams params = new ResourceSetParams.Builder("demo-set", "1")
                .addResource(url("/a.png")).addResource(url("/untyped.bin")).build();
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
        assertEquals(CacheManager2.ResourceSetLoad.STATE_CACHED, owner.getCache("demo-set", "1").getState());

        // the overview comes after the command returns (also with a file served without a
        // Content-Type); with no shell app connected the registry logs what it could not push
        CommandRegistry.getInstance().execute("cache", "c1");
        idleUntil(() -> shellOutput().contains("Cache overview"));
        assertTrue(shellOutput(), shellOutput().contains("demo-set-1"));
        // the dump reads the db tables on the db loop and the memory cache on its own (main) loop
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cacheDump.txt");
        CommandRegistry.getInstance().execute("cache dump", "");
        idleUntil(() -> shellOutput().contains("cache dump fimish"));
        String dump = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(dump, dump.contains("Db table =========================\nResourceSet(1 sets)")
                && dump.substring(dump.indexOf("Memory status")).contains("demo-set"));

        // an edit that keeps nothing deletes the owner's set and, with no other owner, its files
        owner.edit().deleteUnused().commit();
        idleUntil(() -> owner.getCache("demo-set", "1") == null);
        assertEquals(null, owner.getCache("demo-set", "1"));
    }

    @Test
    public void failuresRetryFourLoadAtOnceAndTrimFreesUnusedFiles() throws Exception {
        CacheManager owner = CacheManager2.getInstance().getOwnerCache("recommend_interaction");
        List<String> events = loadEvents(owner);

        // a server error is retried after 5 s
        flakyFailures.set(1);
        CacheManager.CacheEdit edit = owner.edit();
        edit.addParam(new ResourceSetParams.Builder("flaky", "1").addResource(url("/flaky.png")).build(), 2);
        // six sets on a server that holds every answer: four load, two wait
        slowGate = new CountDownLatch(1);
        for (int i = 0; i < 6; i++) {
            edit.addParam(new ResourceSetParams.Builder("slow" + i, "1").addResource(url("/slow" + i + ".png")).build(), 2);
        }
        edit.deleteUnused().commit();
        idleUntil(() -> events.contains("error:flaky-1:true") && slowRunning.get() == 4);
        assertTrue(events.toString() + served + slowRunning, events.contains("error:flaky-1:true") && slowRunning.get() == 4);
        assertEquals(CacheManager2.ResourceSetLoad.STATE_RETRY, owner.getCache("flaky", "1").getState());
        Thread.sleep(300);
        assertEquals(4, slowMax.get());
        slowGate.countDown();
        idleUntil(() -> events.stream().filter(e -> e.startsWith("ok:slow")).count() == 6);
        assertEquals(4, slowMax.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idleUntil(() -> events.contains("ok:flaky-1"));
        assertEquals(CacheManager2.ResourceSetLoad.STATE_CACHED, owner.getCache("flaky", "1").getState());

        // once no owner keeps a set, a trim for more room than is free deletes its file
        owner.edit().addParam(new ResourceSetParams.Builder("big", "1").addResource(url("/big.bin")).build(), 2)
                .deleteUnused().commit();
        idleUntil(() -> events.contains("ok:big-1"));
        CacheInfo[] got = new CacheInfo[1];
        owner.loadCache("big", "1", (old, info) -> got[0] = info);
        idleUntil(() -> got[0] != null);
        File stored = new File(got[0].resources.get(0).path);
        assertEquals(3 << 20, stored.length());
        owner.edit().deleteUnused().commit();
        idleUntil(() -> owner.getCache("big", "1") == null);
        // 1 MiB free above the reserve; the trim asks for 2 MiB
        StorageInfo data = StorageManager.getInstance().getStorageList().get(0);
        long mb = 1024 * 1024;
        ShadowStatFs.registerStats(data.storeDir, 1 << 24, (int) ((data.minLeftSpace + mb) / 4096), (int) ((data.minLeftSpace + mb) / 4096));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ashy.earl.trim").putExtra("data", (int) ((data.minLeftSpace + 2 * mb) / mb)));
        idleUntil(() -> !stored.exists());
        assertTrue(!stored.exists());
    }

    @Test
    public void aNewVersionReplacesTheOneWaitingForRetry() throws Exception {
        CacheManager owner = CacheManager2.getInstance().getOwnerCache("demo");
        List<String> events = loadEvents(owner);
        List<Integer> pending = new ArrayList<>();
        CacheManager2.CacheCallback callback = new CacheManager2.CacheCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int all, int count, int speed) {
            }

            @Override
            public void onPendingChanged(int count) {
                pending.add(count);
            }
        };
        CacheManager2.getInstance().setCallback(callback);

        // version 1 fails and waits for its retry; version 2 of the same set then loads
        flakyFailures.set(1);
        owner.edit().addParam(new ResourceSetParams.Builder("menu", "1").addResource(url("/flaky-menu.png")).build(), 2)
                .deleteUnused().commit();
        idleUntil(() -> events.contains("error:menu-1:true"));
        owner.edit().addParam(new ResourceSetParams.Builder("menu", "2").addResource(url("/menu.png")).build(), 2)
                .deleteUnused().commit();
        idleUntil(() -> events.contains("ok:menu-2"));

        // nothing is left to load, so the loading ends
        idleUntil(() -> pending.contains(0));
        CacheManager2.getInstance().removeCallback(callback);
        assertTrue(events + " " + pending, pending.contains(0));
    }

    // The owner's loads as "ok:<set>-<version>" and "error:<set>-<version>:<retry>", in order.
    private static List<String> loadEvents(CacheManager owner) {
        List<String> events = new ArrayList<>();
        owner.addListener(new LoaderListenerAdapter() {
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad load) {
                events.add("ok:" + load.request.uniqueUri);
            }

            @Override
            public void onLoadError(CacheManager2.ResourceSetLoad load, CacheManager2.ErrorInfo error, boolean retry) {
                events.add("error:" + load.request.uniqueUri + ":" + retry);
            }
        });
        return events;
    }
}
