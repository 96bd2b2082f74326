package torralix;

import static org.junit.Assert.assertTrue;
import static support.TestSupport.installServerApp;
import static support.TestSupport.waitFor;

import com.dorsazo.player.app.DorsazoTestApp;
import com.dorsazo.shell.CommandRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.rensavel.ChannelManager;
import standin.ServerModules;

/**
 * The group channel as DorsazoApp starts it with the group's managers: once the channel is up,
 * the shell's "channel" lists its layouts and the messages sent and received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TorralixChannelTest.App.class)
public class TorralixChannelTest {
    /** DorsazoTestApp with the server app installed before the start, its screen bound. */
    public static class App extends DorsazoTestApp {
        @Override
        public void onCreate() {
            try {
                installServerApp(this, new ServerModules.Screen("{\"id\":42,\"name\":\"screen-42\",\"key\":\"key-42\",\"bind\":true}"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void theShellListsTheChannelsLayoutsAndMessages() throws Exception {
        waitFor("channel", () -> ChannelManager.getInstance().isInited());
        TorralixChannel.getInstance().sendMsg("hello", 0, 43);
        String channel = CommandRegistry.getInstance().execute("channel", "c1");
        assertTrue(channel, channel.contains("----layouts----") && channel.contains("|[43]|hello\n----Receive msgs----"));
    }
}
