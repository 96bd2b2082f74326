package com.dorsazo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.cover2.Section;
import app.daemon.ViewIds;

import com.dorsazo.player.app.DorsazoTestApp;
import com.dorsazo.player.base.app.InputEventDispatcher;
import com.dorsazo.shell.CommandRegistry;

import dorsazo.defaultplay.QaScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * PlayActivity opened from the launcher intent after DorsazoApp's start: its four players start
 * in their containers, the normal one playing its top scheduler's item, and a "cmd=debug" intent
 * plays its url through QaScheduler (an empty url does nothing); keys and touches go to
 * InputEventDispatcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DorsazoTestApp.class)
public class PlayActivityTest {
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void launcherIntentStartsTheFourPlayersAndDebugIntentPlaysItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        idle(1);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PlayActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, launch).setup();
        idle(3);
        PlayActivity activity = controller.get();

        String playlist = CommandRegistry.getInstance().execute("playlist", "test");
        for (String player : new String[]{"normal", "interactive", "cover", "widget"}) {
            assertTrue(playlist, playlist.contains(player + " play list"));
        }
        // no screen info yet: the normal player plays the placeholder in its container
        assertTrue(playlist, playlist.contains("[+]Placeholder"));
        assertEquals(1, ((FrameLayout) activity.findViewById(ViewIds.normalContainer)).getChildCount());
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Intent debug = new Intent(app, PlayActivity.class).putExtra("cmd", "debug").putExtra("url", "");
        controller.newIntent(debug);
        idle(1);
        assertEquals("stop", QaScheduler.getInstance().getState());

        controller.newIntent(debug.putExtra("url", "file:///sdcard/qa/index.html"));
        idle(1);
        assertTrue(QaScheduler.getInstance().getState(), !"stop".equals(QaScheduler.getInstance().getState()));

        // with a video and no place extras: the video sits top left, 160 x 90
        controller.newIntent(debug.putExtra("video", "/sdcard/qa/clip.mp4"));
        Section section = (Section) QaScheduler.getInstance().getPreparingInfo().item.getData();
        Section.VideoInfo video = ((Section.WebVideoAttr) section.playAttrs).videoInfo;
        assertEquals(0, video.x);
        assertEquals(0, video.y);
        assertEquals(160, video.width);
        assertEquals(90, video.height);

        List<Integer> keys = new ArrayList<>();
        InputEventDispatcher.getInstance().addListenerFirst(new InputEventDispatcher.InputListener() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                keys.add(event.getKeyCode());
                return true;
            }

            @Override
            public boolean onMotionEvent(MotionEvent event) {
                return true;
            }
        });
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(1, keys.size());
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
