package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.example.speech.service.SpeakService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;

/**
 * TtsSpeakClient bound to the speech service stand-in as the speech app's service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TtsSpeakClientTest {
    private static final String PKG = "com.example.speech";
    private static final String CLS = "com.example.speech.service.SpeakService";

    @After
    public void tearDown() {
        TtsSpeakClient.getInstance().disconnect();
        SpeakService.spoken.clear();
    }

    @Test
    public void connectedClientSpeaksThroughTheServiceAndSkipsEmptyText() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        SpeakService service = Robolectric.setupService(SpeakService.class);
        Intent intent = new Intent().setClassName(PKG, CLS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PKG, CLS), service.onBind(intent));

        TtsSpeakClient client = TtsSpeakClient.getInstance();
        client.connect(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());

        client.speak("请A001号取餐", "1");
        client.speak("", "0");
        client.speak("A002", "");

        assertEquals(Collections.singletonList("1:请A001号取餐"), SpeakService.spoken);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("请A001号取餐", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
    }

    @Test
    public void speakWithoutTheServiceDoesNothing() {
        TtsSpeakClient.getInstance().speak("A003", "0");
        assertTrue(SpeakService.spoken.isEmpty());
    }
}
