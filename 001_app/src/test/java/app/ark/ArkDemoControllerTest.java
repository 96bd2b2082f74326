package app.ark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.cache2.CacheManager2;
import app.dorsazo.client.HistoryStore;
import app.talrotor.KfcPrice;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.TransitionPlayer;

import com.dorsazo.ark.ArkView;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.player.base.app.ScreenManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import com.dorsazo.shell.TestShell;

/**
 * The ark demo as the shell drives it: "ark enable" opens the two upload servers (12345 for the
 * main display, 12346 for the second) and remembers who enabled it, an uploaded package plays on
 * the ark scheduler, "ark disable" closes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArkDemoControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether an HTTP server answers on the port (the file list needs /sdcard/ark, absent here). */
    private static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/files").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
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
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);
        ReflectionHelpers.callInstanceMethod(AppBase.class, ScreenManager.getInstance(), "markInited");
        ReflectionHelpers.callInstanceMethod(AppBase.class, CacheManager2.getInstance(), "markInited");
        KfcPrice.getInstance().start();
        TestShell shell = TestShell.connect();
        ArkDemoController controller = ArkDemoController.getInstance();
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();

        shell.run("/ark enable");
        waitFor(() -> answers(12345) && answers(12346));
        assertTrue(answers(12345));
        assertTrue(answers(12346));
        assertEquals("c1", HistoryStore.getInstance().get("arkdemo_enable_by"));

        // what an upload to the main display's server hands the ark player: the unpacked package
        File pkg = tmp.newFolder("show");
        File params = new File(pkg, "package/render-params.json");
        params.getParentFile().mkdirs();
        Files.write(params.toPath(), ("{\"width\":1920,\"height\":1080,\"entry\":{\"type\":\"region\",\"children\":["
                + "{\"type\":\"rect\",\"width\":1920,\"height\":1080,\"fill\":{\"color\":\"#112233\"}}]}}")
                .getBytes(StandardCharsets.UTF_8));
        FrameLayout container = new FrameLayout(app);
        container.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1920, 1080);
        ItemPlayer player = new ItemPlayer("normal", container, controller.getPlayer());
        player.setSwitcher(new TransitionPlayer());
        player.start();
        ((ArkScheduler) controller.getPlayer()).playMockList(Collections.singletonList(pkg.getPath()));
        waitFor(() -> player.getPlayingItem() != null && player.getPlayingItem().item.getState() == PlayItem.STARTED);

        PlayItem item = player.getPlayingItem().item;
        assertTrue(item instanceof ArkPlayerItem);
        View shown = ((FrameLayout) item.getView2()).getChildAt(0);
        assertTrue(shown instanceof ArkView);
        assertEquals(1920f, ((ArkView) shown).getContent().root.width, 0f);

        shell.run("/ark disable");
        waitFor(() -> !answers(12345) && !answers(12346));
        assertFalse(answers(12345));
        assertFalse(answers(12346));
        assertEquals("", HistoryStore.getInstance().get("arkdemo_enable_by"));
        player.stop();
    }
}
