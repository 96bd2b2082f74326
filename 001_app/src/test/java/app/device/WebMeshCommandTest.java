package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.find;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.initApp;
import static support.TestSupport.shell;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorsazo.shell.CommandRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import app.cover2.Section;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import ashy.earl.player_normal.items.CachePlayer;
import ashy.earl.player_normal.items.MediaItem;
import standin.ServerModules;

/**
 * Y7: the shell command "webMesh", registered as DorsazoApp registers it and handed the main
 * player as PlayActivity does, opens and closes the mesh over the web page that plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebMeshCommandTest {
    @Test
    public void openAndCloseRunTheMeshScriptsOnThePlayingPage() throws Exception {
        Application app = initApp(false);
        CommandRegistry.getInstance().register(WebMeshCommand.getInstance());
        ServerModules.Shell shell = shell(app);
        FrameLayout container = fullHdLayout(app);
        CachePlayer sections = new CachePlayer("Demo-Insert") {
        };
        ItemPlayer player = new ItemPlayer("normal", container, sections);
        player.setSwitcher(new TransitionPlayer());
        WebMeshCommand.getInstance().setPlayer(player);
        player.start();
        String out = shell.type("webMesh open");
        assertTrue(out, out.contains("No current playing item!"));

        // A web-page section (cached ahead, policy 0) plays for 30 s, as DemoManager's insert player plays them.
        Section.WebAttr attr = new Section.WebAttr(1L, 1L, "http://cdn.test/mesh.html", null, null, 1920, 1080, 0, null);
        sections.playSections(Collections.singletonList(new Section(1, attr, 7L, "e7", "web", 1L, "e1", 0L, null,
                null, 30f, 0, null, 0, 0, "tpl", false, 0, 0L, null, null, null)), null, "test");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView web = find(container, WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://cdn.test/mesh.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.getPlayingItem().item instanceof MediaItem);

        out = shell.type("webMesh open -color #0F0");
        assertTrue(out, out.contains("open mesh finish"));
        assertEquals("window.changeMeshColor('#0F0')", shadowOf(web).getLastEvaluatedJavascript());
        shell.type("webMesh open -pos 20 -size 100");
        assertEquals("window.changeMeshSize(100)", shadowOf(web).getLastEvaluatedJavascript());
        out = shell.type("webMesh close");
        assertTrue(out, out.contains("close mesh finish"));
        assertEquals("window.closeMesh()", shadowOf(web).getLastEvaluatedJavascript());
    }
}
