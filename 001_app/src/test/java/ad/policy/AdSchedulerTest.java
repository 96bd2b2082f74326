package ad.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.calls;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.os.Looper;

import app.cache2.CacheManager2;
import app.cover2.PlayItemCodec;
import app.cover2.Section;
import app.cover2.Zone;
import app.schedule.DsScheduleRequest;
import app.schedule.ScheduleMode;
import app.schedule.TimeRange;
import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.CacheReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;
import standin.ServerModules.Dispatch;

/**
 * F20: the ad scheduler as the start runs it (AdScheduler.getInstance().start()): IM
 * "content_updated" with sche_type ad_cf fetches the ad schedule, and the long policy plays the
 * sector-1 ads after 3 minutes of normal play, then hands back after a minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdSchedulerTest {
    private BackendStandIn backend;

    @After
    public void tearDown() {
        if (backend != null) backend.close();
    }

    private static Section ad(long id, String sector) throws Exception {
        return (Section) DsScheduleRequest.itemSerializer.fromJson(new JSONObject()
                .put("player_style", "animation_by_js")
                .put("sche_id", 70).put("cs_id", id).put("cs_type", "normal").put("etag", "e" + id)
                .put("duration", 15).put("cache_policy", 1).put("curr_sector", sector)
                .put("tpl_name", "HD_ad_" + id).put("dynamic_url", "http://cdn.test/ad/" + id + ".html"));
    }

    @Test
    public void adScheduleFromImPlaysItsSectorAfterNormalPlay() throws Exception {
        Application app = initApp(true);
        backend = new BackendStandIn();
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        // the server's dispatch module: the ad schedule at version 0, so any trigger fetches
        Dispatch dispatch = new Dispatch(0);
        dispatch.versions.put("get_ds_player_ad_schedule", new DispatchVersion.Version(0));
        ServerAppStandIn.modules.put("dispatch", dispatch);
        NetCore.getInstance();
        PlayerScreen screen = new PlayerScreen(6060, null, null).ready(app);
        // As DorsazoApp starts them: permissions and the resource caches, then the managers.
        startCaches(app);
        CacheReporter.getInstance().start();
        waitFor("caches", () -> CacheManager2.getInstance().isInited());

        long now = System.currentTimeMillis();
        Zone zone = new Zone(ScheduleMode.FULL_DAY, 70L, false, java.util.Arrays.asList(ad(81, "sector1"), ad(82, "sector2")),
                null, new TimeRange(now - 3600_000L, now + 6 * 3600_000L, false));
        JSONObject task = new JSONObject().put("version", 12)
                .put("schedules", new JSONArray().put(PlayItemCodec.scheduleSerializer.toJson(zone)));
        // the first fetch (at start) finds no ads; the IM update fetches the schedule
        backend.queue(200, new JSONObject().put("status", "ok").put("data", new JSONArray().put(new JSONObject().put("version", 11))).toString());
        AdScheduler scheduler = AdScheduler.getInstance();
        scheduler.start();
        waitFor("first fetch", () -> {
            try { return calls(backend, "get_ds_player_ad_schedule") == 1; } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertTrue(scheduler.getData().isEmpty());

        backend.queue(200, new JSONObject().put("status", "ok").put("data", new JSONArray().put(task)).toString());
        // another schedule type is not the ads' update
        screen.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"content_updated\",\"sche_type\":\"ad\"}]]");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(1, calls(backend, "get_ds_player_ad_schedule"));
        screen.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"content_updated\",\"sche_type\":\"ad_cf\"}]]");
        waitFor("ad schedule", () -> {
            try { return calls(backend, "get_ds_player_ad_schedule") == 2; } catch (Exception e) { throw new RuntimeException(e); }
        });
        JSONObject params = backend.calls().get(backend.calls().size() - 1).data().getJSONArray("params").getJSONObject(0);
        assertEquals(6060, params.getLong("sid"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        // normal play first: no ad for 3 minutes
        assertTrue(scheduler.getData().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        List<?> playing = scheduler.getData();
        assertEquals(1, playing.size());
        assertEquals(81, ((Section) playing.get(0)).sectionId);
        StringBuilder dump = new StringBuilder();
        scheduler.dumpPlayList(dump, "");
        assertTrue(dump.toString(), dump.toString().contains("content version:12"));

        // after its minute the ad hands back to normal play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(scheduler.getData().isEmpty());

        // a later update whose fetch fails keeps the ad schedule
        backend.answer("get_ds_player_ad_schedule", 200, "{\"status\":\"error\",\"code\":500,\"message\":\"busy\"}");
        screen.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"content_updated\",\"sche_type\":\"ad_cf\"}]]");
        waitFor("failed fetch", () -> {
            try { return calls(backend, "get_ds_player_ad_schedule") == 3; } catch (Exception e) { throw new RuntimeException(e); }
        });
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        dump.setLength(0);
        scheduler.dumpPlayList(dump, "");
        assertTrue(dump.toString(), dump.toString().contains("Ad schedules"));
    }
}
