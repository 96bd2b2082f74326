package rensavel;

import static org.junit.Assert.assertEquals;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dorsazo.client.HistoryStore;
import torralix.TorralixGroupStandIn;

/**
 * The wall's adjust offset (ms added to the synced play position) is kept in the screen's store
 * under "torralix_adjust_offset": the manager reads it when it starts, and a new value is
 * written back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class TorralixAdjustOffsetTest {
    @Test
    public void offsetIsReadAtStartAndWrittenWhenSet() throws Exception {
        TorralixPlayManagerTest.linkPort();
        Application app = initApp(false);
        // A bound screen of a group: the manager starts once the channel has its group.
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, 100);
        group.join(app, TorralixGroupStandIn.taskAnswer(79, 3, 100), t -> t.groupId == 79);
        // Left by an earlier run of the player.
        HistoryStore.getDefault().putString("torralix_adjust_offset", "250");

        TorralixPlayManager manager = TorralixPlayManager.getInstance();
        assertEquals(0, manager.getAdjustOffset());
        manager.start();
        waitFor("offset read", 10, () -> manager.getAdjustOffset() == 250);

        manager.setAdjustOffset(-40);
        assertEquals(-40, manager.getAdjustOffset());
        waitFor("offset written", 10, () -> "-40".equals(HistoryStore.getDefault().getString("torralix_adjust_offset")));
        group.backend.close();
    }
}
