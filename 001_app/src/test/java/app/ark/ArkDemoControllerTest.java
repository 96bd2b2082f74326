package app.ark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.shell;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.cache2.CacheManager2;
import app.dorsazo.client.HistoryStore;
import app.talrotor.KfcPrice;
import ashy.earl.common.task.BinaryTask;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player.TransitionPlayer;

import com.dorsazo.ark.ArkView;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.ServerModules;

import kotlin.Unit;

/**
 * The ark demo as the shell drives it: "ark enable" opens the two upload servers (the main display's and
 * the second's, on free ports here) and remembers who enabled it, an uploaded package plays on
 * the ark scheduler (one it can't render is reported as error 50), "ark disable" closes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArkDemoControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private static int mainPort;
    private static int secondPort;

    /** The upload servers' ports (settings ark.demo.port, ark.demo.second_port): free ones. */
    @BeforeClass
    public static void freePorts() throws IOException {
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            mainPort = a.getLocalPort();
            secondPort = b.getLocalPort();
        }
        System.setProperty("ark.demo.port", String.valueOf(mainPort));
        System.setProperty("ark.demo.second_port", String.valueOf(secondPort));
    }

    /** Whether an HTTP server answers on the port (the file list needs /sdcard/ark, absent here). */
    private static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/files").openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Connection", "close");
            try {
                return c.getResponseCode() > 0;
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void theShellEnablesTheUploadServersWhoseUploadsPlayAndDisablesThem() throws Exception {
        Application app = initApp(true);
        ReflectionHelpers.callInstanceMethod(AppBase.class, ScreenManager.getInstance(), "markInited");
        ReflectionHelpers.callInstanceMethod(AppBase.class, CacheManager2.getInstance(), "markInited");
        KfcPrice.getInstance().start();
        ServerModules.Shell shell = shell(app);
        ArkDemoController controller = ArkDemoController.getInstance();
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();
        // the controller's start reads its saved state on the store's thread: a read after it is
        // answered after it, so the command below doesn't race that answer
        AtomicBoolean stateRead = new AtomicBoolean();
        HistoryStore.getInstance().read("arkdemo_enable_by",
                new BinaryTask<String, Throwable, Unit>((v, e) -> { stateRead.set(true); return Unit.INSTANCE; }, null, null));
        assertTrue(idleUntil(stateRead::get));

        shell.type("ark enable");
        assertTrue(idleUntil(() -> answers(mainPort) && answers(secondPort)));
        assertEquals("c1", HistoryStore.getInstance().get("arkdemo_enable_by"));

        // what an upload to the main display's server hands the ark player: the unpacked package
        File pkg = tmp.newFolder("show");
        File params = new File(pkg, "package/render-params.json");
        params.getParentFile().mkdirs();
        Files.write(params.toPath(), ("{\"width\":1920,\"height\":1080,\"entry\":{\"type\":\"region\",\"children\":["
                + "{\"type\":\"rect\",\"width\":1920,\"height\":1080,\"fill\":{\"color\":\"#112233\"}}]}}")
                .getBytes(StandardCharsets.UTF_8));
        FrameLayout container = fullHdLayout(app);
        ItemPlayer player = new ItemPlayer("normal", container, controller.getPlayer());
        player.setSwitcher(new TransitionPlayer());
        player.start();
        ((ArkScheduler) controller.getPlayer()).playMockList(Collections.singletonList(pkg.getPath()));
        idleUntil(() -> player.getPlayingItem() != null && player.getPlayingItem().item.getState() == PlayItem.STARTED);

        PlayItem item = player.getPlayingItem().item;
        assertTrue(item instanceof ArkPlayerItem);
        View shown = ((FrameLayout) item.getView2()).getChildAt(0);
        assertTrue(shown instanceof ArkView);
        assertEquals(1920f, ((ArkView) shown).getContent().root.width, 0f);

        // a package without package/render-params.json (a plain web page) can't be rendered: its
        // item reports error 50 and the player goes on
        List<PlayError> errors = new CopyOnWriteArrayList<>();
        player.addListener(new ItemPlayer.Listener() {
            @Override public void onItemState(ScheduleInfo info, int eventType, Object extra) {
                if (eventType == PlayItem.ERROR) errors.add((PlayError) extra);
            }
            @Override public void onItemExtra(ScheduleInfo info, int eventType, Object extra) { }
        });
        File web = tmp.newFolder("web");
        Files.write(new File(web, "index.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        ((ArkScheduler) controller.getPlayer()).playMockList(Collections.singletonList(web.getPath()));
        assertTrue(idleUntil(() -> !errors.isEmpty()));
        assertEquals(PlayError.TYPE_WEB_LOAD_FAILED, errors.get(0).type);

        shell.type("ark disable");
        assertTrue(idleUntil(() -> !answers(mainPort) && !answers(secondPort)));
        assertEquals("", HistoryStore.getInstance().get("arkdemo_enable_by"));
        player.stop();
    }
}
