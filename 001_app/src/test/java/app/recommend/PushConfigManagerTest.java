package app.recommend;

import static app.recommend.RecommendControllerTest.startController;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.dorsazo.face.app.FaceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import launcher.ProviderUris;
import standin.BackendStandIn;
import trigger.TriggerManager;

import support.TestSupport.QueryProvider;

/**
 * R4: PushConfigManager reads the launcher's provider keys ("wel_push", "screen_push",
 * "wel_sampling"); RecommendController then has the face app (stand-in) identify, and what it
 * identifies raises triggers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushConfigManagerTest {
    private final BackendStandIn backend = new BackendStandIn();
    private final List<String> triggers = new ArrayList<>();

    public PushConfigManagerTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        FaceService.reset();
    }

    /** The launcher's config rows (key in column 1, value in column 2), as its provider serves them. */
    public static class LauncherConfig extends QueryProvider {
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "key", "value"});
            for (String[] row : rows) {
                cursor.addRow(new Object[]{cursor.getCount(), row[0], row[1]});
            }
            return cursor;
        }
    }

    @Test
    public void theLaunchersConfigSwitchesFaceIdentificationAndAVipRaisesVipAuthAndVip() throws Exception {
        LauncherConfig.rows.add(new String[]{"wel_push", "1"});
        Robolectric.setupContentProvider(LauncherConfig.class, "com.dorsazo.launch.MContentProvider.set");
        FaceDataCenterTest.connect(100100000);
        TriggerManager.getInstance().addListener((name, value) -> triggers.add(name + ":" + value));
        // A task that waits to show a product cover (theme 3) to whoever the camera sees.
        startController(backend, RecommendControllerTest.TASKS.replace("\"theme_id\":1", "\"theme_id\":3"));
        idleUntil(() -> FaceService.identifying);
        assertTrue(FaceService.identifying);
        assertTrue(PushConfigManager.getInstance().isEnabled());

        backend.queue(200, "{\"status\":\"ok\",\"data\":[{\"stay_user_info\":{\"sex\":1},"
                + "\"product_list\":[{\"product_id\":1,\"product_name\":\"Cake\"}]}]}");
        FaceService.sendTrack(FaceDataCenterTest.track(10, "vip-7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(triggers.toString(), triggers.contains("vip_auth:vip-7"));
        // The visitor's products are fetched for the cover, and "vip" is raised when they come.
        idleUntil(() -> triggers.contains("vip:true"));
        assertTrue(triggers.toString(), triggers.contains("vip:true"));
        String asked = backend.calls().get(backend.calls().size() - 1).data().toString();
        assertTrue(asked, asked.contains("get_face_camera_push_info") && asked.contains("vip-7"));

        // Only a value of exactly 1 is on: the launcher's change turns identification off again.
        LauncherConfig.rows.set(0, new String[]{"screen_push", "2"});
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ProviderUris.contentUri, null);
        idleUntil(() -> !FaceService.identifying);
        assertFalse(FaceService.identifying);
        assertFalse(PushConfigManager.getInstance().isEnabled());
    }

}
