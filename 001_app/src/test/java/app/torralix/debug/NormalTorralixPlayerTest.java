package app.torralix.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static support.TestSupport.freePort;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.core.Logger2;
import app.linkage.LinkageFaresPlayer;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.shell.CommandRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import rensavel.TorralixPlayManager;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;

/**
 * The group's task player as DorsazoApp starts it (NormalTorralixPlayer.getInstance().start()):
 * the group's task has two tasks in a 40 s cycle, an IM "multi_task_switch" jumps the cycle to
 * the named task, play next (message 81) from the leader reaches the player, and the shell's
 * "torralix" command (now registered) shows and sets the play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class NormalTorralixPlayerTest {
    private static final long SCREEN = 100;
    private static final long PEER = 200;

    @BeforeClass
    public static void linkPort() throws Exception {
        System.setProperty("torralix.link.port", String.valueOf(freePort()));
    }

    private static JSONObject task(long id, int at) throws Exception {
        return new JSONObject().put("task_id", id).put("interval_seconds", at).put("duration", 9)
                .put("link_screens", new JSONArray().put(SCREEN).put(PEER));
    }

    @Test
    public void imTaskSwitchJumpsToThatTaskAndShellShowsThePlay() throws Exception {
        Application app = initApp(false);
        JSONObject answer = new JSONObject(TorralixGroupStandIn.taskAnswer(77, 7, SCREEN, PEER));
        answer.getJSONArray("data").getJSONObject(0).put("max_interval_seconds", 40)
                .put("task_list", new JSONArray().put(task(9, 0)).put(task(10, 20)));
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        group.join(app, answer.toString(), t -> t.groupId == 77 && t.version == 7);

        // As DorsazoApp starts them: the resource caches and their reporter, then the task player,
        // and later the linkage player (made before the channel is up, so its codecs register),
        // whose channel module comes before the player's here, as when its playlist loads late.
        Logger2.setSink(new Logger2.AndroidLogSink());
        startCaches(app);
        CacheReporter.getInstance().start();
        LinkageFaresPlayer linkage = LinkageFaresPlayer.getInstance();
        TorralixChannel.getInstance();
        NormalTorralixPlayer player = NormalTorralixPlayer.getInstance();
        player.start();
        linkage.start();
        long deadline = System.currentTimeMillis() + 20000;
        while (!player.isInited() || player.getSchedule() == null || player.getSchedule().items.size() != 2) {
            if (System.currentTimeMillis() > deadline) fail("no schedule: " + player.getSchedule());
            TorralixGroupStandIn.idleFor(20);
        }
        assertTrue(player.getPlaybackPosition() < 20000);

        // The server switches the group to task 10: the cycle now stands at its start (20 s).
        group.sendIm("{\"cmd\":\"multi_task_switch\",\"task_id\":10}");
        TorralixGroupStandIn.idleFor(100);
        long position = player.getPlaybackPosition();
        assertTrue("position " + position, position >= 20000 && position < 25000);
        // Unknown tasks change nothing.
        group.sendIm("{\"cmd\":\"multi_task_switch\",\"task_id\":99}");
        TorralixGroupStandIn.idleFor(100);
        assertTrue(player.getPlaybackPosition() >= position);

        // Play next from the leader itself (message 81): the player's listener takes it.
        assertTrue(player.sendPlayNext("test"));
        waitFor("play next", () -> ShadowLog.getLogsForTag("torralix").stream()
                .anyMatch(l -> l.msg.contains("playNextTorralixImpl by test")));

        // The shell's "torralix" command sets the adjust offset and dumps the group's state.
        String reply = CommandRegistry.getInstance().execute("torralix offset 40", "c1");
        assertTrue(reply, reply.contains("Torralix adjust offset to 40"));
        assertEquals(40, TorralixPlayManager.getInstance().getAdjustOffset());
        reply = CommandRegistry.getInstance().execute("torralix offset 400", "c1");
        assertTrue(reply, reply.contains("out of range"));
        assertEquals(40, TorralixPlayManager.getInstance().getAdjustOffset());
        reply = CommandRegistry.getInstance().execute("torralix layout", "c1");
        assertTrue(reply, reply.contains("77"));
        group.backend.close();
        ReflectionHelpers.setStaticField(Logger2.class, "sink", null);
    }
}
