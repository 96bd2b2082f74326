package torralix.content;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;
import static support.TestSupport.screenInfo;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.text.TextUtils;

import app.dorsazo.client.HistoryStore;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A screen's torralix contents as they are read back from its store at start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TorralixContentSourceTest {

    @Test
    public void unreadableStoredContentsAreClearedAndInitGoesOn() throws Exception {
        initApp(false);
        HistoryStore store = ScreenSubsystemRegistry.getInstance().getScreenCache(42L);
        store.putString("player_link_move_version", "new_4k_resource");
        store.putString("torralix_contents", "{broken");
        screenInfo("{\"serverInfo\":{\"id\":4242,\"name\":\"lobby\"}}");

        TorralixContentSource source = new TorralixContentSource(42L);
        waitFor("init", source::isInited);

        assertNull(source.getContents());
        assertTrue(TextUtils.isEmpty(store.getString("torralix_contents")));
    }
}
