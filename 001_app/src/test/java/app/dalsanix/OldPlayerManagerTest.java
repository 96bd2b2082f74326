package app.dalsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.startCaches;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.widget.FrameLayout;

import app.cache2.CacheManager2;
import app.cover2.Section;
import app.dorsazo.client.HistoryStore;
import app.task.AsyncCallback;
import app.task.Callback;
import app.task.ErrorArgs;
import ashy.earl.ipc.IIpcService;
import ashy.earl.ipc.IpcException;
import ashy.earl.ipc.IpcClientStandIn;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayList;
import ashy.earl.task.closure.Closure1;
import ashy.earl.task.closure.Closure2;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.data.IpcSection;
import com.dorsazo.player.data.IpcSectionState;
import com.dorsazo.player.server.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.PlayerScreen;

/**
 * F6: another app hands its section list to the player's binder service (PlayerService, method
 * -2); OldPlayerManager keeps it per caller uid (stored under the caller's package), and a start
 * request (method -4) for one of them brings the player up and plays it on DalsaNixScheduler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OldPlayerManagerTest {

    /** Receives the response of a call: (result, error). */
    static final class Result {
        Object value;
        IpcException error;
        boolean done;
        static final AsyncCallback<Result, ErrorArgs> DONE = new AsyncCallback<Result, ErrorArgs>(Result.class, "onResult") {
            @Override
            public Object invoke(Result target, ErrorArgs args) {
                target.value = args.first;
                target.error = (IpcException) args.second;
                target.done = true;
                return null;
            }
        };
    }

    private static IpcSection webSection(long id) {
        IpcSection s = new IpcSection();
        s.playType = IpcSection.PLAY_TYPE_WEB;
        s.sectionId = id;
        s.sectionType = "menu";
        s.etag = "m" + id;
        s.duration = 20;
        s.scheduleId = 400;
        s.cachePolicy = 1;
        IpcSection.WebAttr web = new IpcSection.WebAttr();
        web.templateId = 3;
        web.playUrl = "http://cdn.test/menu/" + id + ".html";
        web.width = 1920;
        web.height = 1080;
        s.playAttrs = web;
        return s;
    }

    @Test
    public void sectionsFromAnotherAppAreKeptPerUidAndPlayed() throws Exception {
        Application app = initApp(true);
        new PlayerScreen(5050, "{\"id\":5050,\"name\":\"menu\",\"key\":\"k\",\"bind\":true,\"startPlay\":true}", null).ready(app);
        startCaches(app);
        CacheReporter.getInstance().start();
        waitFor("caches", () -> CacheManager2.getInstance().isInited() && CacheReporter.getInstance().isInited());

        // as PlayActivity sets it up: the activity to bring forward and the player with its scheduler
        OldPlayerManager manager = OldPlayerManager.getInstance();
        manager.setPlayerActivity(Activity.class);
        ItemPlayer player = new ItemPlayer("main", new FrameLayout(app), manager.getPlayScheduler());
        manager.setPlayer(player);
        waitFor("manager", manager::isInited);

        // the other app, under this process's uid
        int uid = Process.myUid();
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "com.example.menuboard");
        PlayerService service = Robolectric.setupService(PlayerService.class);
        IpcClientStandIn client = new IpcClientStandIn(IIpcService.Stub.asInterface(service.onBind(new Intent())));

        // an invalid section rejects the whole list
        IpcSection bad = webSection(0);
        Result rejected = new Result();
        List<IpcSection> badList = new ArrayList<>();
        badList.add(bad);
        client.call(-2, new Closure1<>(badList), new Callback(Result.DONE, rejected));
        waitFor("rejection", () -> rejected.done);
        assertNotNull(rejected.error);
        assertNull(manager.getCachedSections(uid));

        List<IpcSection> first = new ArrayList<>();
        first.add(webSection(71));
        Result set = new Result();
        client.call(-2, new Closure1<>(first), new Callback(Result.DONE, set));
        waitFor("sections kept", () -> manager.getCachedSections(uid) != null && manager.getCachedSections(uid).size() == 1);
        assertEquals(Boolean.TRUE, set.value);
        // a changed list replaces it and is stored under the caller's package
        List<IpcSection> list = new ArrayList<>();
        list.add(webSection(71));
        list.add(webSection(72));
        client.call(-2, new Closure1<>(list), new Callback(Result.DONE, new Result()));
        waitFor("sections replaced", () -> manager.getCachedSections(uid).size() == 2);
        waitFor("stored", () -> HistoryStore.getInstance().keys().contains("extra_cache_com.example.menuboard"));

        // the start request: the player activity is brought forward and the section plays
        IpcSectionState state = new IpcSectionState();
        state.sectionType = "menu";
        state.sectionId = 72;
        Result started = new Result();
        client.call(-4, new Closure2<>(state, 1), new Callback(Result.DONE, started));
        waitFor("start answer", () -> started.done);
        assertNull(started.error);
        assertEquals(Boolean.TRUE, started.value);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), launched.getComponent().getClassName());
        player.start();
        PlayList scheduler = (PlayList) manager.getPlayScheduler();
        waitFor("played", () -> !scheduler.getData().isEmpty());
        assertEquals(72, ((Section) scheduler.getData().get(0)).sectionId);

        // a section the app never sent is not found
        IpcSectionState unknown = new IpcSectionState();
        unknown.sectionType = "menu";
        unknown.sectionId = 99;
        Result missing = new Result();
        client.call(-4, new Closure2<>(unknown, 1), new Callback(Result.DONE, missing));
        waitFor("missing answer", () -> missing.done);
        assertEquals(IpcException.TYPE_REMOTE, missing.error.type);
        assertTrue(missing.error.toString(), missing.error.toString().contains("Can't find"));
    }
}
