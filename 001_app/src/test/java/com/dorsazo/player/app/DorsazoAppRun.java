package com.dorsazo.player.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.core.Logger2;

import com.dorsazo.player.PlayActivity;
import com.dorsazo.player.base.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.ServerAppStandIn;
import standin.ServerModules;
import support.TestSupport;

/**
 * The start, run on demand (surefire's default *Test pattern leaves it out):
 * DorsazoApp's main-process start, BOOT_COMPLETED to BootReceiver, PlayActivity opened from the
 * launcher intent; prints what it shows, what the server app's shell shows for "playlist" and
 * "cache" typed at it, and what it logs.
 *
 *   mvn -q install -DskipTests && mvn -q -pl 001_app test -Dtest=DorsazoAppRun -Dsurefire.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DorsazoAppRun.App.class)
public class DorsazoAppRun {
    /**
     * DorsazoTestApp with the server app (com.dorsazo.server) installed before the start: its
     * netcore module points at the loopback backend stand-in; im, report, screen (no screen
     * bound) and shell modules. The launcher is left out, so BOOT_COMPLETED opens the player.
     * The app's storage (its files dir) gets a disk as a device has: 64 GiB, 32 free (Robolectric's
     * StatFs reports 0 bytes, and every download would fail for space).
     */
    public static class App extends DorsazoTestApp {
        static final ServerModules.Shell SHELL = new ServerModules.Shell();

        @Override
        public void onCreate() {
            ServerModules.Screen screen = new ServerModules.Screen();
            screen.fetchState = "{\"status\":\"ok\"}"; // answered, no screen bound yet
            ServerAppStandIn.modules.put("shell", SHELL);
            try {
                ShadowStatFs.registerStats(getFilesDir().getCanonicalFile(), 1 << 24, 1 << 23, 1 << 23);
                TestSupport.installServerApp(this, screen);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== DorsazoApp: " + app.getClass().getName() + ", process "
                + AppContext.getCurrentProcess() + " (type " + AppContext.getProcessType() + ")");
        // the app's own log switch: "all" loggable at DEBUG, then "dev.example.log" re-runs
        // initLogging, which adds the Android log sink
        ShadowLog.setLoggable("all", Log.DEBUG);
        ShadowLog.stream = System.out;
        app.sendBroadcast(new Intent("dev.example.log"));
        idle(1);
        System.out.println("== started services:");
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("   " + service.getComponent().getClassName());
        }

        System.out.println("== BOOT_COMPLETED");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        Intent boot = shadowOf(app).getNextStartedActivity();
        System.out.println("   started: " + (boot == null ? null : boot.getComponent().getClassName()));

        System.out.println("== PlayActivity from the launcher intent");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, launch).setup().get();
        idle(5);
        System.out.println("== what it shows:");
        printViews(activity.getWindow().getDecorView(), "   ");
        System.out.println("== typed at the server app's shell (the cache report comes after its answer):");
        App.SHELL.type("playlist");
        App.SHELL.type("cache");
        TestSupport.waitFor("cache report", () -> App.SHELL.shown.toString().contains("Cache overview"));
        for (String shown : App.SHELL.shown) {
            System.out.println(shown);
        }

        System.out.println("== log file of the start (before the Android sink was on):");
        File log = Logger2.FileLogSink.getLogFile(null);
        if (log.exists()) {
            System.out.println(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
    }

    private static void printViews(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : safeName(view);
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(view.getId());
        }
    }
}
