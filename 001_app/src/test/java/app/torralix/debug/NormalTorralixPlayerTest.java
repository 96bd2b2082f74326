package app.torralix.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static support.TestSupport.freePort;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;

import app.core.Logger2;
import app.linkage.LinkageFaresPlayer;
import app.rensavel.ChannelManager;
import ashy.earl.player.ItemPlayer;
import ashy.earl.torralix_page.core.PageLeaderStandIn.Peer;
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

import java.util.stream.IntStream;

import rensavel.TorralixPlayManager;
import torralix.TorralixChannel;
import torralix.TorralixGroupStandIn;

/**
 * The group's task player as DorsazoApp starts it (NormalTorralixPlayer.getInstance().start()):
 * the group's task has two tasks in a 40 s cycle, an IM "multi_task_switch" jumps the cycle to
 * the named task; once the group is ready (the other screen joined and both screens may play and
 * hold both tasks' pictures) and plays the first task, play next (message 81) from the leader
 * moves the cycle to the second task, which the group then plays; and the shell's "torralix"
 * command (now registered) shows and sets the play.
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

    /** The task's content: one picture at url. */
    private static JSONObject content(long task, String url) throws Exception {
        return new JSONObject().put("type", "image").put("task_id", task).put("section_id", task)
                .put("section_type", "image").put("duration", 9).put("etag", "e" + task)
                .put("cs_list", new JSONArray().put(new JSONObject().put("cs_key", "k" + task).put("cs_url", url)));
    }

    @Test
    public void imTaskSwitchJumpsToThatTaskAndShellShowsThePlay() throws Exception {
        Application app = initApp(false);
        JSONObject answer = new JSONObject(TorralixGroupStandIn.taskAnswer(77, 7, SCREEN, PEER));
        answer.getJSONArray("data").getJSONObject(0).put("max_interval_seconds", 40)
                .put("task_list", new JSONArray().put(task(9, 0)).put(task(10, 20)));
        TorralixGroupStandIn group = new TorralixGroupStandIn(app, SCREEN);
        // The group's contents: a picture for each task, served by the backend.
        String url = group.backend.baseUrl();
        group.backend.answer("get_multi_screen_play_contents", 200, new JSONObject().put("status", "ok")
                .put("data", new JSONArray().put(new JSONObject().put("vs_group_id", 77).put("last_version", 1)
                        .put("contents", new JSONArray().put(content(9, url + "/9.png")).put(content(10, url + "/10.png")))))
                .toString());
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

        // The group gets ready: this screen may play (an item player takes the playback source)
        // and caches both pictures; the other screen joins, syncs, may play and reports both tasks
        // cached. Switched to task 9, the group plays it.
        new ItemPlayer("torralix", fullHdLayout(app), TorralixPlayManager.getInstance().getPlaybackSource()).start();
        ChannelManager channel = ChannelManager.getInstance();
        waitFor("server mode", 10, () -> channel.getClient(PEER) != null && TorralixGroupStandIn.linkListening(channel));
        Peer peer = Peer.synced(channel, PEER, TorralixGroupStandIn.linkPort(), IntStream.rangeClosed(1, 17).toArray());
        peer.mayPlay();
        peer.send(17, new JSONObject().put("owner", "torralix").put("cache", new JSONArray()
                .put(new JSONObject().put("uri", "image_9").put("mediaId", 9).put("state", 1))
                .put(new JSONObject().put("uri", "image_10").put("mediaId", 10).put("state", 1))));
        group.sendIm("{\"cmd\":\"multi_task_switch\",\"task_id\":9}");
        TorralixPlayManager.TorralixPlayer plays = TorralixPlayManager.getInstance().getPlayer();
        waitFor("task 9", 10, () -> plays.getCurrentMediaId() == 9);

        // Play next from the leader itself (message 81): the player's listener takes it, and the
        // cycle moves on to the start of the next task, which the group plays.
        assertTrue(player.sendPlayNext("test"));
        waitFor("play next", () -> ShadowLog.getLogsForTag("torralix").stream()
                .anyMatch(l -> l.msg.contains("playNextTorralixImpl by test")));
        waitFor("task 10", 10, () -> plays.getCurrentMediaId() == 10);
        position = player.getPlaybackPosition();
        assertTrue("position " + position, position >= 20000 && position < 25000);

        // The shell's "torralix" command sets the adjust offset and dumps the group's state.
        String reply = CommandRegistry.getInstance().execute("torralix offset 40", "c1");
        assertTrue(reply, reply.contains("Torralix adjust offset to 40"));
        assertEquals(40, TorralixPlayManager.getInstance().getAdjustOffset());
        reply = CommandRegistry.getInstance().execute("torralix offset 400", "c1");
        assertTrue(reply, reply.contains("out of range"));
        assertEquals(40, TorralixPlayManager.getInstance().getAdjustOffset());
        reply = CommandRegistry.getInstance().execute("torralix layout", "c1");
        assertTrue(reply, reply.contains("77"));
        peer.wire.disconnectSelf();
        group.backend.close();
        ReflectionHelpers.setStaticField(Logger2.class, "sink", null);
    }
}
