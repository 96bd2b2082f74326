package com.dorsazo.player.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.find;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;

import dorsazo.defaultplay.FallbackScheduler;
import dorsazo.defaultplay.QaScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.PlayerScreen;

/**
 * While a web section plays, IM "dsg_show" launches the roulette game app and
 * "gm_event_push_datas" the camera game app, each with what the message carried.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameHelperTest {
    private Application app;
    private PlayerScreen screen;

    @Before
    public void setUp() throws Exception {
        app = initApp(false);
        screen = new PlayerScreen(42, "{\"id\":42,\"key\":\"key-42\",\"bind\":true,\"orientation\":2}", null).ready(app);
        installGame("com.dorsazo.roulettegame");
        installGame("com.dorsazo.htmluse");
    }

    private void installGame(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
    }

    private static void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** A web section playing in the "normal" player, as QaScheduler plays a debug url. */
    private void playWebSection(GameHelper games) {
        FrameLayout container = fullHdLayout(app);
        ItemPlayer player = new ItemPlayer("normal", container, QaScheduler.getInstance(), new FallbackScheduler());
        player.setSwitcher(new TransitionPlayer());
        games.setPlayer(player);
        player.start();
        idle(2);
        QaScheduler.getInstance().playUrl("http://game.test/page.html", 1080, 1920, null, 160, 90, 0, 0);
        idle(1);
        WebView web = find(container, WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://game.test/page.html");
        idle(5);
    }

    @Test
    public void imGameCommandsLaunchTheGameApps() throws Exception {
        GameHelper games = GameHelper.getInstance();
        games.start();
        Robolectric.setupService(MessageProxyerService.class);
        playWebSection(games);

        String show = "[@ds_control@][[##json##:{\"cmd\":\"dsg_show\",\"g_t\":1}]]";
        screen.im.receive("hub", show);
        idle(1);
        Intent roulette = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorsazo.roulettegame", roulette.getComponent().getPackageName());
        Params params = roulette.getParcelableExtra("params");
        assertEquals(42, params.screenId);
        assertEquals("key-42", params.screenKey);
        assertEquals(90, params.rotation);
        assertEquals(show, params.startImMessage);

        // the game runs: another show is not launched again
        screen.im.receive("hub", show);
        idle(1);
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.im.receive("hub", "[@ds_control@][[##json##:{\"cmd\":\"gm_event_push_datas\",\"content\":\"frame-1\"}]]");
        idle(1);
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorsazo.htmluse", camera.getComponent().getPackageName());
        assertEquals("frame-1", camera.getStringExtra("content"));
    }

    @Test
    public void aShowForAGameNotInstalledLeavesTheNextShowFree() throws Exception {
        GameHelper games = GameHelper.getInstance();
        games.start();
        Robolectric.setupService(MessageProxyerService.class);
        playWebSection(games);

        // g_t 2001 is com.dorsazo.zww, which is not installed
        screen.im.receive("hub", "[@ds_control@][[##json##:{\"cmd\":\"dsg_show\",\"g_t\":2001}]]");
        idle(1);
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.im.receive("hub", "[@ds_control@][[##json##:{\"cmd\":\"dsg_show\",\"g_t\":1}]]");
        idle(1);
        Intent roulette = shadowOf(app).getNextStartedActivity();
        assertEquals("com.dorsazo.roulettegame", roulette.getComponent().getPackageName());
    }
}
