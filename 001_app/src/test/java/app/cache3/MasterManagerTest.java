package app.cache3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.CacheManager2Test;
import app.cache2.ResourceSetParams;
import app.download.DownloadTask;
import app.monitor.LoaderListenerAdapter;

import ashy.earl.common.task.TaskExecutor;

import com.dorsazo.player.base.app.PlayerConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PlayerScreen;

import support.TestSupport.QueryProvider;

/**
 * C3: the LAN cache master. Switched on by the settings app's "masterslave" switch, it resolves
 * the master of the screens (none answers: it becomes the master itself) and serves its cached
 * files on TCP (cache3.file.port, a free port here) to the other screens' MasterLoader; the debug
 * broadcast switches it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MasterManagerTest {
    /** The settings app's provider (another app): the player's switches as rows (id, name, state). */
    public static class SettingsProvider extends QueryProvider {
        static String masterSlave = "1";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "state"});
            cursor.addRow(new Object[]{1, "masterslave", masterSlave});
            return cursor;
        }
    }

    private static int filePort;

    /** The master's ports (settings cache3.master.port, cache3.file.port, cache3.resolver.port): free ones. */
    @BeforeClass
    public static void freePorts() throws IOException {
        try (ServerSocket master = new ServerSocket(0); ServerSocket files = new ServerSocket(0);
             DatagramSocket resolver = new DatagramSocket(0)) {
            filePort = files.getLocalPort();
            System.setProperty("cache3.master.port", String.valueOf(master.getLocalPort()));
            System.setProperty("cache3.file.port", String.valueOf(filePort));
            System.setProperty("cache3.resolver.port", String.valueOf(resolver.getLocalPort()));
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), filePort)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void masterServesItsCacheToAnotherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheManager2Test.startCache();
        new PlayerScreen(7, "{\"id\":7,\"name\":\"s7\",\"key\":\"k7\",\"bind\":true,\"envToken\":\"public-1\",\"shopId\":3}", null)
                .ready(app);
        idleUntil(() -> MasterManager.getInstance().isInited());

        // a set of this screen, cached
        CacheManager owner = CacheManager2.getInstance().getOwnerCache("ds_player");
        List<String> loaded = new ArrayList<>();
        owner.addListener(new LoaderListenerAdapter() {
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad load) {
                loaded.add(load.request.uri);
            }
        });
        String url = CacheManager2Test.url("/shared.png");
        owner.edit().addParam(new ResourceSetParams.Builder("shared", "1").addResource(url).build(), 2)
                .deleteUnused().commit();
        idleUntil(() -> loaded.contains("shared"));

        // the settings app switches master loading on
        Robolectric.setupContentProvider(SettingsProvider.class, "com.dorsazo.LkSetContentProvider.set");
        SettingsProvider.masterSlave = "1";
        PlayerConfig.getInstance().start();
        app.getContentResolver().notifyChange(Uri.parse("content://com.dorsazo.LkSetContentProvider.set"), null);
        idleUntil(() -> PlayerConfig.getInstance().isEnabled(2) && listening());
        assertTrue(listening());
        assertEquals("searching", MasterManager.getInstance().getStatus());
        // nobody answers the who-is-server broadcast within 5 s: this screen is the master
        for (int i = 0; i < 20 && "searching".equals(MasterManager.getInstance().getStatus()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(MasterManager.getInstance().isSelfMaster());

        // another screen loads the file from this master
        File copy = File.createTempFile("peer", ".png");
        Object[] end = peerLoad(new DownloadTask.RequestInfo(url, null, null, -1, false, new ArrayList<>()), copy);
        assertEquals(2, end[1]);
        assertEquals("done", end[0]);
        assertEquals("body of /shared.png", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // a screen that has the same version is told "not modified"; an unknown file is not found
        String etag = "\"e-" + "/shared.png".hashCode() + "\"";
        end = peerLoad(new DownloadTask.RequestInfo(url, etag, null, copy.length(), false, new ArrayList<>()), null);
        assertEquals(1, end[1]);
        end = peerLoad(new DownloadTask.RequestInfo(CacheManager2Test.url("/never.png"), null, null, -1, false,
                new ArrayList<>()), null);
        assertEquals(404, ((DownloadTask.HttpException) end[1]).code);

        // the debug broadcast switches it off
        app.sendBroadcast(new Intent("example.dev.masterToggle"));
        idleUntil(() -> !listening());
        assertEquals("disabled", MasterManager.getInstance().getStatus());
        assertTrue(!listening());
    }

    /**
     * Another screen's loader asking this master for a file: [end (done or the error), check
     * result (its state or the error)]. With a target file the body is written there.
     */
    private static Object[] peerLoad(DownloadTask.RequestInfo request, File target) throws InterruptedException {
        Object[] end = new Object[2];
        MasterLoader[] peer = new MasterLoader[1];
        peer[0] = new MasterLoader(new DownloadTask.Listener() {
            @Override
            public void onFailure(IOException error) {
                end[0] = error == null ? "done" : error;
            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onMoreSpaceNeeded(long size) {
            }

            @Override
            public void onCheckResult(DownloadTask.ResponseInfo info, IOException error) {
                end[1] = info == null ? error : info.state;
                if (info != null && target != null) {
                    peer[0].download(target.getPath(), 0, info.dataSize);
                } else {
                    end[0] = "checked";
                }
            }

            @Override
            public void onLog(String message) {
            }
        }, TaskExecutor.create("peer"), InetAddress.getLoopbackAddress().getHostAddress());
        peer[0].checkResource(request);
        idleUntil(() -> end[0] != null);
        return end;
    }
}
