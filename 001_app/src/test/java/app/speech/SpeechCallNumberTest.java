package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;
import static support.TestSupport.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.recommend.RecommendControllerTest;
import com.dorsazo.player.base.app.GrantPermissionModule;
import com.example.speech.service.SpeakService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.BackendStandIn;

/**
 * F4: SpeechCallNumber started as DorsazoApp starts it, with PlayActivity's TTS client connected
 * to the speech service: an IM "wddzp_calling_change" whose voice switch is on speaks its text
 * (voice "1" for male) through the service; with the switch off nothing is spoken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechCallNumberTest {
    private static final String PKG = "com.example.speech";
    private static final String CLS = "com.example.speech.service.SpeakService";
    private final BackendStandIn backend;

    public SpeechCallNumberTest() throws Exception {
        backend = new BackendStandIn();
    }

    @After
    public void tearDown() {
        TtsSpeakClient.getInstance().disconnect();
        SpeakService.spoken.clear();
        backend.close();
        RecommendControllerTest.stopController();
    }

    private static void call(String switchState) throws Exception {
        RecommendControllerTest.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"wddzp_calling_change\","
                + "\"notes\":{\"voice_switch\":\"" + switchState + "\",\"voice_conent\":\"请A001号取餐\",\"voice_type\":\"male\","
                + "\"voice_delay_tm\":0,\"no1_ready\":\"\",\"no2_wait\":\"A001\",\"no2_ready\":\"\"}}]]");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aCallToAWindowReportsTheCalledNumberNotTheWindowsToo() {
        initApp(false);
        try {
            assertEquals(12, SpeechCallNumber.extractDigitsOf(SpeechCallNumber.getInstance(), "请12号到3号窗口"));
        } finally {
            ReflectionHelpers.setStaticField(SpeechCallNumber.class, "instance", null);
        }
    }

    @Test
    public void callingChangeSpeaksThroughTheSpeechServiceWhenSwitchedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        SpeakService service = Robolectric.setupService(SpeakService.class);
        Intent intent = new Intent().setClassName(PKG, CLS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PKG, CLS), service.onBind(intent));
        RecommendControllerTest.startController(backend);
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(self.requestedPermissions);
        GrantPermissionModule.getInstance().start();
        SpeechCallNumber.getInstance().start();
        TtsSpeakClient.getInstance().connect(app);
        waitFor("tts connected", 100, () -> TtsSpeakClient.getInstance().isConnected());

        call("off");
        assertTrue(SpeakService.spoken.toString(), SpeakService.spoken.isEmpty());
        call("on");
        waitFor("spoken", 100, () -> !SpeakService.spoken.isEmpty());
        assertEquals(Collections.singletonList("1:请A001号取餐"), SpeakService.spoken);
    }
}
