package com.dorsazo.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.installServerApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.dorsazo.player.app.DorsazoTestApp;
import com.dorsazo.player.base.app.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import standin.ServerModules;

/**
 * PlayActivity turns to the orientation of its screen as the server app's "screen" module gives
 * it: a screen that supports rotation gets the server's orientation when the activity starts, and
 * a later change of the screen info turns the shown activity again (no rotation: unspecified).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayActivityOrientationTest.App.class)
public class PlayActivityOrientationTest {
    private static final ServerModules.Screen SCREEN = new ServerModules.Screen(screenInfo(2, true));

    private static String screenInfo(int orientation, boolean supportRotate) {
        return "{\"id\":42,\"name\":\"screen-42\",\"key\":\"key-42\",\"bind\":true,\"orientation\":"
                + orientation + ",\"supportRotate\":" + supportRotate + "}";
    }

    /** DorsazoTestApp with the server app installed before the start, its screen bound (portrait). */
    public static class App extends DorsazoTestApp {
        @Override
        public void onCreate() {
            try {
                installServerApp(this, SCREEN);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** The server app tells the player its screen changed, as its "screen" module does. */
    private static void serverChanges(String info) throws Exception {
        SCREEN.screenInfo = info;
        SCREEN.callback.onScreenInfoChanged(info, SCREEN.screenString);
    }

    @Test
    public void orientationFollowsTheScreenInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenManager manager = ScreenManager.getInstance();
        waitFor("screen info", () -> manager.getScreenInfo() != null);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        serverChanges(screenInfo(3, true));
        waitFor("reverse landscape", () -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        serverChanges(screenInfo(3, false));
        waitFor("unspecified", () -> activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
