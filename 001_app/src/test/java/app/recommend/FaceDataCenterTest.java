package app.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.dorsazo.face.app.FaceService;
import com.dorsazo.face.client.data.FaceSnapshot;
import com.dorsazo.face.client.data.TrackObj;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ashy.earl.ipc.ParcelWriter;
import face.service.FaceClient;
import standin.OtherApps;

/**
 * FaceDataCenter bound through FaceClient to the face app stand-in: what the camera sees reaches
 * the face data listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceDataCenterTest {
    static final String PKG = "com.dorsazo.face";
    static final String CLS = "com.dorsazo.face.app.FaceService";

    @After
    public void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{FaceDataCenter.class, FaceClient.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        FaceService.reset();
    }

    static FaceDataCenter connect(int faceAppVersion) {
        Application app = initApp(true);
        OtherApps.install(app, PKG, faceAppVersion, CLS, FaceService.class);
        FaceDataCenter center = FaceDataCenter.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        return center;
    }

    static TrackObj track(int state, String userTag) {
        TrackObj t = TrackObj.CREATOR.createFromParcel(emptyObject());
        t.mTrackState = state;
        t.mSearch = TrackObj.Search.CREATOR.createFromParcel(emptyObject());
        t.mSearch.mUserTag = userTag;
        return t;
    }

    static FaceSnapshot snapshot(String cursor) {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(p);
        ParcelWriter.writeString(p, 2, cursor);
        ParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);
        return FaceSnapshot.CREATOR.createFromParcel(p);
    }

    private static Parcel emptyObject() {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginHeader(p);
        ParcelWriter.finishHeader(p, start);
        p.setDataPosition(0);
        return p;
    }

    static class Recorder implements FaceDataCenter.FaceDataListener {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onStatusChanged(TrackObj status) {
            events.add(status);
        }

        @Override
        public void onFacesUpdated(FaceSnapshot result) {
            events.add(result);
        }

        @Override
        public void onPlayStateChanged(int state) {
            events.add(state);
        }
    }

    @Test
    public void whatTheFaceAppSeesReachesTheListenersAndIdentifyIsSwitched() throws Exception {
        FaceDataCenter center = connect(100100000);
        assertEquals(1, FaceService.identifyListeners.size());
        assertTrue(FaceService.moduleListeners.isEmpty());
        assertEquals(3, center.getPlayState());
        Recorder recorder = new Recorder();
        center.addListener(recorder);

        FaceService.sendFaceCount(2);
        FaceService.sendTrack(track(10, "vip-7"));
        FaceService.sendFaceInfo(snapshot("c1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, recorder.events.size());
        assertEquals(2, recorder.events.get(0));
        assertEquals("vip-7", ((TrackObj) recorder.events.get(1)).mSearch.mUserTag);
        assertEquals("c1", ((FaceSnapshot) recorder.events.get(2)).cursor);

        center.setActive(true);
        assertTrue(FaceService.identifying);
        center.setActive(false);
        assertFalse(FaceService.identifying);
    }

    @Test
    public void anOlderFaceAppGetsTheModuleListenerAndItsStatusCountsFaces() throws Exception {
        FaceDataCenter center = connect(100000000);
        assertTrue(FaceService.identifyListeners.isEmpty());
        assertEquals(1, FaceService.moduleListeners.size());
        Recorder recorder = new Recorder();
        center.addListener(recorder);

        FaceService.sendModuleStatus(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.events.size());
        assertEquals(0, recorder.events.get(0));
    }

    @Test
    public void aFaceAppBelowTheRequiredVersionIsNotAskedToIdentify() {
        FaceDataCenter center = connect(1000001);
        center.setActive(true);
        assertFalse(FaceService.identifying);
    }
}
