package app.kfc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorsazo.kfcdisplay.KfcService;
import com.dorsazo.player.base.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * KfcClient bound to the KFC display service stand-in as the display app's service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KfcClientTest {
    private static final String PKG = "com.dorsazo.kfcdisplay";
    private static final String CLS = "com.dorsazo.kfcdisplay.KfcService";

    @Test
    public void contentPushedThroughTheBinderReachesTheDisplayService() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "key", 1, true);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        KfcService service = Robolectric.setupService(KfcService.class);
        Intent intent = new Intent().setClassName(PKG, CLS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PKG, CLS), service.onBind(intent));

        KfcClient client = KfcClient.Companion.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());

        assertTrue(client.sendContentInfo("{\"menu\":\"breakfast\"}", 5L));
        assertTrue(client.sendContentInfo("{\"menu\":\"old\"}", 3L));

        assertEquals(Arrays.asList("5:{\"menu\":\"breakfast\"}", "3:{\"menu\":\"old\"}"), KfcService.received);
        assertEquals("{\"menu\":\"breakfast\"}", KfcService.shownContent);
    }
}
