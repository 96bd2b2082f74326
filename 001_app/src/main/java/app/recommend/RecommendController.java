/*
 * Runs the recommendation and interaction layer of the player: sensor devices (face camera,
 * ultrasonic person detector, broadcast receiver, touch and IM devices) turn presence, identity
 * and key events into named dispatches on TriggerManager. TaskDataHelper delivers the current task
 * list, which starts a TaskProcess whose listener routes each matched content by theme id to one
 * of several players (template, alpha template, cover, page, app scheduler) or to JS callbacks.
 * Player start and end events come back through one shared PlayStateListener, which updates
 * ContextManager and forwards play states to peer screens through VsClient. Peer messages arrive
 * through VsServer. The singleton is built by getInstance, then init wires listeners and push
 * config, and start registers channel modules and message codecs. Task and description counters
 * build up between flushes and are reported every 15 seconds.
 */
package app.recommend;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import app.interaction.InteractiveCallback;
import app.interaction.InteractiveCallbackBase;
import app.interaction.InteractiveTaskManager;

import com.dorsazo.player.base.app.AppContext;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.MethodTask;
import ashy.earl.common.task.Task;
import ashy.earl.torralix_page.core.PageItem;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayList;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.FulldayScheduler;
import ashy.earl.player_normal.items.TimerangeScheduler;

import app.recommend3.RecommendDebugCommand;
import app.recommend.task.AlphaTemplateScheduler;
import app.recommend.task.AppScheduler;
import app.recommend.task.ContextManager;
import app.recommend.task.CoverScheduler;
import app.recommend.task.InteractivePageScheduler;
import app.recommend.task.Messages;
import app.recommend.task.PlayStateListener;
import app.recommend.task.TaskProcess;
import app.recommend.task.TemplateScheduler;
import app.recommend.task.VsClient;
import app.recommend.task.VsServer;

import app.interactive.InteractiveContents;
import app.interactive.InteractiveTask;

import app.interactive2.FaceCameraPushInfoRequest;

import app.recommend2.ContentDataHelper;
import app.recommend2.ContentItemKey;
import app.recommend2.RecommendInfo;
import app.recommend2.RecommendResource;
import app.recommend2.RecommendTasks;
import app.recommend2.TaskDataHelper;

import app.recommend4.FaceDevice;
import app.recommend4.ImDevice;
import app.recommend4.PersonDetector;
import app.recommend4.RecommendBroadcastDevice;
import app.recommend4.TouchDevice;

import app.core.Logger2;
import app.cache2.CacheManager2;
import app.data.PlayerScreenInfo;
import app.rensavel.ChannelManager;
import app.dalsanix.OldPlayerManager;
import app.report.ReportManager;
import app.ball.BallOverlay;
import app.dorsazo.client.HistoryStore;
import launcher.FileUtils;
import launcher.ParseUtils;
import torralix.content.TorralixContents;
import trigger.TriggerManager;
import com.dorsazo.face.client.data.FaceSnapshot;
import com.dorsazo.face.client.data.TrackObj;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.CommandRegistry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained only through getInstance; the private constructor creates the devices and players and
 * starts several of them. init and start must still run afterwards to attach scheduler listeners,
 * set the pictures directory and register channel codecs.
 */
public class RecommendController extends AppBase {


    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully constructed controller
     * published by another thread.
     */
    private static volatile RecommendController instance = null;

    /**
     * Static distance threshold, 1.8 until replaced by the stored "ultrasonic_distance" value
     * (parseThreshold) or by setDistanceThreshold; in this class it is only read back through
     * getDistanceThreshold.
     */
    private static double distanceThreshold = 1.8;

