/*
 * Runs one diagnostic check as a small state machine: startCheck moves it from idle to start and
 * calls the subclass's onStart, and the subclass later reports through notifyOk or notifyError.
 * Reports from worker threads are reposted to a main-looper Handler, so state changes and listener
 * calls happen on the main thread. Only the first ok, error or abort while in start takes effect,
 * and any later report is logged and dropped. Every finishing path calls onAbort so the subclass
 * can stop its work.
 */
package com.dorsazo.reportdata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.Logger2;
import app.core.StringUtils;

import com.dorsazo.reportdata.data.DebugData.DebugInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public abstract class DebugItem {
    private final String TAG = "DebugItem";

    public final String name;
    public final String desc;

    public static final int STATE_IDLE = 1;
    public static final int STATE_START = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_OK = 4;
    public static final int STATE_ABORT = 5;

    /**
     * Source-only marker used to tag int parameters that take one of the STATE_ values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public DebugItem(String key, String desc) {
        this.name = key;
        this.desc = desc;
    }

    /**
     * Volatile so that getState and isFinish, called from other threads, see the latest value.
     */
    private volatile int mState = STATE_IDLE;
    private DebugListener debugListener;
    private Handler mMainHandler;

    /**
     * Created lazily and under the lock, so worker threads that report at the same time share one
     * Handler.
     */
    private synchronized Handler handler() {
        if (mMainHandler != null) {
            return mMainHandler;
        }
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_NOTIFY_OK: {
                        DebugInfo info = (DebugInfo) msg.obj;
                        // The OK message carries only the suggestion; notifyOk rebuilds the info
                        // text from desc.
                        notifyOk(info.suggestion);
                        break;
                    }

                    case MSG_NOTIFY_ERROR: {
                        DebugInfo info = (DebugInfo) msg.obj;
                        notifyError(info.info, info.suggestion);
                        break;
                    }
                }
            }
        };
        return mMainHandler;
    }

    private static final int MSG_NOTIFY_OK = 1;
    private static final int MSG_NOTIFY_ERROR = 2;

    public static String stateToString(@State int s) {
        switch (s) {
            case STATE_IDLE:
                return "idle";
            case STATE_START:
                return "start";
            case STATE_ERROR:
                return "error";
            case STATE_OK:
                return "ok";
            case STATE_ABORT:
                return "abort";
            default:
                return "unknow-" + s;
        }
    }

    /**
     * Must run on the main thread; an abort outside the start state is logged and ignored.
     */
    public final void abort() {
        StringUtils.ensureMainThread();
        if (mState != STATE_START) {
            Logger2.errorFormat(TAG, "%s~ error in wrong state[%s]", name, stateToString(mState));
            return;
        }
        mState = STATE_ABORT;
        // 移除主线程中的所有回调消息
        if (mMainHandler != null) {
            // Drops any ok or error report already queued from a worker thread, so it cannot reach
            // the listener after the abort.
            mMainHandler.removeCallbacksAndMessages(null);
        }
        onAbort();
    }

    public int getState() {
        return mState;
    }

    public boolean isFinish() {
        return (mState == STATE_ABORT || mState == STATE_ERROR || mState == STATE_OK);
    }

    protected final void notifyError(String errMsg, String suggestion) {
        // Off the main thread, the same report is posted to the handler and this method runs again
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 切换到主线程
            DebugInfo mDebugInfo = new DebugInfo(false, errMsg, suggestion);
            handler().obtainMessage(MSG_NOTIFY_ERROR, mDebugInfo).sendToTarget();
            return;
        }

        // 非 start 状态里，不进行消息通知
        if (mState != STATE_START) {
            Logger2.errorFormat(TAG, "%s~ error in wrong state[%s], msg: %s, suggestion: %s",
                    name, stateToString(mState), errMsg, suggestion);
            return;
        }
        mState = STATE_ERROR;
        // onAbort runs before the listener, so the subclass has stopped its work by the time the
        // result is delivered.
        DebugInfo debugInfo = new DebugInfo(false, errMsg, suggestion);
        onAbort();
        debugListener.onNotifyRst(this, debugInfo);
    }

    protected final void notifyOk(String suggestion) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 切换到主线程
            DebugInfo mDebugInfo = new DebugInfo(true, this.desc, suggestion);
            handler().obtainMessage(MSG_NOTIFY_OK, mDebugInfo).sendToTarget();
            return;
        }

        // 非 start 状态里，不进行消息通知
        if (mState != STATE_START) {
            Logger2.errorFormat(TAG, "%s~ ok in wrong state[%s]", name, stateToString(mState));
            return;
        }
        mState = STATE_OK;
        DebugInfo debugInfo = new DebugInfo(true, this.desc, suggestion);
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
        onAbort();
        debugListener.onNotifyRst(this, debugInfo);
    }

    /**
     * Sets the state to start without checking the old one, so an item can be run again after it
     * finishes; the listener must not be null.
     */
    public void startCheck(DebugListener debugListener) {
        Objects.requireNonNull(debugListener);
        this.debugListener = debugListener;
        mState = STATE_START;
        onStart();
    }

    // abort() 或 notifyError() 时调用, 各个 DebugItem 自行处理此事件
    protected abstract void onAbort();

    // 外部调用 startCheck(), 在内部自行出发 ok 或者 error 事件
    protected abstract void onStart();

    // 所有 DebugItem 检测的结果回调
    public interface DebugListener {
        void onNotifyRst(DebugItem item, DebugInfo debugInfo);
    }
}
