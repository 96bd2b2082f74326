package app.sync2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsazo.player.base.app.AppContext;
import com.dorsazo.shell.CommandRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * N6: the main screen's SyncSwitcher2 is made on the channel of the linked-screen group (its
 * message codecs 31 to 36 registered there) with its "switch" shell command, which reports the
 * sync groups it runs - none before the screen's task names any.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncSwitcher2Test {

    @Test
    public void switchCommandReportsTheSyncGroups() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, true);

        SyncSwitcher2 switcher = SyncSwitcher2.getInstance();
        assertNotNull(switcher.getRegistry());

        String out = CommandRegistry.getInstance().execute("switch", "test");
        assertTrue(out, out.contains("No sync switch found!"));
    }
}
