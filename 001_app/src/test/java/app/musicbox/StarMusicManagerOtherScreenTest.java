package app.musicbox;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsazo.shell.CommandRegistry;
import torralix.TorralixGroupStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** StarMusicManager's rule: on a screen whose env token is not "star..." the music box stays off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class StarMusicManagerOtherScreenTest {
    @Test
    public void otherEnvironmentsGetNoMusicCommand() throws Exception {
        StarMusicManagerTest.startOn("kfc-test", "{\"scene_type\":\"audio_visual_sync\",\"link_datas\":[]}");
        String out = CommandRegistry.getInstance().execute("music trigger", "console-1");
        assertTrue(out, out.startsWith("Unknown command"));
    }
}
