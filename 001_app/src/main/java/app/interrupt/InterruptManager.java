/*
 * Listens for instant-message control commands and, on "insert_high_level", fetches an interrupt
 * task from the server and hands its commercials to an InterruptScheduler. start calls initAfter
 * with the ScreenManager, and init registers the listener with ImClient. A valid command sets
 * requestAllowed and calls requestInterruptTask, which keeps at most one request in flight. The
 * reply comes back on the app callback loop through interruptCallback to handleInterruptTask. That
 * method clears pendingRequest, checks binding, errors, expiry and an empty list, then plays an
 * alert sound and updates the scheduler.
 */
package app.interrupt;

import app.commercial.CommercialRequest;
import app.commercial.CommercialRequest.CommercialResult;
import app.core.Logger2;
import app.data.PlayerScreenInfo;
import app.im.ImClient;
import app.im.MessageListener;

import ashy.earl.common.task.Task;
import ashy.earl.player.PlayScheduler;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import com.dorsazo.player.base.app.AppContext;
import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.download.TaskFactory;

import android.media.MediaPlayer;

import java.util.List;

import org.json.JSONObject;

public class InterruptManager extends AppBase {

    private static volatile InterruptManager instance;
    /**
     * Static callback tied to an instance through TaskFactory.bind. The first value of the
     * ErrorArgs is the CommercialResult and the second is the NetCoreException, which is null on
     * success.
     */
    private static final AsyncCallback interruptCallback = new AsyncCallback<InterruptManager, ErrorArgs>(InterruptManager.class, "didGotInteruptTask") {
        @Override
        public Void handle(InterruptManager instance, ErrorArgs args) {
            instance.handleInterruptTask((CommercialResult) args.first, (NetCoreException) args.second);
            return null;
        }
    };
    private final InterruptScheduler interruptScheduler;
    private final ScreenManager screenManager;
    private MessageListener messageListener;
    /**
     * Non-null while a request is in flight, which blocks new requests until handleInterruptTask
     * clears it.
     */
    private Task pendingRequest;
    /**
     * One-shot permission that each valid IM command sets and requestInterruptTask consumes, so
     * requests are sent only in answer to a command.
     */
    private boolean requestAllowed;

    private InterruptManager() {
        screenManager = ScreenManager.getInstance();
        interruptScheduler = new InterruptScheduler();
        messageListener = new MessageListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onNewMsg(String sender, String content) {
                JSONObject msg = ImClient.parseControlMsg(content);
                if (null == msg) {
                    return;
                }

                if ("insert_high_level".equals(msg.optString("cmd"))) {
                    // A missing ins_sid reads as -1, which aborts the command.
                    long sid = msg.optLong("ins_sid", -1);
                    if (sid == -1) {
                        Logger2.error("player", "%s~ new im interrupt but no sid found!");
                        return;
                    }

                    // expire_tm is read in seconds and scaled to milliseconds, so 90 becomes
                    // 90000. A missing field gives 0, which is earlier than the current time and
                    // rejects the command.
                    long timeout = msg.optLong("expire_tm") * 1000;
                    if (timeout < System.currentTimeMillis()) {
                        Logger2.errorFormat("player", "%s~ insert_high_level expired! time: %d vs %d", "InteruptManager", timeout, System.currentTimeMillis());
                        return;
                    }

                    PlayerScreenInfo screenInfo = screenManager.getScreenInfo();
                    // No request is made until the screen has a positive server id.
                    if (screenInfo == null || screenInfo.serverInfo.id <= 0) {
                        return;
                    }

                    requestAllowed = true;
                    requestInterruptTask(sid, screenInfo.serverInfo.id, timeout);
                }
            }
        };
    }

    private void handleInterruptTask(CommercialResult taskSpec, NetCoreException e) {
        // Cleared first, so a later command can issue a new request even when this reply is
        // discarded below.
        pendingRequest = null;

        PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
        // Replies are ignored while the screen is not bound.
        if (screenInfo == null || !screenInfo.serverInfo.bind) {
            return;
        }

        if (e != null) {
            e.printStackTrace();
            return;
        }

        // A reply whose updateTime has already been reached is dropped without touching the
        // scheduler.
        if (System.currentTimeMillis() >= taskSpec.updateTime) {
            Logger2.warnFormat("player", "%s~ getInteruptTask-succeed retry timeout!!!", "InteruptManager");
            return;
        }

        if (taskSpec.commercials == null || taskSpec.commercials.items == null || taskSpec.commercials.items.isEmpty()) {
            return;
        }

        // Only a non-empty commercial list reaches this point to sound the alert and replace the
        // scheduler's tasks.
        playAlertSound();
        interruptScheduler.updateTasks(taskSpec);
    }

    public static InterruptManager getInstance() {
        if (instance != null) {
            return instance;
        }
        // Double-checked locking on the volatile field builds the singleton exactly once.
        synchronized (InterruptManager.class) {
            if (instance == null) {
                instance = new InterruptManager();
            }
            return instance;
        }
    }

    private void requestInterruptTask(long interruptId, long playerId, long expireTm) {
        // Three guards apply: one request at a time, only after a command enabled it, and only for
        // a positive player id.
        if (pendingRequest != null) {
            return;
        }

        if (!requestAllowed) {
            return;
        }

        if (playerId <= 0) {
            return;
        }

        // Consumed before sending, so each further request needs a new command.
        requestAllowed = false;

        // Sent without retries, with the reply delivered on the AppContext callback loop.
        pendingRequest = new CommercialRequest(interruptId, playerId, expireTm).
                makeRequest(TaskFactory.bind(interruptCallback, this), AppContext.getCallbackLoop(), ApiRequest.getNO_RETRY());
    }

    private void playAlertSound() {
        try {
            // The player releases itself when playback completes. If create or start throws, the
            // stack trace is printed and no sound plays.
            MediaPlayer mp = MediaPlayer.create(AppContext.getContext(), SoundResources.interruptSound);
            mp.start();
            mp.setOnCompletionListener((mediaPlayer) -> mediaPlayer.release());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void init() {
        ImClient imClient = ImClient.getInstance();
        imClient.addListener(messageListener);
    }

    public PlayScheduler getInterruptScheduler() {
        return interruptScheduler;
    }

    public void start() {
        initAfter(ScreenManager.getInstance());
    }

}
