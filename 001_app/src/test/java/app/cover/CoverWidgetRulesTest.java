package app.cover;

import static app.cover.CoverWidgetSchedulerTest.coverLayout;
import static app.cover.CoverWidgetSchedulerTest.scheduleAnswer;
import static app.cover.CoverWidgetSchedulerTest.screenWithCaches;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.engine.AndengineEngine;
import ashy.earl.player.ItemPlayer;
import ipc.aidl.PlayTaskManager;
import torralix.TorralixGroupStandIn;

/**
 * When the cover widgets change (IM "widget_updated"), the scene playing is let go (its engine
 * stopped, its surface taken off the cover area) and the new widget's scene plays: stars
 * ("\u661f\u661f", client animation 3) show the star scene.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TorralixGroupStandIn.DatagramTagging.class)
public class CoverWidgetRulesTest {

    @Test
    public void changedWidgetReleasesTheOldSceneAndPlaysStars() throws Exception {
        Application app = initApp(false);
        TorralixGroupStandIn screen = screenWithCaches(app, scheduleAnswer(2, "\u96ea\u82b1"));
        FrameLayout coverLayout = coverLayout();
        PlayTaskManager taskManager = PlayTaskManager.getInstance();
        new ItemPlayer("cover", coverLayout, taskManager.getCoverWidgets()).start();
        taskManager.start();
        waitFor("snow", 10, () -> taskManager.getCoverWidgets().getPlayingInfo() != null);
        SnowScene snow = (SnowScene) taskManager.getCoverWidgets().getPlayingInfo().item;
        waitFor("snow running", 10, () -> snow.engine != null && snow.engine.isRunning());
        AndengineEngine snowEngine = snow.engine;
        View snowSurface = snow.getView2();

        screen.backend.queue("get_ds_player_schedule", 200, scheduleAnswer(3, "\u661f\u661f"));
        screen.sendIm("{\"cmd\":\"widget_updated\"}");
        waitFor("stars", 10, () -> taskManager.getCoverWidgets().getPlayingInfo() != null
                && taskManager.getCoverWidgets().getPlayingInfo().item instanceof StarScene);
        waitFor("snow let go", 10, () -> snow.engine == null);
        assertTrue(!snowEngine.isRunning());
        assertNull(snowSurface.getParent());
        assertNull(snow.getView2());

        StarScene stars = (StarScene) taskManager.getCoverWidgets().getPlayingInfo().item;
        waitFor("stars running", 10, () -> stars.engine != null && stars.engine.isRunning());
        assertEquals(coverLayout, stars.getView2().getParent());
        assertEquals(10, stars.engine.getScene().getChildCount());
        screen.backend.close();
    }
}
