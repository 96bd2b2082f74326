package app.recommend;

import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;
import app.cover2.Section;

import ashy.earl.common.task.Task;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import com.dorsazo.face.client.data.FaceResult;
import com.dorsazo.face.client.data.FaceSnapshot;
import com.dorsazo.face.client.data.TrackObj;
import com.dorsazo.player.base.app.AppBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes the latest face snapshot as JSON into section web items whose Section has interactEvent
 * 2. Each face update re-notifies every tracked active item.
 */
public class FaceDataPusher extends AppBase {

    private PlayerListener playerListener = new PlayerListener();
    private FaceSnapshot faceData;
    private ItemPlayer[] itemPlayers;
    private static volatile FaceDataPusher instance;
    private Task notifyTask;
    /**
     * Static and shared by every instance. It holds the ScheduleInfo entries reported in state 3
     * and matches them by reference when they are removed in state 8.
     */
    private static List activeItems = new ArrayList<>();

    /**
     * Bound with a SectionItem as its argument. It runs notifyJsOnFaces on the main context once
     * the posted delay has passed.
     */
    private static final AsyncMethod delayJsCallMethod = new AsyncMethod(FaceDataPusher.class, "delayJsCallData") {
        @Override
        public Object invoke(Object self, EventArgs e) {
            return invokeDelayJs((FaceDataPusher) self, (DataEventArgs) e);
        }
        
    public Void invokeDelayJs(FaceDataPusher t, DataEventArgs e) { 
        t.notifyJsOnFaces((SectionItem) e.first);
        return null;
    }
    };

    private class PlayerListener extends ItemPlayer.ListenerAdapter {
        @Override
        public void onItemState(ScheduleInfo item, int state, Object result) {
            switch (state) {
                case PlayItem.PREPARED:
                    // Only Section-backed items are tracked, because onItemPrepared casts item
                    // data to Section without checking.
                    if (!(item.item.getData() instanceof Section)) {
                        break;
                    }
                    activeItems.add(item);
                    break;
                case PlayItem.RELEASED:
                    if (activeItems == null) return;
                    // Matching is by identity (==), so a different ScheduleInfo with equal
                    // contents is not removed.
                    for (int i = activeItems.size() - 1; i >= 0; i--) {
                        if (item == activeItems.get(i)) {
                            activeItems.remove(i);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void setItemPlayers(ItemPlayer... itemPlayers) {
        Logger2.debug("recommend", " set ItemPlayer");
        // A null array leaves the previously set players and their listeners unchanged.
        if (itemPlayers == null) {
            return;
        }
        this.itemPlayers = itemPlayers;
        for (ItemPlayer itemPlayer : itemPlayers) {
            itemPlayer.addListener(playerListener);
        }
    }

    private void notifyJsOnFaces(SectionItem item) {
        notifyTask = null;
        pushIdentifyData(item);
    }


    private void pushIdentifyData(SectionItem item) {
        JSONObject identifyJson = buildIdentifyJson();
        if (identifyJson == null) {
            return;
        }
        // The JSON object text is spliced straight into the call as a JS object literal, giving
        // window.notifyData({"identifyLst":[...]}).
        item.runJsOnWeb(
                "window.notifyData(" + identifyJson.toString() +
                        ")");
    }


    private void onItemPrepared(ScheduleInfo item) {
        Section data = (Section) item.item.getData();
        // Only sections with interactEvent 2 receive face data. Others are ignored even while
        // active.
        if (data.interactEvent == 2) {
            Logger2.debug("recommend", "[SimpleForItemPlayerDataImpl] [onItemPrepared] ");
            SectionItem sectionItem = (SectionItem) item.item;
            if (notifyTask != null) {
                return;
            }
            Logger2.debug("recommend", "[SimpleForItemPlayerDataImpl] [notify in] ");
            // The push is delayed 100 ms on the main context and carries the SectionItem, not the
            // ScheduleInfo.
            AppContext.main().postDelayed(TaskFactory.bindArg(delayJsCallMethod, this, sectionItem), 100L);
        }
    }

    public static FaceDataPusher getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (FaceDataPusher.class) {
            if (instance == null) {
                instance = new FaceDataPusher();
            }
        }
        return instance;
    }

    /**
     * Returns null when there is no snapshot, no face yields any field, or a JSONException occurs.
     * Faces with neither vipAuth nor faceAttr are skipped, so a 3-face snapshot with one such face
     * gives a 2-entry identifyLst.
     */
    private JSONObject buildIdentifyJson() {
        if (faceData == null || faceData.items == null || faceData.items.size() == 0) {
            return null;
        }

        JSONObject identifyJson = new JSONObject();
        JSONArray identifyArray = new JSONArray();
        List<FaceResult> faces = faceData.items;

        try {
            for (int i = 0; i < faces.size(); i++) {
                FaceResult result = faces.get(i);
                JSONObject faceInfo = new JSONObject();

                FaceResult.VipAuthInfo vipAuth = result.vipAuth;
                if (vipAuth != null) {
                    faceInfo.put("userName", vipAuth.authToken);
                    faceInfo.put("userId",  result.vipAuth.authCode);
                }

                FaceResult.FaceAttribute attr = result.attribute;
                if (attr != null) {
                    faceInfo.put("userGender", attr.gender);
                    faceInfo.put("userAge", result.attribute.age);
                }

                if (faceInfo.length() != 0) {
                    identifyArray.put(faceInfo);
                }
            }
            if (identifyArray.length() == 0) {
                return null;
            }

            identifyJson.put("identifyLst", identifyArray);
            Logger2.infoFormat("recommend", " %s pushIdentifyData     identifyLst=%s   ",
                    "FaceDataJsReport", identifyJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return identifyJson;
    }

    @Override
    protected void init() {
        // The snapshot must be stored before dispatching so each item's JSON is built from this
        // update.
        FaceDataCenter.getInstance().addListener(new FaceDataCenter.FaceDataListener() {
            @Override
            public void onStatusChanged(TrackObj status) {
                // ignore
            }

            @Override
            public void onFacesUpdated(FaceSnapshot result) {
                setFaceData(FaceDataPusher.this, result);
                for (ScheduleInfo activeItem : (List<ScheduleInfo>) getActiveItems()) {
                    dispatchItemPrepared(FaceDataPusher.this, activeItem);
                }
            }

            @Override
            public void onPlayStateChanged(int state) {
                // ignore
            }
        });
    }

    static void setFaceData(FaceDataPusher t, FaceSnapshot result) { 
        t.faceData = result;
    }
    static void dispatchItemPrepared(FaceDataPusher t, ScheduleInfo activeItem) { 
        t.onItemPrepared(activeItem);
    }
    static List getActiveItems() {
        return activeItems;
    }


    /**
     * init runs only after RecommendController has initialised.
     */
    public void start() {
        initAfter(RecommendController.getInstance());
    }
}
