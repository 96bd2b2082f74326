/*
 * Keeps one shared controller that links a queue-message source to a CallNumberTable and hangs
 * that table on an ItemPlayer as a listener. init registers the message callback with
 * QueueManager, starts the manager and seeds the table with zero counts. Each later message is
 * parsed into a counts object. The table's current rows are snapshotted, the new counts are
 * applied, and restore receives both the old rows and rows computed from the new counts. setPlayer
 * moves the table's listener registration from one player to another.
 */
package app.callnumber3;

import ashy.earl.player.ItemPlayer;

import app.config.AppManager;
import app.config.CommonConstants;
import app.core.Logger2;
import app.queue.CallNumberTable;
import app.queue.QueueManager;
import app.queue.QueueMessageListener;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import com.dorsazo.player.base.app.AppContext;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CallNumberController extends AppBase {
    private ItemPlayer player = null;
    private CallNumberTable callNumberTable;
    /**
     * Forwards every queue message to onMessage on this controller; it is handed to QueueManager
     * in init.
     */
    QueueMessageListener listener = new QueueMessageListener() {
        @Override
        public void onMessage(String message) {
            CallNumberController.this.onMessage(message);
        }
    };


    //单例构造方法
    private CallNumberController() {
        // A failure in AppManager setup is printed and swallowed, so construction goes on and the
        // table is still created.
        try {
            AppManager.getInstance().init(AppContext.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        callNumberTable = new CallNumberTable();
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built controller.
     */
    public static volatile CallNumberController instance;

    public static CallNumberController getInstance() {
        if (instance == null) {
            synchronized (CallNumberController.class) {
                if (instance == null) {
                    instance = new CallNumberController();
                }
            }
        }
        return instance;
    }


    /**
     * The table is detached from the previous player before it is attached to the new one. For
     * example, setPlayer(A) then setPlayer(B) removes it from A and adds it to B, and
     * setPlayer(null) afterwards only detaches it from B.
     */
    public void setPlayer(ItemPlayer player) {
        Logger2.debugFormat(CommonConstants.COMMON_CALL_NUMBER, "%s", "[CommonCallnumber] [setPlayer]");
        if (player == null && this.player != null) {
            this.player.removeListener(callNumberTable);
            this.player = null;
            return;
        }
        if (this.player != null) {
            this.player.removeListener(callNumberTable);
        }
        this.player = player;
        if (player == null) {
            return;
        }
        this.player.addListener(callNumberTable);
    }

    void onMessage(String message) {
        JSONObject json = QueueManager.getInstance().parseQueueCounts(message);
        // A message that parseQueueCounts cannot turn into counts yields null and is dropped
        // without touching the table.
        if (json == null) {
            return;
        }
        // The snapshot must be taken before updateCounts so restore still sees the rows as they
        // were before this message.
        List oldRows = callNumberTable.getSnapshot();
        callNumberTable.updateCounts(json);
        callNumberTable.restore(oldRows, callNumberTable.computeRows(json));
    }

    @Override
    protected void init() {
        Logger2.debugFormat(CommonConstants.COMMON_CALL_NUMBER, "%s", "[CommonCallnumber] [init]");
        // The callback is set before init is called on the manager.
        QueueManager.getInstance().setCallback(listener);
        QueueManager.getInstance().init();
        JSONObject defaultJson;
        try {
            // The literal is valid JSON, so the catch path is not expected; if it ran,
            // updateCounts would receive null.
            defaultJson = new JSONObject("{\"bigTable\":0, \"inTable\":0, \"smallTable\":0}");
        } catch (JSONException e) {
            e.printStackTrace();
            defaultJson = null;
        }
        callNumberTable.updateCounts(defaultJson);
    }

    public void start() {
        Logger2.debugFormat(CommonConstants.COMMON_CALL_NUMBER, "%s", "[CommonCallnumber] [start]");
        initAfter(ScreenManager.getInstance());
    }
}
