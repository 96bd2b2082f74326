package ashy.earl.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dorsazo.shell.CommandRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dorsazo.defaultplay.PlayInfoCommands;

/**
 * The shell commands playlist, currentPlay and nextPlay, run by the registry as the shell module
 * hands it a console's line, over a player that PlayActivity has handed to them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerCommandsTest {
    @Before
    public void setUp() {
        Application app = initApp(false);
        // As DorsazoApp and PlayActivity do: the commands exist before a player is handed over.
        PlaylistCommand.getInstance();
        PlayInfoCommands.getInstance().registerCommands();
    }

    /** A line as the shell module hands it to the registry for console c1. */
    private static String exec(String line) {
        return CommandRegistry.getInstance().execute(line, "c1");
    }

    @Test
    public void commandsDumpTheListAndDescribeThePlayingAndPreparingItems() throws Exception {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1280, 720);
        ItemPlayerTest.TestItem item = new ItemPlayerTest.TestItem("clip", false);
        ItemPlayer player = new ItemPlayer("normal", container,
                new ItemPlayerTest.TestScheduler("ads", item));
        player.setSwitcher(new TransitionPlayer());
        player.start();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        PlaylistCommand.getInstance().setPlayers(player);
        PlayInfoCommands.getInstance().setPlayers(player);

        String list = exec("playlist");
        assertTrue(list, list.contains("[+] - Playing item"));
        assertTrue(list, list.contains("ads"));

        String current = exec("currentPlay");
        assertTrue(current, current.contains("normal playing:"));
        assertTrue(current, current.contains("item:clip["));
        assertTrue(current, current.contains("startAt:right-now, stopAt:never"));

        String next = exec("nextPlay");
        assertTrue(next, next.contains("no normal preparing item"));
    }

    @Test
    public void playlistBeforeAnyPlayerIsHandedOverRepliesWithANotice() throws Exception {
        PlaylistCommand.getInstance().setPlayers((ItemPlayer[]) null);
        assertEquals("No player attached, may be player not in front!\n", exec("playlist"));
    }
}
