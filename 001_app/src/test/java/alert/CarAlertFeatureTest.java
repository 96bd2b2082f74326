package alert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;

import app.recommend.RecommendControllerTest;
import app.sysservice.MagicShellManager;
import ashy.earl.magicshell.MagicShellService;
import app.rensavel.ChannelManager;
import ipc.aidl.PlayTaskManager;
import torralix.TorralixChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendStandIn;

/**
 * F13: CarAlertFeature started as DorsazoApp starts it, its layout attached as PlayActivity does:
 * the broadcast "com.broadcast.car.alert_status" stores the switch (through the magic shell's
 * system properties); "com.broadcast.car.alert_test" then shows the alert images when it is
 * "start" and hides the blinking one when it is "stop".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarAlertFeatureTest {
    private static final String SHELL = "ashy.earl.magicshell";
    private final BackendStandIn backend;

    public CarAlertFeatureTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        backend.close();
        RecommendControllerTest.stopController();
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusThenTestBroadcastShowsAndHidesTheAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = SHELL;
        info.versionCode = 200;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SHELL;
        shadowOf(app.getPackageManager()).installPackage(info);
        MagicShellService.version = 200;
        MagicShellService service = Robolectric.setupService(MagicShellService.class);
        Intent bind = new Intent().setClassName(SHELL, SHELL + ".MagicShellService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(SHELL, SHELL + ".MagicShellService"), service.onBind(bind));
        RecommendControllerTest.startController(backend);
        MagicShellManager.getInstance().init(app);
        PlayTaskManager.getInstance().start();
        TorralixChannel.getInstance();
        ChannelManager.getInstance().start();
        CarAlertFeature feature = CarAlertFeature.obtain();
        feature.start();
        waitFor("started", 100, feature::isInited);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        feature.attachLayout(container);
        assertEquals(2, container.getChildCount());
        View carAlert = container.getChildAt(0);
        View callService = container.getChildAt(1);
        assertEquals(View.INVISIBLE, carAlert.getVisibility());

        send(new Intent("com.broadcast.car.alert_status").putExtra("status", "start"));
        waitFor("status stored", 100, () -> "start".equals(android.os.SystemProperties.get("persist.sys.car.alert.status")));
        send(new Intent("com.broadcast.car.alert_test"));
        assertEquals(View.VISIBLE, carAlert.getVisibility());
        assertEquals(View.VISIBLE, callService.getVisibility());

        send(new Intent("com.broadcast.car.alert_status").putExtra("status", "stop"));
        waitFor("status stored", 100, () -> "stop".equals(android.os.SystemProperties.get("persist.sys.car.alert.status")));
        send(new Intent("com.broadcast.car.alert_test"));
        assertEquals(View.INVISIBLE, carAlert.getVisibility());
    }
}
