package app.recommend;

import static app.recommend.RecommendControllerTest.startController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.playInteractivePage;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorsazo.face.app.FaceService;
import com.dorsazo.face.client.data.FaceResult;
import com.dorsazo.face.client.data.FaceSnapshot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;

import ashy.earl.ipc.ParcelWriter;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import dorsazo.defaultplay.QaScheduler;
import standin.BackendStandIn;

/**
 * R4: FaceDataPusher, started after RecommendController as DorsazoApp starts it, pushes what the
 * face app (stand-in) sees into the playing web section whose interactEvent is 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceDataPusherTest {
    private final BackendStandIn backend = new BackendStandIn();

    public FaceDataPusherTest() throws Exception {
    }

    @After
    public void tearDown() {
        backend.close();
        FaceService.reset();
    }

    /** One face the camera sees: a woman of 28. */
    private static FaceSnapshot womanOf28() {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginObject(p);
        ParcelWriter.writeString(p, 1, "female");
        ParcelWriter.writeInt(p, 3, 28);
        ParcelWriter.endObject(p, start);
        p.setDataPosition(0);
        FaceResult.FaceAttribute attribute = FaceResult.FaceAttribute.CREATOR.createFromParcel(p);
        p = Parcel.obtain();
        ParcelWriter.endObject(p, ParcelWriter.beginObject(p));
        p.setDataPosition(0);
        FaceResult face = FaceResult.CREATOR.createFromParcel(p);
        face.attribute = attribute;
        p = Parcel.obtain();
        start = ParcelWriter.beginObjectHeader(p);
        ParcelWriter.writeTypedList(p, 1, Collections.singletonList(face), 0);
        ParcelWriter.writeString(p, 2, "c1");
        ParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);
        return FaceSnapshot.CREATOR.createFromParcel(p);
    }

    @Test
    public void whatTheCameraSeesReachesTheInteractiveWebSection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FaceDataCenterTest.connect(100100000);
        startController(backend);
        FaceDataPusher.getInstance().start();

        // A web section plays on the main player, as PlayActivity hands its players over.
        FrameLayout container = fullHdLayout(app);
        ItemPlayer player = new ItemPlayer("normal", container, QaScheduler.getInstance());
        player.setSwitcher(new TransitionPlayer());
        FaceDataPusher.getInstance().setItemPlayers(player);
        player.start();
        WebView web = playInteractivePage(player, container, "http://shop.test/face.html");

        FaceService.sendFaceInfo(womanOf28());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.notifyData(") && js.endsWith(")"));
        JSONObject face = new JSONObject(js.substring(18, js.length() - 1)).getJSONArray("identifyLst").getJSONObject(0);
        assertEquals("female", face.getString("userGender"));
        assertEquals(28, face.getInt("userAge"));
    }
}
