package app.musicbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.freePort;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;

import android.app.Application;
import android.os.Looper;

import app.cover2.PlayItemCodec;
import app.cover2.PlaySection;
import app.dorsazo.client.HistoryStore;
import com.dorsazo.data.DispatchVersion;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.shell.CommandRegistry;
import ipc.aidl.PlayTaskManager;
import rensavel.TorralixPlayManager;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;
import torralix.content.TorralixContentSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramSocket;
import java.util.Collections;

import standin.ServerAppStandIn;
import standin.ServerModules.Dispatch;

/**
 * F14: StarMusicManager on a "star" screen, started as DorsazoApp starts it: the play task's
 * "audio_visual_sync" scene config becomes its trigger list, read back through the shell
 * "music trigger"; "music state" shows the music box link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class StarMusicManagerTest {
    private static final long SCREEN = 100;

    private static String shell(String line) {
        return CommandRegistry.getInstance().execute(line, "console-1");
    }

    /** Starts the managers StarMusicManager waits for, as DorsazoApp does, on a screen with this env token. */
    static StarMusicManager startOn(String envToken, String sceneConfig) throws Exception {
        System.setProperty("torralix.link.port", String.valueOf(freePort()));
        // the music box link's local UDP ports on free ones (the settings the code reads)
        for (String key : new String[]{"persist.sys.music_box_receive_port", "persist.sys.music_box_send_port"}) {
            try (DatagramSocket socket = new DatagramSocket(0)) {
                ShadowSystemProperties.override(key, String.valueOf(socket.getLocalPort()));
            }
        }
        Application app = initApp(false);
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        group.screen.screen.screenInfo = "{\"id\":" + SCREEN + ",\"shopId\":12,\"envToken\":\"" + envToken
                + "\",\"name\":\"s\",\"key\":\"k\",\"bind\":true}";
        // the task the player last stored, with its scene config, is the server's current one
        Dispatch dispatch = new Dispatch(0);
        dispatch.versions.put("get_mock_screen_task", new DispatchVersion.Version(0));
        dispatch.versions.put("get_ds_player_schedule", new DispatchVersion.Version(1700000000L));
        ServerAppStandIn.modules.put("dispatch", dispatch);
        HistoryStore store = ScreenSubsystemRegistry.getInstance().getScreenCache(0L);
        store.putString("player_normal_version", "new_4k_resource");
        store.put("player_play_task", PlayItemCodec.emptyTemplate, new PlaySection(1700000000L,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), sceneConfig), null);
        group.join(app, TorralixGroupStandIn.taskAnswer(77, 5, SCREEN), t -> t.groupId == 77);

        startCaches(app);
        TorralixChannel.getInstance();
        PlayTaskManager.getInstance().start();
        TorralixContentSource.getDefault().start();
        TorralixPlayManager.getInstance().start();
        StarMusicManager manager = StarMusicManager.getInstance();
        manager.start();
        long end = System.currentTimeMillis() + 10000;
        while (!(manager.isInited() && PlayTaskManager.getInstance().getCurrentTask() != null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("started", manager.isInited());
        return manager;
    }

    @Test
    public void starScreenTakesTheTaskSceneTriggers() throws Exception {
        startOn("star-test", "{\"scene_type\":\"audio_visual_sync\",\"link_datas\":["
                + "{\"cs_id\":55,\"vscs_id\":0,\"triger_key\":\"7\"},{\"cs_id\":56,\"vscs_id\":0,\"triger_key\":\"8\"}]}");
        String triggers = shell("music trigger");
        assertTrue(triggers, triggers.contains("55 : 7"));
        assertTrue(triggers, triggers.contains("56 : 8"));
        assertTrue(triggers, triggers.contains("normalSceneVersion:1700000000"));
        assertTrue(shell("music state").contains("sendState:"));
        assertTrue(shell("music history").contains("Total 0 history"));
    }
}
