package app.recommend;

import android.os.Looper;
import android.os.SystemClock;

import app.core.BaseService;
import app.core.ObserverList;
import app.recommend4.SurfaceListenerAdapter;
import app.report.FaceRecord;
import app.report.FaceReporter;
import com.dorsazo.player.base.app.AppContext;

import com.dorsazo.face.client.data.FaceResult;
import com.dorsazo.face.client.data.FaceSnapshot;
import com.dorsazo.face.client.data.TrackObj;

import face.service.FaceClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton around FaceClient. It fans client callbacks out to FaceDataListeners and reports track
 * results and newly seen faces through FaceReporter.
 */
public class FaceDataCenter {

    private ObserverList listeners = new ObserverList();
    private FaceClient player;
    private long lastReportTime;
    private SurfaceListenerAdapter stateCallback = new SurfaceListenerAdapter() {

        @Override
        public void onFaceCountChanged(int state) {
            for (FaceDataListener listenerr : (Iterable<FaceDataListener>) getListeners(FaceDataCenter.this)) {
                listenerr.onPlayStateChanged(state);
            }
        }

        @Override
        public void onFaceNumChanged(int state) {
            FaceReporter.getInstance().reportStatusCode(state);
        }

        @Override
        public void onFaceTrackChanged(TrackObj obj) {
            for (FaceDataListener listenerr : (Iterable<FaceDataListener>) getListeners(FaceDataCenter.this)) {
                listenerr.onStatusChanged(obj);
            }

            // Only track results with trackState 10 produce a FaceRecord. Every track result is
            // still forwarded to listeners above.
            if (obj.mTrackState == 10) {
                FaceRecord info = new FaceRecord();
                TrackObj.Face face = obj.mFace;
                TrackObj.Search search = obj.mSearch;
                if (face != null) {
                    info.age = face.age;
                    info.gender = face.imageUrl;
                }
                if (search != null) {
                    info.userId = search.mUserTag;
                    info.faceToken = search.mFaceToken;
                }
                info.iconUrl = obj.mIconUrl;

                FaceReporter.getInstance().reportTrack(info);
            }
        }

        @Override
        public void onFaceInfo(FaceSnapshot result) {
            // Listeners get every snapshot before de-duplication, so they still see faces that are
            // not reported again.
            for (FaceDataListener listenerr : (Iterable<FaceDataListener>) getListeners(FaceDataCenter.this)) {
                listenerr.onFacesUpdated(result);
            }
            onFaceDataReceived(FaceDataCenter.this, result);
        }

    };
    private List cachedFaces = new ArrayList<>();
    private int playState;
    private static volatile FaceDataCenter instance;

    /**
     * Registering the listener with the main looper means these callbacks are delivered there.
     * playState mirrors the client's state changes.
     */
    private FaceDataCenter() {
        player = FaceClient.getInstance();
        player.init(AppContext.getContext());
        player.addStateListener(new BaseService.StateListener() {
            @Override
            public void onStateChanged(int newState) {
                playState = newState;
            }
        });
        player.setListener(stateCallback, Looper.getMainLooper());
    }

    static ObserverList getListeners(FaceDataCenter t) { 
        return t.listeners;
    }
    static void onFaceDataReceived(FaceDataCenter t, FaceSnapshot result) { 
        t.reportNewFaces(result);
    }

    // Reports only faces not seen before; the cache of seen faces is cleared every 30 seconds.
    private void reportNewFaces(FaceSnapshot result) {
        // Null or empty snapshots return before the time check, so they never start or reset the
        // 30-second window.
        if (result == null || result.items == null || result.items.isEmpty()) {
            return;
        }
        List<FaceRecord> faces = new ArrayList<>();
        // With an empty cache, every face with vipAuth or faceAttr is reported and cached, even
        // repeats within the same snapshot.
        if (cachedFaces.isEmpty()) {
            for (int i = 0; i < result.items.size(); i++) {
                FaceResult item = (FaceResult) result.items.get(i);
                FaceResult.VipAuthInfo info = item.vipAuth;
                FaceResult.FaceAttribute attr = item.attribute;
                if (info == null && attr == null) {
                    continue;
                }
                FaceRecord faceInfo = new FaceRecord();
                if (info != null) {
                    faceInfo.userId = info.authCode;
                }
                if (attr != null) {
                    faceInfo.age = attr.age;
                    faceInfo.gender = attr.gender;
                }
                faces.add(faceInfo);
                cachedFaces.add(item);
            }
        } else {
            for (int i = 0; i < result.items.size(); i++) {
                FaceResult item = (FaceResult) result.items.get(i);
                FaceResult.VipAuthInfo info = item.vipAuth;
                FaceResult.FaceAttribute attr = item.attribute;
                if (info == null && attr == null) {
                    continue;
                }
                boolean hasFound = false;
                // Faces are de-duplicated only by vipAuth.authCode. A face without vipAuth never
                // matches, so attribute-only faces are reported on every snapshot.
                for (int j = 0; j < cachedFaces.size(); j++) {
                    FaceResult cached = (FaceResult) cachedFaces.get(j);
                    FaceResult.VipAuthInfo previousInfo = cached.vipAuth;
                    if (previousInfo == null || info == null) {
                        continue;
                    }
                    if (previousInfo.authCode.equals(info.authCode)) {
                        hasFound = true;
                        break;
                    }
                }
                if (!hasFound) {
                    FaceRecord faceInfo = new FaceRecord();
                    if (info != null) {
                        faceInfo.userId = info.authCode;
                    }
                    if (attr != null) {
                        faceInfo.age = attr.age;
                        faceInfo.gender = attr.gender;
                    }
                    faces.add(faceInfo);
                    cachedFaces.add(item);
                }
            }
        }
        // The first non-empty snapshot starts the window. For example, if it started at 0 ms, a
        // call at 31000 ms reports its new faces and then clears the cache, so the next call
        // reports everyone again.
        if (lastReportTime <= 0) {
            lastReportTime = SystemClock.elapsedRealtime();
        } else {
            if (SystemClock.elapsedRealtime() - lastReportTime > 30000) {
                cachedFaces.clear();
                lastReportTime = SystemClock.elapsedRealtime();
            }
        }
        if (!faces.isEmpty()) {
            FaceReporter.getInstance().reportFaces(faces);
        }
    }

    public static FaceDataCenter getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (FaceDataCenter.class) {
            if (instance == null) {
                instance = new FaceDataCenter();
            }
        }
        return instance;
    }

    public void removeListener(FaceDataListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void addListener(FaceDataListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Holds the last state value pushed by FaceClient, or 0 before any state change arrives.
     */
    public int getPlayState() {
        return playState;
    }

    /**
     * true enables face identification on the client, false disables it.
     */
    public void setActive(boolean active) {
        if (active) {
            player.enableFaceIdentify();
        } else {
            player.disableFaceIdentify();
        }

    }



    public static interface FaceDataListener {
        public void onStatusChanged(TrackObj status);

        public void onFacesUpdated(FaceSnapshot result);

        public void onPlayStateChanged(int state);
    }

}