    /**
     * Each static key below binds a method name to a handler that casts the target to this
     * controller and the EventArgs to the expected type; TaskFactory turns a key plus arguments
     * into a runnable task. Here the data and error slots carry the message and device type
     * strings, which become the name and content passed to every JS callback.
     */
    private static final AsyncCallback keyboardUpdateTask = new AsyncCallback(RecommendController.class, "keyBoardNumContentUpdate") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (ErrorArgs) args);
        }

        public Void handle(RecommendController self, ErrorArgs args) {
            self.dispatchJsEvent((String) args.data, (String) args.error);
            return null;
        }
    };
    /**
     * Registered with HistoryStore in the constructor, so the saved threshold string arrives in
     * data and a load failure in error.
     */
    private static final AsyncCallback ultrasonicDistanceTask = new AsyncCallback(RecommendController.class, "didUltrasonicDistance") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (ErrorArgs) args);
        }

        public Void handle(RecommendController self, ErrorArgs args) {
            self.parseThreshold((String) args.data, (Throwable) args.error);
            return null;
        }
    };
    /**
     * Posted by scheduleRefresh with a 5 second delay; running it reports a no-trigger event
     * locally and to peer screens.
     */
    private static final ActionKey sendNoTriggerTask = new ActionKey(RecommendController.class, "sendNoTrigger") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (EmptyEventArgs) args);
        }

        public Void handle(RecommendController self, EmptyEventArgs args) {
            self.sendNoTriggerReport();
            return null;
        }
    };
    /**
     * Runs flushReports, which posts a fresh instance of this key 15 seconds later, so once
     * started the flush repeats on its own.
     */
    private static final ActionKey reportAndResetTask = new ActionKey(RecommendController.class, "reportAndResetCount") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (EmptyEventArgs) args);
        }

        public Void handle(RecommendController self, EmptyEventArgs args) {
            self.flushReports();
            return null;
        }
    };
    /**
     * The data slot holds the source file and the error slot holds the destination file, which
     * copyTrackFile reads back in that order.
     */
    private static final AsyncCallback copyTrackTask = new AsyncCallback(RecommendController.class, "copyTrackFaceFileToLocal") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (ErrorArgs) args);
        }

        public Void handle(RecommendController self, ErrorArgs args) {
            self.copyTrackFile((File) args.data, (File) args.error);
            return null;
        }
    };
    /**
     * First stage of a MethodTask: decodes the track image and returns the Bitmap, which the task
     * hands on to obtainBitmapTask as its result.
     */
    private static final AsyncCallback coverBitmapTask = new AsyncCallback(RecommendController.class, "coverImageFileToBitmap") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (ErrorArgs) args);
        }

        public Bitmap handle(RecommendController self, ErrorArgs args) {
            return self.decodeTrackBitmap((File) args.data, (RuntimeException) args.error);
        }
    };
    /**
     * Second stage of that MethodTask: receives the decoded bitmap, or null, and shows or
     * refreshes the ball overlay with it.
     */
    private static final AsyncCallback obtainBitmapTask = new AsyncCallback(RecommendController.class, "obtainBitmap") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (ErrorArgs) args);
        }

        public Void handle(RecommendController self, ErrorArgs args) {
            self.applyProgressBitmap((Bitmap) args.data, (RuntimeException) args.error);
            return null;
        }
    };
    /**
     * Posted 800 ms after the face play state turns to 0; running it hides the ball and clears
     * trackTask so a later 0 state can schedule it again.
     */
    private static final ActionKey personStateTask = new ActionKey(RecommendController.class, "sendPersonState") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (EmptyEventArgs) args);
        }

        public Void handle(RecommendController self, EmptyEventArgs args) {
            self.resetCameraContext();
            return null;
        }
    };
    /**
     * Completion callback of FaceCameraPushInfoRequest; the response body and any network failure
     * arrive in data and error.
     */
    private static final AsyncCallback vipTask = new AsyncCallback(RecommendController.class, "didObtainVipContent") {
        @Override
        public Object call(Object target, EventArgs args) {
            return handle((RecommendController) target, (ErrorArgs) args);
        }

        public Void handle(RecommendController self, ErrorArgs args) {
            self.onVipLoaded((RecommendInfo) args.data, (NetCoreException) args.error);
            return null;
        }
    };
    /**
     * Assigned in init from the app's external pictures directory; every use builds the
     * "track.jpg" path from it, so face events and ball tasks depend on init having run.
     */
    private File picturesDir;
    /**
     * Set true when launchPlayerApp is asked to start the player and false only when the
     * registered activity stops; read by isPlayerStarted.
     */
    private boolean playerRunning;
    /**
     * Hash code of the activity passed to onPlayerStarted; 0 means no player activity is
     * registered, which lets launchPlayerApp go ahead.
     */
    private int playerActivityId;
    /**
     * The running task pipeline; startTaskProcess and stopAllPlayers stop, pause and drop it
     * before any replacement.
     */
    private TaskProcess taskProcess;
    /**
     * 智能摄像头检测设备
     */
    private FaceDevice faceDetector;
    /**
     * 键盘号码或红外触碰设备
     */
    private RecommendBroadcastDevice broadcastReceiver;
    /**
     * 人体传感器
     */
    private PersonDetector arduinoDevice;
    private TouchDevice motionDetector;
    private ImDevice callingNotifier;
    /**
     * 普通模板播放器
     */
    private TemplateScheduler interactionPlayerA;
    private AlphaTemplateScheduler interactionPlayerB;
    /**
     * cover 视频播放器
     */
    private CoverScheduler coverPlayer;
    private InteractivePageScheduler torraLixPlayer;
    /**
     * 场景播放器
     */
    private AppScheduler sceneScheduler;
    private VsClient eventSender;
    private VsServer imCallbacks;
    /**
     * Non-null while a delayed personStateTask is pending, which keeps repeated 0 face states from
     * stacking several reset tasks.
     */
    private Task trackTask;
    /**
     * In-flight VIP info request; cancelRequest drops it before a new one is made, and onVipLoaded
     * clears it on completion.
     */
    private Task vipRequest;
    private InteractiveTaskManager jsPluginHub;
    private ContentDataHelper contentCache;
    private TaskDataHelper contentFetcher;
    private PushConfigManager pushConfig;
    /**
     * Last face play state seen; -1 means none yet, so the first reported state is always stored.
     */
    private int faceState = -1;
    /**
     * eventLog, triggerLog and broadcastLog each hold at most five timestamped lines; the append
     * methods drop the oldest entry once five are present.
     */
    private List eventLog = new ArrayList(5);
    private List triggerLog = new ArrayList(5);
    private List broadcastLog = new ArrayList(5);
    /**
     * Result of the last successful VIP request; the cover branches use it when the content names
     * a query API.
     */
    private RecommendInfo vipInfo;
    /**
     * Built from the last face identify result (gender honorific, age, track image path) and
     * combined with product data in the cover branches that have no query API.
     */
    private RecommendInfo.UserInfo2 userInfo;
    /**
     * True when any content of the current task list has theme id 3; only then does a face user
     * tag trigger requestCoverImage.
     */
    private boolean coverPending;
    private long playStartTime;
    private Task reportTask;
    /**
     * reportCount and taskRecords grow once per task event, descReportCount and descRecords once
     * per batch of dispatched contents; flushReports sends and clears all four together.
     */
    private int reportCount = 0;
    private int descReportCount = 0;
    private List taskRecords = new ArrayList();
    private List descRecords = new ArrayList();
    /**
     * Listener of the app scheduler; app tasks use context type 8, which opening adds, and a
     * failed close removes again.
     */
    private AppScheduler.Listener playerCallback = new AppScheduler.Listener() {
        @Override
        public void onAppOpened(long taskId) {
            appendBroadcastLog("任务ID=  " + taskId + "该应用已经打开");
            startContext(8, taskId);
            reportPlayState(8, taskId, 0);
        }

        @Override
        public void onAppMissing(long taskId) {
            appendBroadcastLog("任务ID=  " + taskId + "该应用打开异常");
        }

        // On a successful close only the end state is reported; otherwise the scheduler is
        // released and the type 8 context for the task is removed without a play-state report.
        @Override
        public void onAppTimeout(long taskId, boolean isSuccess) {
            if (isSuccess) {
                appendBroadcastLog("任务ID=  " + taskId + "该应用已关闭");
                reportPlayState(8, taskId, 1);
            } else {
                sceneScheduler.release();
                ContextManager.getInstance().removeContext(8, taskId);
            }
        }
    };
    /**
     * Push config changes: status 111 toggles face identification and 112 toggles sampling; in
     * both cases the detector is started again so the new setting applies.
     */
    private PushConfigManager.ConfigListener configListener = new PushConfigManager.ConfigListener() {
        @Override
        public void onConfigChanged(boolean enabled, int status) {
            if (111 == status) {
                if (faceDetector != null) {
                    faceDetector.controlIdentify(enabled);
                    faceDetector.start();
                }
            } else if (112 == status && faceDetector != null) {
                faceDetector.controlSampling(enabled);
                faceDetector.start();
            }
        }
    };
    /**
     * Receives the broadcast device's callbacks for keyboard numbers, POS messages, label keys,
     * debug toggles and camera sensor presence.
     */
    private RecommendBroadcastDevice.Callback broadcastListener = new RecommendBroadcastDevice.Callback() {
        @Override
        public void onKeyboardCall(String msg, String deviceType) {
            Logger2.debugFormat("recommend", "%s~ broadcastKeyBoardCallNum  msg : %s deviceType =%s", "Recommend", msg, deviceType);
            // The calling change goes to the local IM device and to peer screens first; the key
            // content reaches JS callbacks 50 ms later through keyboardUpdateTask.
            callingNotifier.sendCmd(null, "wddzp_calling_change", ScreenManager.getInstance().getScreenId());
            RecommendController.getInstance().getEventSender().sendImCome(ScreenManager.getInstance().getScreenId(), "wddzp_calling_change", null);
            AppContext.getDelayQueue().postDelayed(TaskFactory.createTask(keyboardUpdateTask, RecommendController.this, msg, deviceType), 50L);
        }

        @Override
        public void onPosMessage(String msg, String deviceType) {
            Logger2.debugFormat("recommend", "%s~ broadcastPosCallInfo  msg : %s deviceType =%s", "Recommend", msg, deviceType);
            callingNotifier.sendCmd(null, "wddzp_calling_change", ScreenManager.getInstance().getScreenId());
            RecommendController.getInstance().getEventSender().sendImCome(ScreenManager.getInstance().getScreenId(), "wddzp_calling_change", null);
            AppContext.getDelayQueue().postDelayed(TaskFactory.createTask(keyboardUpdateTask, RecommendController.this, msg, deviceType), 50L);
        }

        @Override
        public void onRtfValue(String key, String deviceType) {
            Logger2.debugFormat("recommend", "%s~ broadcastLabelKey  key : %s ", "Recommend", key);
            // A screen id of -1 makes reportLabel use this screen's id; the same label is then
            // forwarded to peers as an export-device message.
            reportLabel(key, -1L, deviceType);
            appendTriggerLog("BroadcastDevice come value=" + key + "device:" + deviceType);
            eventSender.sendExportDevice(key, deviceType);
        }

        @Override
        public void onDebugToggle(boolean on) {
            // The debug toggle reports a face count of ">=1" or "0" under the ultrasonic device
            // type, like a real presence change, but sends nothing to peers.
            if (on)
                reportFaceNum(">=1", -1L, "ultrasonic");
            else
                reportFaceNum("0", -1L, "ultrasonic");
        }

        @Override
        public void onSensorState(boolean on, String type) {
            Logger2.debugFormat("recommend", "%s~ broadcastHaiCamera person state : %d ", "Recommend", on ? 1 : 0);
            if (on) {
                appendTriggerLog("Sensor Camera  person in");
                reportFaceNum(">=1", -1L, "camera");
                eventSender.sendTriggerAdmission(">=1", "camera");
            } else
                appendTriggerLog("Sensor Camera  person out");
        }
    };
    /**
     * Ultrasonic presence: status 1 means a person arrived and any other value means they left;
     * both cases are dispatched locally and to peers.
     */
    private PersonDetector.PersonListener arduinoListener = new PersonDetector.PersonListener() {

        @Override
        public void onPersonState(int status) {
            Logger2.debugFormat("recommend", "%s~ ArduinoDevice person state : %d ", "Recommend", status);
            if (status == 1) {
                appendTriggerLog("Ultrasonic  person in");
                reportFaceNum(">=1", -1L, "ultrasonic");
                eventSender.sendTriggerAdmission(">=1", "ultrasonic");
            } else {
                // On departure the ball overlay is hidden and its type 1 context removed only if
                // that context is active.
                if (callHasContextType(1)) {
                    Logger2.debugFormat("recommend", "%s~ Reset Context Just For Ball", "Recommend");
                    BallOverlay.getInstance().hide();
                    ContextManager.getInstance().removeContext(1, -1L);
                }
                reportFaceNum("0", -1L, "ultrasonic");
                eventSender.sendTriggerAdmission("0", "ultrasonic");
                appendTriggerLog("Ultrasonic  person out");
            }
        }
    };
    /**
     * Face camera events: state 4 carries the matched icon file, state 10 carries the identify and
     * attribute result.
     */
    private FaceDataCenter.FaceDataListener faceListener = new FaceDataCenter.FaceDataListener() {
        @Override
        public void onStatusChanged(TrackObj to) {
            TrackObj.Face face;
            TrackObj.Search search;
            switch (to.mTrackState) {
                case 4:
                    /*识别到人脸*/
                    //头像查询
                    String userInfo = to.mIconUrl;
                    // Fixed file name, so each recognition overwrites the previous track image
                    // that the ball and the cover user info point at.
                    String userInfoFilePath = picturesDir + "/track.jpg";

                    // The copy runs on the task queue; when the ball is already showing, a
                    // decode-and-show task for the same file is queued after it.
                    AppContext.getTaskQueue().add(TaskFactory.createTask(copyTrackTask, RecommendController.this, new File(userInfo), new File(userInfoFilePath)).build());
                    if (BallOverlay.getInstance().isShowing())
                        AppContext.getTaskQueue().add(new MethodTask(TaskFactory.createWithFile(coverBitmapTask, RecommendController.this, new File(userInfoFilePath)),
                                TaskFactory.createCallback(obtainBitmapTask, RecommendController.this)));
                    break;
                case 10:
                    face = to.mFace;
                    search = to.mSearch;
                    // A failed identify ends handling here, so neither the user tag nor gender and
                    // age are dispatched for this event.
                    if (to.mError != null) {
                        Logger2.debugFormat("recommend", "%s~ onFaceStateChange track identify fail  ", "Recommend");
                        return;
                    }
                    if (search != null && !TextUtils.isEmpty(search.mUserTag)) {
                        Logger2.debugFormat("recommend", "%s~track identify for auth  ", "Recommend");

                        appendTriggerLog("Camera Face Identify auth =" + search.mUserTag);

                        TriggerManager.getInstance().dispatch("vip_auth", search.mUserTag);
                        // The cover image request is made only when the current task list contains
                        // a cover content (theme id 3).
                        if (coverPending) {
                            requestCoverImage(search.mUserTag, to.mTrackID);
                        }
                    }
                    if (face != null) {
                        String sex = null;
                        if (!TextUtils.isEmpty(face.imageUrl)) {
                            // "male" gives the male honorific and any other non-empty value the
                            // female one, while the raw value is what gets dispatched as "gender".
                            sex = face.imageUrl.equals("male") ? "先生" : "女士";
                            Logger2.debugFormat("recommend", "%s~track identify for sex= %s", "Recommend", face.imageUrl);
                            TriggerManager.getInstance().dispatch("gender", face.imageUrl);
                        }
                        // Age is dispatched only when positive, but userInfo is rebuilt with
                        // whatever age arrived, 0 included.
                        if (face.age > 0) {
                            TriggerManager.getInstance().dispatch("age_ranger", face.age);
                        }
                        appendTriggerLog("Camera Face Identify gender =" + sex + "age :" + face.age);
                        RecommendController.this.userInfo = new RecommendInfo.UserInfo2(null, null, picturesDir + "/track.jpg", null, sex, face.age);
                    }
                    break;
            }
        }

        @Override
        public void onFacesUpdated(FaceSnapshot fs) {
        }

        // Forwards each state to the cover player while a cover is playing, then watches for
        // transitions to 0. Example: states 1, 0 post a reset 800 ms later; a repeated 0 is
        // ignored; 0, 1, 0 within 800 ms posts nothing new because trackTask is still set.
        @Override
        public void onPlayStateChanged(int state) {
            if (coverPlayer != null && coverPlayer.getPlayingCover() != null) {
                coverPlayer.setFaceState(state);
            }
            if (faceState == -1) {
                faceState = state;
                if (faceState != 0) {
                    return;
                }
                if (trackTask != null)
                    return;
                trackTask = TaskFactory.createAction(personStateTask, RecommendController.this).build();
                AppContext.getDelayQueue().postDelayed(trackTask, 800L);
                return;
            }
            if (state != faceState) {
                faceState = state;
                if (faceState != 0) {
                    return;
                }
                if (trackTask != null)
                    return;
                trackTask = TaskFactory.createAction(personStateTask, RecommendController.this).build();
                AppContext.getDelayQueue().postDelayed(trackTask, 800L);
            }
        }
    };
    /**
     * Called by TaskProcess for each matched action. Every non-null event counts once toward
     * reportCount and records the task's context status with the current time, whatever its type.
     */
    private TaskProcess.TaskProcessListener taskActionListener = new TaskProcess.TaskProcessListener() {

        @Override
        public void onTaskEvent(TaskProcess step, app.recommend.task.InteractiveTask task, Object obj) {
            if (obj == null) {
                Logger2.debugFormat("recommend", "%s~ startTaskAction action data null", "Recommend");
                return;
            }
            reportCount++;
            taskRecords.add(new ContentItemKey(task.getContextStatus(), System.currentTimeMillis()));
            // Old-style action: a non-empty contentDatas list is applied item by item with each
            // item's own intent and then recorded as one description entry; only when that list is
            // empty is the single contentData applied with the action's intent.
            if (obj instanceof InteractiveTask.ActionData) {
                InteractiveTask.ActionData data = (InteractiveTask.ActionData) obj;
                InteractiveTask.ContentData entity = data.contentData;
                List tpl = data.contentDatas;
                if (tpl != null && tpl.size() > 0) {
                    Logger2.debugFormat("recommend", "%s~ startTaskAction for more ", "Recommend");
                    String[] descArray = new String[tpl.size()];
                    for (int i = 0; i < tpl.size(); i++) {
                        InteractiveTask.ContentData tempEntity = (InteractiveTask.ContentData) tpl.get(i);
                        applyTriggerItem(tempEntity, tempEntity.intent);
                        descArray[i] = InteractiveTask.typeName(tempEntity.themeId);
                    }
                    recordSentDesc(descArray);
                    return;
                }
                if (entity == null)
                    return;
                applyTriggerItem(entity, data.intent);
            } else if (obj instanceof InteractiveTask.NewActionData) {
                InteractiveTask.NewActionData data = (InteractiveTask.NewActionData) obj;
                List resources = data.contents;
                if (resources == null || resources.size() == 0) {
                    return;
                }
                imCallbacks.sendPlayAction(data);
                String[] descArray = new String[resources.size()];
                for (int i = 0; i < resources.size(); i++) {
                    InteractiveTask.Content content = (InteractiveTask.Content) resources.get(i);
                    handleContentEntry(content);
                    descArray[i] = InteractiveTask.typeName(content.themeId);
                }
                recordSentDesc(descArray);
            }
        }
    };
    /**
     * Handles messages from peer screens and turns them into local TriggerManager dispatches or IM
     * device commands.
     */
    private VsServer.PlayCallback clientEventListener = new VsServer.PlayCallback() {
        @Override
        public void onClickEvent(Messages.MsgClickEvent data) {
            Logger2.debugFormat("recommend", "%s~ [onClientClientEvent]  value = %s id =%d", "Recommend", data.labelValue, data.screenId);
            reportClick(data.labelValue, data.screenId);
        }

        @Override
        public void onImCome(Messages.MsgImCome data) {
            Logger2.debugFormat("recommend", "%s~ [onClientImTrigger] id =%d", "Recommend", data.screenId);
            if (callingNotifier != null) {
                callingNotifier.sendCmd(data.params, data.cmd, data.screenId);
            }
        }

        @Override
        public void onTriggerAdmission(Messages.MsgTriggerAdmission data) {
            if (data == null)
                return;
            String num = data.value;
            reportFaceNum(num, data.screenId, data.deviceType);
        }

        @Override
        public void onExportDevice(Messages.MsgExportDevice data) {
            Logger2.debugFormat("recommend", "%s~ [onClientExportDevice]  value = %s id =%d", "Recommend", data.labelValue, data.screenId);
            reportLabel(data.labelValue, data.screenId, data.deviceType);
        }

        // Only positive task ids with non-negative contexts are handled, and app contexts (8) are
        // skipped. The state string uses reportPlayState's "taskId-result" form: "42-0" starts the
        // context and dispatches, "42-1" only dispatches.
        @Override
        public void onPlayState(Messages.MsgPlayState data) {
            String taskState = data.state;
            long taskId = data.taskId;
            int context = data.type;
            Logger2.debugFormat("recommend", "%s~ [onClientPlayState]   taskId= %d context =%d state=%s", "Recommend", taskId, context, taskState);
            if (taskId > 0 && context >= 0) {
                if (context == 8) {
                    return;
                }
                JSONObject jsonEntity = new JSONObject();
                try {
                    jsonEntity.put("state", taskState);
                    jsonEntity.put("screen_id", data.screenId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (taskState.contains("-0")) {
                    Logger2.debugFormat("recommend", "%s~ [onClientPlayState]  start taskId= %d context =%d", "Recommend", taskId, context);
                    startContext(context, taskId);
                    TriggerManager.getInstance().dispatch("last_task_state", jsonEntity);
                } else {
                    Logger2.debugFormat("recommend", "%s~ [onClientPlayState]  end taskId= %d", "Recommend", taskId, context);
                    TriggerManager.getInstance().dispatch("last_task_state", jsonEntity);
                }
            }
        }

        @Override
        public void onNoTrigger(Messages.MsgNoTrigger data) {
            Logger2.debugFormat("recommend", "%s~ [onClientNoTrigger] id =%d", "Recommend", data.screenId);
            reportNoTrigger(data.screenId);
        }
    };
    /**
     * Shared by the template, alpha template, cover and page players (attached in init), so every
     * player start and end goes through the same context and report path.
     */
    private PlayStateListener schedulerListener = new PlayStateListener() {
        @Override
        public void onPlayEnd(PlayScheduler step, long id, int type) {
            Logger2.debugFormat("recommend", "%s~ Scheduler End  taskId= %d ", "Recommend", id);
            // The context is removed at play end only when checkCoverTask matches the id;
            // otherwise it stays until cleared elsewhere.
            if (checkCoverTask(id)) {
                Logger2.debugFormat("recommend", "%s~ ignore context do remove all", "Recommend");
                ContextManager.getInstance().removeContext(type, id);
            }
            appendBroadcastLog("任务ID" + id + " type=" + InteractiveTask.typeName(type) + " 已经播放完毕");
            reportPlayState(type, id, 1);
        }

        @Override
        public void onPrepared(PlayScheduler step, long id, int type) {
            Logger2.debugFormat("recommend", "%s~ Scheduler Prepared  type =%s ,taskId= %d", "Recommend", InteractiveTask.typeName(type), id);
            // The context is added when the player is prepared, before onPlayStart reports the
            // start.
            startContext(type, id);
        }

        @Override
        public void onPlayStart(PlayScheduler step, long id, int type) {
            Logger2.debugFormat("recommend", "%s~ Scheduler Play  type =%s ,taskId= %d", "Recommend", InteractiveTask.typeName(type), id);
            appendBroadcastLog("任务ID  " + id + " type=" + InteractiveTask.typeName(type) + " 已经开始播放");
            reportPlayState(type, id, 0);
        }

        @Override
        public void onPlayError(PlayScheduler step, long id, int type) {
            Logger2.debugFormat("recommend", "%s~ Scheduler Error  type= %s ", "Recommend", InteractiveTask.typeName(type));
            // Errors remove the context but report no play state, so peers get no end message for
            // a failed play.
            ContextManager.getInstance().removeContext(type, id);
        }
    };
    /**
     * Empty callback registered with the JS task manager in the constructor.
     */
    private InteractiveCallbackBase jsListener = new InteractiveCallbackBase() {


    };

    /**
     * All four players share the same "recommend_interaction" owner cache. The device starts come
     * last, after the helpers' callbacks are defined.
     */
    private RecommendController() {
        super();
        faceDetector = new FaceDevice(faceListener);
        broadcastReceiver = new RecommendBroadcastDevice(AppContext.getContext(), broadcastListener);
        arduinoDevice = new PersonDetector(arduinoListener);
        motionDetector = new TouchDevice();
        callingNotifier = new ImDevice();
        interactionPlayerA = new TemplateScheduler(CacheManager2.getInstance().getOwnerCache("recommend_interaction"));
        interactionPlayerB = new AlphaTemplateScheduler(CacheManager2.getInstance().getOwnerCache("recommend_interaction"));
        coverPlayer = new CoverScheduler(CacheManager2.getInstance().getOwnerCache("recommend_interaction"));
        torraLixPlayer = new InteractivePageScheduler(CacheManager2.getInstance().getOwnerCache("recommend_interaction"));
        sceneScheduler = AppScheduler.getInstance(playerCallback);
        eventSender = new VsClient(this);
        imCallbacks = new VsServer(clientEventListener);
        jsPluginHub = InteractiveTaskManager.getInstance();
        jsPluginHub.addCallback(jsListener);
        CommandRegistry.getInstance().register(new RecommendDebugCommand());
        // Content helper whose cache changes and new contents are pushed into the page player.
        contentCache = new ContentDataHelper() {
            @Override
            protected void refreshCacheViews() {
                torraLixPlayer.clientCacheChanged();
            }

            @Override
            protected void applyContent(InteractiveContents data) {
                torraLixPlayer.setScheduleContents(data);
            }
        };
        // Called with each new task list: a non-empty list restarts the task pipeline and gives
        // the page player its sections; an empty or null list stops all players, tells JS
        // callbacks to disable and sends a display message with code 129. Either way the
        // no-trigger timer is posted and old-style contents are collected.
        contentFetcher = new TaskDataHelper() {
            @Override
            protected void onTaskChanged(RecommendTasks tasks) {
                if (tasks != null && tasks.tasks != null && !tasks.tasks.isEmpty()) {
                    startTaskProcess(tasks.tasks);
                    torraLixPlayer.collectSections(tasks.tasks);
                } else {
                    stopAllPlayers();
                    for (InteractiveCallback iw : (Iterable<InteractiveCallback>) jsPluginHub.getCallbacks()) {
                        iw.onDisableAction();
                    }
                    imCallbacks.sendToClient(new Messages.MsgClientDisplay("display"), 129);
                }
                scheduleRefresh();
                collectAndPushContent(tasks);
            }
        };
        arduinoDevice.start();
        motionDetector.start();
        broadcastReceiver.register();
        callingNotifier.start();
        if (pushConfig != null && pushConfig.isEnabled()) {
            if (faceDetector != null) {
                faceDetector.controlIdentify(true);
                faceDetector.start();
            }
        }
        // The stored distance threshold is read back asynchronously into parseThreshold.
        HistoryStore.getInstance().register("ultrasonic_distance", TaskFactory.createCallback(ultrasonicDistanceTask, this));
    }

    /**
     * Looks for the id among the new-action contents of the current play task list. When it is
     * found in a task, the result depends only on whether that task's first context has csValue 1;
     * a match in a task without that value stops the search in that task only.
     */
    private boolean checkCoverTask(long id) {
        RecommendTasks info = contentFetcher.getPlayTask();
        if (info == null || info.tasks == null || info.tasks.isEmpty()) {
            return false;
        }
        for (InteractiveTask task : info.tasks) {
            if (task.newAction != null) {
                if (task.newAction.contents == null) {
                    continue;
                }
                for (InteractiveTask.Content content : task.newAction.contents) {
                    if (id == content.taskId) {
                        if (((InteractiveTask.ContextData) task.contexts.get(0)).csValue == 1) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Forwards a key event to every registered JS callback, in registration order.
     */
    private void dispatchJsEvent(String name, String content) {
        for (InteractiveCallback cw : (Iterable<InteractiveCallback>) jsPluginHub.getCallbacks()) {
            cw.onKeyContentUpdate(name, content);
        }
    }

    /**
     * Launches this app's own launch activity in a new task, unless a player activity is already
     * registered. playerRunning is set before the launch intent is checked, so it is true even
     * when no intent is found.
     */
    private void launchPlayerApp() {
        if (playerActivityId != 0)
            return;
        playerRunning = true;
        PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            Intent intent = pm.getLaunchIntentForPackage(AppContext.getPackageName());
            if (intent == null) {
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(intent);
            Log.e("Recommend", "maybeStartPlayer starting...");
        } catch (Throwable e) {
            Log.e("Recommend", "maybeStartPlayer error", e);
        }
    }

    /**
     * Logs any decode exception, does nothing without a bitmap, and otherwise updates the showing
     * ball or shows it with the bitmap.
     */
    private void applyProgressBitmap(Bitmap bitmap, RuntimeException ex) {
        if (ex != null) {
            Logger2.infoFull("recommend", ex, "%s~ Progress View Ex", "Recommend");
        }
        if (bitmap == null) {
            Logger2.infoFull("recommend", ex, "%s~ Progress View ObtainBitmap null", "Recommend");
            return;
        }
        BallOverlay overlay = BallOverlay.getInstance();
        if (overlay.isShowing()) {
            overlay.updateBitmap(bitmap);
        } else {
            overlay.show(bitmap);
        }
    }

    /**
     * Returns null for a null or empty list. Each record becomes one object with its time and,
     * when ids exist, a "desc" array; a record whose JSON building fails is left out.
     */
    private JSONArray toJsonArray(List data) {
        if (data == null || data.isEmpty())
            return null;
        JSONArray stateArray = new JSONArray();
        for (Object obj : data) {
            ContentItemKey tr = (ContentItemKey) obj;
            // {"desc":["" ,""], "time":11111111}
            try {
                JSONObject task = new JSONObject();
                task.put("time", tr.version);
                if (tr.ids != null && tr.ids.length > 0) {
                    JSONArray descArray = new JSONArray();
                    for (String desc : tr.ids) {
                        descArray.put(desc);
                    }
                    task.put("desc", descArray);
                }
                stateArray.put(task);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stateArray;
    }

    private void cancelRequest() {
        if (vipRequest != null) {
            vipRequest.cancel();
            vipRequest = null;
        }
    }

    /**
     * Stops the cover, template and alpha template players and the face detector, then checks each
     * current play info and stops any item not yet at PLAY_END. The page player is stopped when
     * its page state is not 9. The task pipeline is torn down last.
     */
    private void stopAllPlayers() {
        if (coverPlayer != null)
            coverPlayer.stopPlay();
        if (interactionPlayerB != null)
            interactionPlayerB.stopPlay();
        if (interactionPlayerA != null)
            interactionPlayerA.stopPlay();
        if (faceDetector != null)
            faceDetector.stop();
        ScheduleInfo coverInfo = coverPlayer.getPlayingCover();
        ScheduleInfo normalInfo = interactionPlayerA.getCurrentPlayInfo();
        ScheduleInfo f = interactionPlayerB.getCurrentInfo();
        PageItem.ScheduleInfo info = torraLixPlayer.getPlayingPage();
        if (coverInfo != null)
            if (coverInfo.item.getState() != PlayItem.PLAY_END) {
                coverPlayer.stopPlay();
            }
        if (normalInfo != null)
            if (normalInfo.item.getState() != PlayItem.PLAY_END) {
                interactionPlayerA.stopPlay();
            }
        if (f != null)
            if (f.item.getState() != PlayItem.PLAY_END) {
                interactionPlayerB.stopPlay();
            }
        if (info != null)
            if (info.getState() != 9) {
                torraLixPlayer.stopAllPages();
            }
        if (taskProcess != null) {
            taskProcess.stop();
            taskProcess.pause();
            taskProcess = null;
        }
    }

    /**
     * Sends the counts and records only when either counter is positive, then zeroes both and
     * clears the lists. Example: 3 task events and 1 description batch give reportCounts(3, 1,
     * ...). The next flush is posted in every case.
     */
    private void flushReports() {
        if (reportCount > 0 || descReportCount > 0) {
            ReportManager.getInstance().reportCounts(reportCount, descReportCount, toJsonArray(taskRecords), toJsonArray(descRecords));
            reportCount = 0;
            descReportCount = 0;
            taskRecords.clear();
            descRecords.clear();
        }
        reportTask = TaskFactory.createAction(reportAndResetTask, this).build();
        AppContext.getDelayQueue().postDelayed(reportTask, 15000L);
    }


    /**
     * Any earlier request is cancelled first, and nothing is sent unless the screen is bound to a
     * server; the request asks for the push info of this user tag and track id.
     */
    private void requestCoverImage(String key, int trackId) {
        cancelRequest();
        PlayerScreenInfo info = ScreenManager.getInstance().getScreenInfo();
        if (info == null || !info.serverInfo.bind) {
            return;
        }
        vipRequest = new FaceCameraPushInfoRequest(info.serverInfo.id, key, trackId, "force").makeRequest(TaskFactory.createCallback(vipTask, this));
    }


    /**
     * A one-item list is copied with duration replacing its own, whatever the play mode. Otherwise
     * an empty mode yields an empty list, and each "-"-separated form adds its matching contents
     * in order. A lone match is copied with the new duration; "random" with 1 <= num <= matches
     * picks num random entries. Example: "random-order", num 2: two random matches, then every
     * "order" match.
     */
    private List filterByPlayMode(List list, String playMode, int num, int duration) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        List resultList = new ArrayList();
        if (list.size() == 1) {
            InteractiveContents.SingleContent content = (InteractiveContents.SingleContent) list.get(0);
            resultList.add(new InteractiveContents.SingleContent(content.type, content.sectionId, content.sectionType, duration, content.etag
                    , content.alphaVideoData, content.section, content.proData, content.playForm));
            return resultList;
        }
        if (TextUtils.isEmpty(playMode)) {
            return resultList;
        }
        String[] stringArray = playMode.split("-");
        for (int i = 0; i < stringArray.length; i++) {
            String playForm = stringArray[i];
            List contentList = new ArrayList();
            for (int v = 0; v < list.size(); v++) {
                InteractiveContents.SingleContent content = (InteractiveContents.SingleContent) list.get(v);
                if (playForm.equals(content.playForm)) {
                    contentList.add(content);
                }
            }
            Logger2.debugFormat("recommend", "%s~ play mode:  %s ", "Recommend", playForm);
            if (contentList.size() == 1) {
                InteractiveContents.SingleContent content = (InteractiveContents.SingleContent) contentList.get(0);
                resultList.add(new InteractiveContents.SingleContent(content.type, content.sectionId, content.sectionType, duration, content.etag
                        , content.alphaVideoData, content.section, content.proData, content.playForm));
                continue;
            }
            if (playForm.equals("random")) {
                if (num > 0 && num <= contentList.size()) {
                    int[] tArray = ParseUtils.randomInts(0, contentList.size() - 1, num);
                    for (int j = 0; j < tArray.length; j++) {
                        int tempIndex = tArray[j];
                        Logger2.debugFormat("recommend", "%s~   tempIndex =%d", "Recommend", tempIndex);
                        resultList.add(contentList.get(tempIndex));
                    }
                } else {
                    Logger2.debugFormat("recommend", "%s~   rotation  play from ", "Recommend");
                    resultList.addAll(contentList);
                }
            } else {
                Logger2.debugFormat("recommend", "%s~   rotation  play from ", "Recommend");
                resultList.addAll(contentList);
            }
        }
        return resultList;
    }

    /**
     * Dispatches no-trigger with id 0, so reportNoTrigger uses this screen's id, then sends the
     * same screen id to peers.
     */
    private void sendNoTriggerReport() {
        reportNoTrigger(0L);
        long id = ScreenManager.getInstance().getScreenId();
        Logger2.infoFormat("recommend", "%s~ sendNoTrigger  screen id = %d", "Recommend", id);
        eventSender.sendNoTrigger(id);
    }

    /**
     * Clearing trackTask re-arms onPlayStateChanged so the next transition to 0 can post another
     * reset.
     */
    private void resetCameraContext() {
        if (callHasContextType(1)) {
            Logger2.debugFormat("recommend", "%s~For Camera Reset Context Just For Ball", "Recommend");
            BallOverlay.getInstance().hide();
            ContextManager.getInstance().removeContext(1, -1L);
        }
        trackTask = null;
    }

    /**
     * Timestamps use "hh", a 12-hour clock without AM/PM, in the default locale.
     */
    private void appendEventLog(String msg) {
        int size = eventLog.size();
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        String formatDate = dataFormat.format(new Date());
        String logBody = formatDate + "->>" + msg;
        if (size >= 5) {
            eventLog.remove(0);
        }
        eventLog.add(logBody);
    }

    private void recordSentDesc(String[] desc) {
        descReportCount++;
        descRecords.add(new ContentItemKey(desc, System.currentTimeMillis()));
    }

    private void appendBroadcastLog(String msg) {
        int size = broadcastLog.size();
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        String formatDate = dataFormat.format(new Date());
        String logBody = formatDate + "->>" + msg;
        if (size >= 5) {
            broadcastLog.remove(0);
        }
        broadcastLog.add(logBody);
    }

    /**
     * Adds the context only when its type has a known name (not "un_know") and the task id is not
     * negative; otherwise it only logs.
     */
    private void startContext(int context, long taskId) {
        if (!"un_know".equals(InteractiveTask.typeName(context)) && taskId >= 0)
            ContextManager.getInstance().addContext(context, taskId);
        else
            Logger2.debugFormat("recommend", "%s~ context type unknown  or task <0", "Recommend");
    }

    /**
     * Stops and drops the old pipeline, then scans every task's new-action contents and sets
     * coverPending if any has theme id 3. The break leaves only the inner loop, and the flag is
     * never reset inside the scan. Contexts are cleared before the new pipeline starts.
     */
    private void startTaskProcess(List tplTaskForAction) {
        TaskProcess process = taskProcess;
        if (process != null) {
            process.stop();
            taskProcess.pause();
            taskProcess = null;
        }
        coverPending = false;

        if (tplTaskForAction.size() > 0) {
            for (Object obj : tplTaskForAction) {
                InteractiveTask data = (InteractiveTask) obj;
                if (data.newAction != null) {
                    for (Object item : data.newAction.contents) {
                        InteractiveTask.Content info = (InteractiveTask.Content) item;
                        if (info.themeId == 3) {
                            coverPending = true;
                            break;
                        }
                    }
                }
            }
            ContextManager.getInstance().clear();
            taskProcess = new TaskProcess(tplTaskForAction, taskActionListener);
            taskProcess.start();
            Logger2.infoFormat("recommend", "%s~ startTaskProcess mBroadcastDevice =" + broadcastReceiver, "Recommend");
        }
        // A report flush is posted on every call, including when the list is empty.
        reportTask = TaskFactory.createAction(reportAndResetTask, this);
        AppContext.getDelayQueue().postDelayed(reportTask, 15000L);
    }

    /**
     * Same bounded log as appendEventLog, formatted with the CHINA locale.
     */
    private void appendTriggerLog(String msg) {
        int size = triggerLog.size();
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.CHINA);
        String formatDate = dataFormat.format(new Date());
        String logBody = formatDate + "->>" + msg;
        if (size >= 5) {
            triggerLog.remove(0);
        }
        triggerLog.add(logBody);
    }

    /**
     * Gathers the resource data of every old-style action, the single content and each list entry,
     * into one content set for the content helper; with nothing found the helper is not called.
     */
    private void collectAndPushContent(RecommendTasks tasks) {
        List items = new ArrayList();
        if (tasks != null && tasks.tasks != null) {
            for (InteractiveTask task : tasks.tasks) {
                if (task.action != null) {
                    InteractiveTask.ContentData data = task.action.contentData;
                    List tpl = task.action.contentDatas;
                    if (data != null && data.resourceDatas != null) {
                        items.addAll(data.resourceDatas);
                    }
                    if (tpl != null && tpl.size() > 0) {
                        for (InteractiveTask.ContentData entity : (List<InteractiveTask.ContentData>) tpl) {
                            if (entity == null)
                                continue;
                            if (entity.resourceDatas != null) {
                                items.addAll(entity.resourceDatas);
                            }
                        }
                    }
                }

            }
        }
        if (!items.isEmpty()) {
            InteractiveContents interactiveData = new InteractiveContents(items, null, null, 0L);
            contentCache.onOldContentChanged(interactiveData);
        }
    }


    private void submitCoverTask(RecommendResource info) {
        coverPlayer.startCoverPro(info);
    }


    /**
     * Plain file copy; with either file null nothing happens.
     */
    private void copyTrackFile(File src, File dst) {
        if (src != null && dst != null) {
            FileUtils.copyFile(src, dst);
        }
    }

    /**
     * Returns null when the file is missing or unreadable, which obtainBitmapTask then logs and
     * ignores; the exception argument is not used.
     */
    private Bitmap decodeTrackBitmap(File file, RuntimeException ex) {
        if (file.exists() && file.canRead()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * Hides the ball only when its context is active, but always stops every player, releases the
     * app scheduler and clears all contexts.
     */
    private void resetBallContext() {
        if (callHasContextType(1)) {
            Logger2.debugFormat("recommend", "%s~ Reset Context Just For Ball", "Recommend");
            BallOverlay.getInstance().hide();
        }
        coverPlayer.stopPlay();
        interactionPlayerA.stopPlay();
        interactionPlayerB.stopPlay();
        torraLixPlayer.stopAllPages();
        sceneScheduler.release();
        ContextManager.getInstance().clear();
    }

    /**
     * vipRequest is cleared in all cases. A null result leaves the earlier vipInfo in place, and
     * "vip" is dispatched only when data arrives.
     */
    private void onVipLoaded(RecommendInfo data, NetCoreException ex) {
        if (ex != null) {
            ex.printStackTrace();
        }
        vipRequest = null;
        if (data != null) {
            Logger2.debugFormat("recommend", "%s~ VIP In and Get Pro", "Recommend");
            vipInfo = data;
            TriggerManager.getInstance().dispatch("vip", Boolean.TRUE);
        }
    }

    /**
     * Keeps the current threshold on a load error, an empty value or a string Double.valueOf
     * cannot parse.
     */
    private void parseThreshold(String data, Throwable ex) {
        if (ex != null) {
            return;
        }
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            distanceThreshold = Double.valueOf(data);

        } catch (NumberFormatException nfe) {
            // keep the previous threshold
        }
    }

    /**
     * A non-positive id means the event belongs to this screen, so the current screen id is used;
     * peer events keep their own id.
     */
    private void reportFaceNum(String data, long id, String type) {
        JSONObject jsonEntity = new JSONObject();
        try {
            if (id <= 0)
                jsonEntity.put("screen_id", ScreenManager.getInstance().getScreenId());
            else
                jsonEntity.put("screen_id", id);
            jsonEntity.put("face_num", data);
            jsonEntity.put("device_type", type);
            TriggerManager.getInstance().dispatch("num", jsonEntity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same screen id rule as reportFaceNum; the click is dispatched even if building the JSON
     * fails part way.
     */
    private void reportClick(String data, long id) {
        JSONObject jsonEntity = new JSONObject();
        try {
            jsonEntity.put("state", "click");
            jsonEntity.put("clickLabel", data);

            if (id <= 0)
                jsonEntity.put("screen_id", ScreenManager.getInstance().getScreenId());
            else
                jsonEntity.put("screen_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TriggerManager.getInstance().dispatch("click", jsonEntity);
    }

    private void reportLabel(String data, long id, String type) {
        JSONObject jsonEntity = new JSONObject();
        try {
            jsonEntity.put("label", data);
            jsonEntity.put("type", type);
            if (id <= 0)
                jsonEntity.put("screen_id", ScreenManager.getInstance().getScreenId());
            else
                jsonEntity.put("screen_id", id);

            TriggerManager.getInstance().dispatch("label_id", jsonEntity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "taskId-result", e.g. task 42 with result 0 gives "42-0". Types 6 and 8 are not
     * forwarded to peers. Result 0 also adds the context and result 1 only dispatches; other
     * results are just forwarded.
     */
    private void reportPlayState(int type, long taskId, int result) {
        String taskState = taskId + "-" + result;
        JSONObject jsonEntity = new JSONObject();
        try {
            jsonEntity.put("state", taskState);
            jsonEntity.put("screen_id", ScreenManager.getInstance().getScreenId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger2.infoFormat("recommend", "%s~ doSetPlayState  screen id = %d taskState =%s type =%s ", "Recommend", ScreenManager.getInstance().getScreenId(), taskState, InteractiveTask.typeName(type));
        if (type != 6 && type != 8) {
            eventSender.sendPlayState(taskState, taskId, type, ScreenManager.getInstance().getScreenId());
        }
        if (result == 0) {
            startContext(type, taskId);
            TriggerManager.getInstance().dispatch("last_task_state", jsonEntity);
        } else if (result == 1) {
            TriggerManager.getInstance().dispatch("last_task_state", jsonEntity);
        }
    }

    /**
     * Resolves a content's resource indices against the cached contents. Theme 6 matches vs
     * contents by section id and type. Otherwise an index for another screen stops the scan of the
     * remaining indices. An index without play form or nested indices is kept as is; else
     * randomInts picks count nested ones, e.g. count 2 of 5 gives two.
     */
    private InteractiveContents findMatchContent(List list, int themeId) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        InteractiveContents contents = contentCache.getCurrentContent();
        if (contents == null) {
            return null;
        }
        if (themeId == 6 && (contents.vsContents != null)) {
            List contentList = new ArrayList();
            for (Object object : list) {
                InteractiveTask.ResourceIndex index = (InteractiveTask.ResourceIndex) object;
                for (Object item2 : contents.vsContents) {
                    TorralixContents.TorralixContent entity = (TorralixContents.TorralixContent) item2;
                    if (entity.sectionId == index.resourceId && entity.sectionType.equals(index.resourceType)) {
                        contentList.add(entity);
                    }
                }

            }
            return new InteractiveContents(null, contentList, null, 0L);
        }
        if (contents.singleContents == null || contents.singleContents.isEmpty()) {
            Logger2.infoFormat("recommend", "%s~[findMatchContentData]   single content null", "Recommend");
            return null;
        }
        List indexList = new ArrayList();
        for (Object object : list) {
            InteractiveTask.ResourceIndex item = (InteractiveTask.ResourceIndex) object;
            if (item.screenId > 0 && item.screenId != ScreenManager.getInstance().getScreenId()) {
                Logger2.infoFormat("recommend", "%s~[findMatchContentData] not need play screen id= %d  current= %d", "Recommend", item.screenId, ScreenManager.getInstance().getScreenId());
                break;
            }
            String mode = item.playForm;
            int num = item.count;
            List resources = item.resourceIndices;
            if (TextUtils.isEmpty(mode) || resources == null || resources.isEmpty()) {
                indexList.add(item);
                continue;
            }
            int[] tArray = ParseUtils.randomInts(0, resources.size() - 1, num);
            if (tArray != null) {
                for (int i = 0; i < tArray.length; i++) {
                    int tempIndex = tArray[i];
                    Logger2.debugFormat("recommend", "%s~   tempIndex =%d", "Recommend", tempIndex);
                    indexList.add((InteractiveTask.ResourceIndex) resources.get(tempIndex));
                }
            }
        }

        // Every single content with the same section id and type as a chosen index is added, so an
        // index chosen twice adds its content twice.
        List interactiveList = new ArrayList();
        for (Object obj : indexList) {
            InteractiveTask.ResourceIndex index = (InteractiveTask.ResourceIndex) obj;
            for (Object item2 : contents.singleContents) {
                InteractiveContents.SingleContent entity = (InteractiveContents.SingleContent) item2;
                if (entity.sectionId == index.resourceId && entity.sectionType.equals(index.resourceType)) {
                    interactiveList.add(entity);
                }
            }

        }
        return new InteractiveContents(interactiveList, null, null, 0L);
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static RecommendController getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (RecommendController.class) {
            if (instance == null)
                instance = new RecommendController();
        }
        return instance;
    }

    /**
     * Re-reads the context manager's type ids on each pass and reports whether the given type is
     * among them.
     */
    private boolean callHasContextType(int type) {
        for (int i = 0; i < ContextManager.getInstance().getTypeIds().size(); i++) {
            if (type == ((Integer) ContextManager.getInstance().getTypeIds().get(i)).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after construction: sets the pictures directory, attaches the shared scheduler listener
     * to the four players, and starts push config before checking whether face identification is
     * enabled.
     */
    @Override
    protected void init() {
        picturesDir = AppContext.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        interactionPlayerA.setListener(schedulerListener);
        interactionPlayerB.setListener(schedulerListener);
        coverPlayer.setListener(schedulerListener);
        torraLixPlayer.setListener(schedulerListener);

        pushConfig = PushConfigManager.getInstance();
        pushConfig.setListener(configListener);
        pushConfig.start();
        if (pushConfig != null && pushConfig.isEnabled()) {
            if (faceDetector != null) {
                faceDetector.controlIdentify(true);
                faceDetector.start();
            }
        }
        scheduleRefresh();
        markInited();
    }

    /**
     * Each call posts a new no-trigger task 5 seconds ahead; earlier posts are not cancelled.
     */
    public void scheduleRefresh() {
        AppContext.getDelayQueue().postDelayed(TaskFactory.createAction(sendNoTriggerTask, this).build(), 5000L);
    }

    /**
     * Same screen id rule as the other reports: a non-positive id falls back to this screen's id.
     */
    public void reportNoTrigger(long id) {
        JSONObject jsonEntity = new JSONObject();
        try {
            if (id <= 0)
                jsonEntity.put("screen_id", ScreenManager.getInstance().getScreenId());
            else
                jsonEntity.put("screen_id", id);
            TriggerManager.getInstance().dispatch("no_trigger", jsonEntity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isPlayerStarted() {
        return playerRunning;
    }

    /**
     * Registers the player activity by its hash code; a later registration replaces the earlier
     * one.
     */
    public void onPlayerStarted(Activity activity) {
        playerActivityId = activity.hashCode();
        Log.d("Recommend", "playerStarted...");
    }

    /**
     * Only the registered activity clears the registration, so stopping another activity leaves
     * playerRunning unchanged.
     */
    public void onPlayerStopped(Activity activity) {
        int activityId = activity.hashCode();
        if (playerActivityId == activityId) {
            playerActivityId = 0;
            Log.d("Recommend", "playerStop...");
            playerRunning = false;
        }
    }

    /**
     * The log getters return the live lists, so callers see later appends and removals.
     */
    public List getEventLog() {
        return eventLog;
    }

    public AlphaTemplateScheduler getInteractionPlayerB() {
        return interactionPlayerB;
    }

    public List getBroadcastLog() {
        return broadcastLog;
    }

    public ContentDataHelper getContentCache() {
        return contentCache;
    }

    public InteractivePageScheduler getTorraLixPlayer() {
        return torraLixPlayer;
    }

    public void setPlayStartTime(long startTime) {
        playStartTime = startTime;
    }

    public List getTriggerLog() {
        return triggerLog;
    }

    public CoverScheduler getCoverPlayer() {
        return coverPlayer;
    }

    /**
     * The value is saved to HistoryStore only after it parses, so a bad string changes neither
     * memory nor storage.
     */
    public void setDistanceThreshold(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            distanceThreshold = Double.valueOf(data);
            HistoryStore.getInstance().save("ultrasonic_distance", data, null);
        } catch (NumberFormatException nfe) {
            // keep the previous threshold
        }
    }

    /**
     * Starts both data helpers, adds the server and client modules, then registers codecs 121 to
     * 129 for the message types before initAfter waits on the screen manager and the helpers.
     */
    public void start() {
        contentCache.start();
        contentFetcher.start();
        ChannelManager manager = ChannelManager.getInstance();

        manager.addClientModule(imCallbacks);
        manager.addServerModule(eventSender);
        manager.registerMsgCodec(121, Messages.okPlayCodec);
        manager.registerMsgCodec(122, Messages.actionPlayCodec);
        manager.registerMsgCodec(123, Messages.triggerAdmissionCodec);
        manager.registerMsgCodec(124, Messages.playStateCodec);
        manager.registerMsgCodec(125, Messages.exportDeviceCodec);
        manager.registerMsgCodec(126, Messages.clickEventCodec);
        manager.registerMsgCodec(127, Messages.noTriggerCodec);
        manager.registerMsgCodec(128, Messages.imComeCodec);
        manager.registerMsgCodec(129, Messages.clientDisplayCodec);
        initAfter(ScreenManager.getInstance(), contentCache, contentFetcher);
    }


    /**
     * Old-style content path, used with ContentData whose resources are already resolved. Without
     * an intent nothing happens. "play" picks a player by theme id, and "disable" stops one; any
     * other intent is ignored.
     */
    private void applyTriggerItem(InteractiveTask.ContentData matchInfo, String intent) {
        if (matchInfo == null)
            return;
        if (TextUtils.isEmpty(intent))
            return;

        if ("play".equals(intent)) {
            appendEventLog("条件命中 播放类型 :" + InteractiveTask.typeName(matchInfo.themeId));
            switch (matchInfo.themeId) {
                case 3:
                    Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro", "Recommend");
                    // With no query API the cover is built from the resources' product data plus
                    // the last face userInfo, and both must be present. With a query API it needs
                    // the VIP result instead and is submitted as "i_pro".
                    if (TextUtils.isEmpty(matchInfo.queryApiMethod)) {
                        List<InteractiveContents.ProData> proData = new ArrayList<>();
                        for (InteractiveContents.SingleContent content : (ArrayList<InteractiveContents.SingleContent>) matchInfo.resourceDatas) {
                            if (content.proData != null) {
                                proData.add(content.proData);
                            }
                        }
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro sex trigger user=%s ~ pro data=%d", "Recommend", userInfo, proData.size());
                        if (proData.size() > 0 && userInfo != null) {
                            RecommendInfo info = new RecommendInfo(userInfo, proData);
                            submitCoverTask(new RecommendResource(info, matchInfo.playTime,
                                    "product", "temporary_etag", matchInfo.taskId));
                            BallOverlay.getInstance().hide();
                            return;
                        }
                        return;
                    }

                    if (vipInfo != null && vipInfo.resources != null && vipInfo.resources.size() > 0) {
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro vip  size =%d", "Recommend", vipInfo.resources.size());
                        submitCoverTask(new RecommendResource(vipInfo, matchInfo.playTime, "i_pro",
                                "temporary_etag", matchInfo.taskId));
                        BallOverlay.getInstance().hide();
                    } else {
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro null", "Recommend");
                    }
                    break;
                case 2:
                    List videoSources = filterByPlayMode(matchInfo.resourceDatas, matchInfo.playOrder, matchInfo.playRandomCount, matchInfo.playTime);
                    if (videoSources != null && videoSources.size() > 0) {
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for alpha video", "Recommend");
                        coverPlayer.setAlphaVideoTask(videoSources, matchInfo.taskId, matchInfo.playTime);
                    }
                    break;
                case 1:
                    // Ball theme: the overlay is shown at once without an image, and the track
                    // image is then decoded off the main flow to fill it.
                    File file = new File(picturesDir + "/track.jpg");
                    BallOverlay overlay = BallOverlay.getInstance();
                    Logger2.debugFormat("recommend", "%s~ start sphere ball  track file exist  %d: ball isShow = %d ", "Recommend", file.exists() ? 1 : 0, overlay.isShowing() ? 1 : 0);
                    if (!overlay.isShowing())
                        overlay.show(null);
                    AppContext.getTaskQueue().add(new MethodTask(TaskFactory.createWithFile(coverBitmapTask, this, file),
                            TaskFactory.createCallback(obtainBitmapTask, this)));
                    startContext(1, matchInfo.taskId);
                    break;
                case 4:
                    Logger2.debugFormat("recommend", "%s~start normal TPL", "Recommend");
                    List neatSources = filterByPlayMode(matchInfo.resourceDatas, matchInfo.playOrder, matchInfo.playRandomCount, matchInfo.playTime);
                    if (neatSources != null && neatSources.size() > 0) {
                        // Template themes start the player activity first and only then hand the
                        // filtered sources to the matching template player.
                        launchPlayerApp();
                        interactionPlayerA.startPlay(neatSources, matchInfo.taskId, matchInfo.playTime);
                    }
                    break;
                case 5:
                    Logger2.debugFormat("recommend", "%s~start alpha TPL", "Recommend");
                    List singleSources = filterByPlayMode(matchInfo.resourceDatas, matchInfo.playOrder, matchInfo.playRandomCount, matchInfo.playTime);
                    if (singleSources != null && singleSources.size() > 0) {
                        launchPlayerApp();
                        interactionPlayerB.startPlay(singleSources, matchInfo.taskId, matchInfo.playTime);
                    }
                    break;
            }
            return;
        }
        if ("disable".equals(intent)) {
            appendEventLog("条件命中 停止播放 恢复 :" + InteractiveTask.typeName(matchInfo.themeId));

            // Theme 0 or play type "tpl" resets every player. For "cover_theme" only the player of
            // that theme is stopped, and only when it is still playing this task.
            if (0 == matchInfo.themeId || "tpl".equals(matchInfo.playType)) {
                Logger2.debugFormat("recommend", "%s~INTENT_DISABLE cover  init", "Recommend");
                resetBallContext();
            } else if ("cover_theme".equals(matchInfo.playType)) {
                if (matchInfo.themeId == 4) {
                    Logger2.debugFormat("recommend", "%s~INTENT_DISABLE insert id %d", "Recommend", matchInfo.taskId);
                    if (matchInfo.taskId == interactionPlayerA.getTaskId()) {
                        interactionPlayerA.stopPlay();
                    }
                } else if (matchInfo.themeId == 5) {
                    Logger2.debugFormat("recommend", "%s~INTENT_DISABLE cover alpha tpl %d", "Recommend", matchInfo.taskId);
                    if (matchInfo.taskId == interactionPlayerB.getTaskId()) {
                        interactionPlayerB.stopPlay();
                    }
                } else if (matchInfo.themeId == 2) {
                    if (matchInfo.taskId == coverPlayer.getTaskId()) {
                        Logger2.debugFormat("recommend", "%s~INTENT_DISABLE cover alpha video %d", "Recommend", matchInfo.taskId);
                        coverPlayer.stopPlay();
                    }
                }
            }
            return;
        }
    }


    /**
     * New-style content path: resources are resource indices resolved through findMatchContent. An
     * empty intent returns before logging, and unknown themes fall to the default case.
     */
    public void handleContentEntry(InteractiveTask.Content entity) {
        List resources = entity.resources;
        float duration = entity.duration;
        long taskId = entity.taskId;
        int themeId = entity.themeId;
        String intent = entity.intent;

        String queryApi = entity.queryApi;

        if (TextUtils.isEmpty(intent))
            return;
        appendEventLog("条件命中 播放模式:" + intent + "内容类型:" + InteractiveTask.typeName(themeId));

        if ("play".equals(intent)) {
            switch (themeId) {
                case 3:
                    Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro", "Recommend");
                    if (TextUtils.isEmpty(queryApi)) {
                        InteractiveContents contents = findMatchContent(resources, themeId);
                        // No cover starts when no cached single content matches the indices.
                        if (contents == null || contents.singleContents.size() <= 0)
                            return;
                        List<InteractiveContents.ProData> proData = new ArrayList<>();
                        for (InteractiveContents.SingleContent content : contents.singleContents) {
                            if (content.proData != null) {
                                proData.add(content.proData);
                            }
                        }
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro sex trigger user=%s ~ pro data=%d", "Recommend", userInfo, proData.size());
                        if (proData.size() > 0 && userInfo != null) {
                            RecommendInfo info = new RecommendInfo(userInfo, proData);
                            submitCoverTask(new RecommendResource(info, duration, "product", "temporary_etag", taskId));
                            BallOverlay.getInstance().hide();
                            return;
                        }
                        return;
                    }
                    if (vipInfo != null && vipInfo.resources != null && vipInfo.resources.size() > 0) {
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro vip  size =%d", "Recommend", vipInfo.resources.size());
                        // A VIP user without an icon gets the local track image as its icon,
                        // keeping its other fields.
                        if (vipInfo.user != null && TextUtils.isEmpty(vipInfo.user.iconUrl)) {
                            vipInfo.user = new RecommendInfo.UserInfo2(vipInfo.user.userAccount, vipInfo.user.userToken, picturesDir + "/track.jpg", vipInfo.user.userName,
                                    vipInfo.user.sex, vipInfo.user.trackId);
                        }
                        submitCoverTask(new RecommendResource(vipInfo, duration, "product",
                                "temporary_etag", taskId));
                        BallOverlay.getInstance().hide();
                    } else {
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for cover pro null", "Recommend");
                    }
                    break;
                case 1:
                    File file = new File(picturesDir + "/track.jpg");
                    Logger2.debugFormat("recommend", "%s~ startTaskAction sphere ball  track file exist  %d:", "Recommend", file.exists() ? 1 : 0);
                    AppContext.getTaskQueue().add(new MethodTask(TaskFactory.createWithFile(coverBitmapTask, this, file),
                            TaskFactory.createCallback(obtainBitmapTask, this)));
                    startContext(1, taskId);
                    break;
                case 2:
                    InteractiveContents contents = findMatchContent(resources, themeId);
                    if (contents != null && contents.singleContents.size() > 0) {
                        Logger2.debugFormat("recommend", "%s~ startTaskAction for alpha video", "Recommend");
                        coverPlayer.setAlphaVideoTask(contents.singleContents, taskId, duration);
                    }
                    break;
                case 6:
                    Logger2.debugFormat("recommend", "%s~start vs Play", "Recommend");
                    // The vs page player receives the whole content entry and resolves it itself.
                    torraLixPlayer.onScheduleChanged(entity);
                    break;
                case 4:
                    Logger2.debugFormat("recommend", "%s~start normal TPL", "Recommend");
                    contents = findMatchContent(resources, themeId);
                    if (contents != null && contents.singleContents != null) {
                        launchPlayerApp();
                        interactionPlayerA.startPlay(contents.singleContents, taskId, duration);
                    }
                    break;
                case 5:
                    Logger2.debugFormat("recommend", "%s~start alpha TPL", "Recommend");
                    contents = findMatchContent(resources, themeId);
                    if (contents != null && contents.singleContents != null) {
                        launchPlayerApp();
                        interactionPlayerB.startPlay(contents.singleContents, taskId, duration);
                    }
                    break;
                case 7:
                    Logger2.debugFormat("recommend", "%s~start Js Template", "Recommend");
                    contents = findMatchContent(resources, themeId);
                    if (contents != null && contents.singleContents != null) {
                        // JS template content goes to every registered callback along with the
                        // entry, task id and duration.
                        for (InteractiveCallback iw : (Iterable<InteractiveCallback>) jsPluginHub.getCallbacks()) {
                            iw.onContentUpdate(entity, contents.singleContents, taskId, duration);
                        }
                    }
                    break;
                case 8:
                    // App theme uses only the first resource index's item; a null item schedules
                    // nothing.
                    InteractiveTask.ResourceItem resourceItem = ((InteractiveTask.ResourceIndex) resources.get(0)).resourceItem;
                    Logger2.debugFormat("recommend", "%s~CONTEXT_TYPE_APP  open app ", "Recommend");
                    if (resourceItem != null) {
                        sceneScheduler.schedule(resourceItem, duration, taskId);
                    }
                    break;
                case 11:
                    // advance the old player's playlist to its next item
                    ScheduleInfo info = OldPlayerManager.getInstance().getPlayerStatus();
                    if (info != null) {
                        PlayScheduler play = info.schedule;
                        if (play instanceof FulldayScheduler || play instanceof TimerangeScheduler) {
                            PlayList list = (PlayList) play;
                            list.playNext("play-next-by-");
                        } else {
                            Logger2.debugFormat("recommend", "%s~CONTEXT_TYPE_TEMPLATE_NEXT  current no content play", "Recommend", taskId);
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Disable by theme: 0 resets everything; 4, 5 and 2 stop their player only when its
        // current task id equals this content's task id.
        if ("disable".equals(intent)) {
            if (0 == themeId) {
                Logger2.debugFormat("recommend", "%s~INTENT_DISABLE cover  init", "Recommend");
                resetBallContext();
            } else if (4 == themeId) {
                Logger2.debugFormat("recommend", "%s~INTENT_DISABLE insert id %d", "Recommend", taskId);
                if (taskId == interactionPlayerA.getTaskId()) {
                    interactionPlayerA.stopPlay();
                }
            } else if (5 == themeId) {
                Logger2.debugFormat("recommend", "%s~INTENT_DISABLE cover alpha tpl %d", "Recommend", taskId);
                if (taskId == interactionPlayerB.getTaskId()) {
                    interactionPlayerB.stopPlay();
                }
            } else if (2 == themeId) {
                if (taskId == coverPlayer.getTaskId()) {
                    Logger2.debugFormat("recommend", "%s~INTENT_DISABLE cover alpha video %d", "Recommend", taskId);
                    coverPlayer.stopPlay();
                }
            }
        }
    }


    public TaskDataHelper getContentFetcher() {
        return contentFetcher;
    }


    public double getDistanceThreshold() {
        return distanceThreshold;
    }

    public VsClient getEventSender() {
        return eventSender;
    }

    public TemplateScheduler getInteractionPlayerA() {
        return interactionPlayerA;
    }
}
