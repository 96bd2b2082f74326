/*
 * Abstract base for one playable item, moving it through IDLE, PREPARING, PREPARED, STARTED,
 * PLAY_END, then STOPPED or ERROR, and finally RELEASED. Public lifecycle calls check the state
 * and the creating thread, change state, then call the subclass hook. Subclasses answer through
 * the reportXxx methods, which post delayed or immediate tasks on the creator's TaskExecutor. When
 * a task runs, a static event key dispatches to a private callback that rechecks the state,
 * transitions and notifies the StateListener. pause turns pending timers into remaining times and
 * resume reposts them, while a join lets one item hold its prepared report until another item has
 * reported too.
 */
package ashy.earl.player;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.CacheTask;
import app.task.DataEventArgs;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.download.TaskFactory;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.core.Logger2;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PlayItem {
    private static final String TAG = "player";

    /**
     * 创建item的线程，用于进行一些校验
     */
    private final Thread creatorThread;
    /**
     * item 名字，用name和instanceIndex组合起来表示一个唯一的item
     */
    public final String name;
    /**
     * 相同name的item在当前进程中创建数量
     */
    public final long instanceIndex;
    /**
     * Executor captured in the constructor; every reportXxx posts its task here, and the resulting
     * callbacks (onPrepared, onPlayEnd, onError and the rest) arrive through it.
     */
    protected final TaskExecutor taskQueue;

    /**
     * Stored states run 1 to 8 in lifecycle order, and joinPrepareItem relies on that order by
     * treating anything above PREPARING as too late to join. PAUSED and RESUME are never stored in
     * state; only pause and resume pass them to the listener.
     */
    public static final int IDLE = 1;
    public static final int PREPARING = 2;
    public static final int PREPARED = 3;
    public static final int STARTED = 4;
    public static final int PLAY_END = 5;
    public static final int STOPPED = 6;
    public static final int ERROR = 7;
    public static final int RELEASED = 8;
    public static final int PAUSED = 9;
    public static final int RESUME = 10;

    // 准备好后，可以进行下一个item的准备了
    public static final int MSG_TYPE_READY_PREPARE_OTHER = 11;

    // 临时错误
    public static final int MSG_TYPE_TEMP_ERROR = 12;

    // 已经准备好下一个
    public static final int MSG_TYPE_NEXT_PREPARED = 13;

    /**
     * Set in prepare before the first transition; transitionTo, onReadyPrepareOther and
     * onExtraState call it directly, so those paths need prepare to have run.
     */
    private StateListener listener;
    /**
     * joinedItem is the item this one waits on before finishing prepare; joinedBy is the reverse
     * link held by that item, pointing back at the waiter.
     */
    private PlayItem joinedItem;
    private PlayItem joinedBy;
    /**
     * -1 until reportPrepared runs, then the clamped delay; a value of 0 or more tells a waiting
     * partner that this item has already reported prepared.
     */
    private long prepareDelay = -1;
    /**
     * Captured when the prepared timer is posted and printed when a later reportPrepared is
     * ignored, to show where the earlier report came from.
     */
    protected RuntimeException prepareStack;
    private int state = IDLE;

    protected Object data;

    /**
     * Pending timer tasks, null when nothing is scheduled; the cancel helpers, pause and the
     * firing callbacks all reset them to null.
     */
    private Task preparedTask;
    private Task playEndTask;
    private Task readyPrepareOtherTask;

    /**
     * Absolute deadlines on the elapsedRealtime clock, kept so pause can work out how much time is
     * left.
     */
    private long preparedDeadline;
    private long playEndDeadline;
    private long readyPrepareOtherDeadline;

    private Object tag;

    /**
     * Non-null while an error report is queued; until it runs, every reportXxx call, including
     * another reportError, is ignored.
     */
    private Task errorTask;
    /**
     * Both on the uptimeMillis clock, unlike the deadlines; getPrepareDuration subtracts one from
     * the other.
     */
    private long prepareStartTime;
    private long preparedUptime;

    /**
     * While paused, new reports store their delay in the Left fields instead of posting a timer,
     * and resume reposts from those values.
     */
    private boolean paused;
    private int preparedLeft;
    private int playEndLeft;
    private int readyPrepareOtherLeft;
    /**
     * Set only when the ready-prepare-other callback fires in STARTED, and never cleared
     * afterwards.
     */
    private boolean readyPrepareOtherDone;

    public PlayItem(String name, Object data) {
        this.data = data;
        this.taskQueue = TaskExecutor.current();
        this.creatorThread = Thread.currentThread();
        this.name = name;
        // Runs after name is assigned, because the counter is keyed by name.
        this.instanceIndex = nextInstanceIndex();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 状态变更
    ///////////////////////////////////////////////////////////////////////////
    private void changeState(int state, String reason) {
        transitionTo(state, reason, null);
    }

    private void transitionTo(int newState, String reason, Object extra) {
        // A repeated state is dropped silently, so the listener never hears the same state twice
        // in a row.
        if (this.state == newState) {
            return;
        }

        // Errors log at warn level and all other transitions at debug; the extra value is appended
        // only when present.
        if (newState == ERROR) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                if (extra == null) {
                    Logger2.warnFormat(TAG, "%s[%d]~ %s: %s -> %s", name, instanceIndex, reason, stateName(this.state), stateName(newState));
                } else {
                    Logger2.warnFormat(TAG, "%s[%d]~ %s: %s -> %s, %s", name, instanceIndex, reason, stateName(this.state), stateName(newState), extra);
                }
            }
        } else if (Logger2.isLoggable(TAG, android.util.Log.DEBUG)) {
            if (extra == null) {
                Logger2.debugFormat(TAG, "%s[%d]~ %s: %s -> %s", name, instanceIndex, reason, stateName(this.state), stateName(newState));
            } else {
                Logger2.debugFormat(TAG, "%s[%d]~ %s: %s -> %s, %s", name, instanceIndex, reason, stateName(this.state), stateName(newState), extra);
            }
        }
        // State is updated before the listener runs, so a listener calling getState already sees
        // the new value.
        state = newState;
        listener.onStateChanged(this, newState, extra);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期 API
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 准备view，与{@link #start()}不同，start表示view真正开启了渲染，这是prepare它会尽量走到
     * {@link #reportPrepared(int)}，用来进行下一次prepare
     */
    public void prepare(FrameLayout viewGroup, StateListener listener) {
        checkCreatorThread();
        // Only an IDLE item can prepare, and nothing returns an item to IDLE, so each item
        // prepares at most once.
        if (state != IDLE) {
            throw new IllegalStateException("prepare must be in state[" + stateName(IDLE) + "], current is state[" + stateName(state) + "]");
        }
        // The listener must be stored before the first transition, because transitionTo notifies
        // it.
        this.listener = listener;
        transitionTo(PREPARING, "prepare", "data:" + data);
        // Taken before doPrepare so that a subclass reporting prepared synchronously still leaves
        // preparedUptime at or after this time, and getPrepareDuration stays valid.
        prepareStartTime = SystemClock.uptimeMillis();
        // doPrepare runs in PREPARING, so a reportPrepared or reportError it makes passes the
        // state checks.
        doPrepare(viewGroup);
    }

    /**
     * start，表示view需要真正的开启渲染了
     */
    public final void start() {
        checkCreatorThread();
        if (state != PREPARED) {
            throw new IllegalStateException("start must be in state[" + stateName(PREPARED) + "], current is state[" + stateName(state) + "]");
        }

        // The state moves to STARTED before doStart, so reportPlayEnd and reportReadyPrepareOther
        // called from inside doStart are accepted.
        changeState(STARTED, "start");
        doStart();
    }

    /**
     * 停止view
     */
    public final void stop() {
        checkCreatorThread();
        // Stopping leaves pending timers in place; when they fire, onPrepared, onPlayEnd,
        // onReadyPrepareOther and onError all drop out, because STOPPED matches none of their
        // allowed states.
        if (state != PREPARING && state != PREPARED && state != STARTED && state != PLAY_END) {
            throw new IllegalStateException(String.format(Locale.CHINA, "stop must be in state[%s, %s, %s, %s], current is state[%s]", stateName(PREPARING), stateName(PREPARED),
                    stateName(STARTED), stateName(PLAY_END), stateName(state)));
        }

        changeState(STOPPED, "stop");
        doStop();
    }

    /**
     * 释放
     */
    public final void release() {
        // Only STOPPED or ERROR items can be released; a STARTED item must be stopped first.
        if (state != STOPPED && state != ERROR) {
            throw new IllegalStateException(String.format(Locale.CHINA, "release must be in state[%s, %s], current is state[%s]", stateName(STOPPED), stateName(ERROR), stateName(state)));
        }

        // Entering RELEASED and then cancelling all four pending tasks means no timer or error
        // callback can fire after doRelease; extra-state tasks are not tracked, but onExtraState
        // drops them once RELEASED.
        changeState(RELEASED, "release");
        cancelPrepared();
        cancelPlayEnd();
        cancelReadyPrepareOther();
        cancelErrorReport();
        doRelease();
    }

    protected abstract void doPrepare(FrameLayout viewGroup);

    protected abstract void doStart();

    protected abstract void doStop();

    protected abstract void doRelease();

    public abstract View getView2();

    public View getView() {
        return getView2();
    }

    @Override
    public String toString() {
        return name + "[" + instanceIndex + "]";
    }

    ///////////////////////////////////////////////////////////////////////////
    // reportXxx 由子类调用
    ///////////////////////////////////////////////////////////////////////////
    /**
     * prepared后，schedule会进行节目的调度执行
     *
     * @param delay 延迟多久后进入prepared状态
     */
    protected final void reportPrepared(int delay) {
        checkCreatorThread();
        // Ignored outside PREPARING, for example a second report after the prepared callback has
        // already moved the item to PREPARED.
        if (this.state != PREPARING) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFull(TAG, new RuntimeException(), "%s[%d]~ reportPrepared ignore by state[%s], must be state[%s], last stack: %s", name, instanceIndex, stateName(state), stateName(PREPARING),
                        android.util.Log.getStackTraceString(prepareStack));
            }
            return;
        }

        // A queued error wins: a prepared report arriving after reportError is dropped, so the
        // item still goes to ERROR.
        if (errorTask != null) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ reportPrepared ignore by ongoing error report", name, instanceIndex);
            }
            return;
        }

        // Negative delays are stored as 0, which keeps them apart from the -1 that means not yet
        // reported.
        this.prepareDelay = Math.max(delay, 0);
        // Stops here while the joined item is still preparing and has not reported; the stored
        // prepareDelay lets that item's own reportPrepared call back into this one with delay 0.
        if (joinedItem != null && joinedItem.state == PREPARING && joinedItem.prepareDelay == -1) {
            // 被join的item还没有上报prepared，等它上报后再继续
            return;
        }

        // The deadline is recorded even when paused, so resume sees preparedDeadline > 0 and
        // re-reports with the time left.
        preparedDeadline = SystemClock.elapsedRealtime() + delay;
        // While paused nothing is posted; the full delay waits in preparedLeft for resume.
        if (paused) {
            preparedLeft = delay;
            return;
        }

        // Any earlier prepared timer is cancelled first, so only the latest report's delay counts.
        cancelPrepared();
        preparedTask = TaskFactory.createTask(preparedEvent, this);
        taskQueue.postTaskDelayed((DelayedTask) preparedTask, delay);
        // Marks when the prepared timer was posted, not when it fires, so getPrepareDuration
        // leaves out the reported delay.
        preparedUptime = SystemClock.uptimeMillis();
        prepareStack = new RuntimeException();
        // Re-reporting the waiter with 0 now gets past its join check, because this item's
        // prepareDelay is no longer -1.
        if (joinedBy != null && joinedBy.state == PREPARING) {
            if (joinedBy.prepareDelay >= 0) {
                // 如果我是被上一个节目等待的，并且上一个节目已经报了prepare，那么prepare delay也要告诉给他
                joinedBy.reportPrepared(0);
                joinedBy = null;
            }
        }
    }

    /**
     * 上报错误
     */
    protected final void reportError(PlayError error) {
        checkCreatorThread();
        // Errors are accepted from PREPARING through PLAY_END; in IDLE or after stop, release or
        // an earlier error they are only logged.
        if (state != PREPARING && state != PREPARED && state != PLAY_END && state != STARTED) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ reportError ignore by state[%s], error:%s", name, instanceIndex, stateName(state), error);
            }
            return;
        }

        if (errorTask != null) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ reportError ignore by ongoing error report, error:%s", name, instanceIndex, error);
            }
            return;
        }

        if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
            Logger2.warnFormat(TAG, "%s[%d]~ reportError, error:%s", name, instanceIndex, error);
        }
        // The other three timers are cancelled so none of them can move the state before the error
        // lands.
        cancelPrepared();
        cancelPlayEnd();
        cancelReadyPrepareOther();
        // The move to ERROR happens later, when the queued task runs onError, not inside the
        // caller's stack.
        errorTask = TaskFactory.createTaskWithArg(errorEvent, this, error);
        taskQueue.postTask((CacheTask) errorTask);
    }

    /**
     * 上报播放结束
     *
     * @param delay 延迟多久后进入play-end状态
     */
    protected final void reportPlayEnd(long delay) {
        checkCreatorThread();
        // Only a STARTED item can schedule play-end; a report made before start or after play-end
        // is dropped.
        if (state != STARTED) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ reportPlayEnd ignore by state[%s], must be state[%s]", name, instanceIndex, stateName(state), stateName(STARTED));
            }
            return;
        }

        if (errorTask != null) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ reportPrepared ignore by ongoing error report", name, instanceIndex);
            }
            return;
        }

        // For example, a delay of 30000 at elapsedRealtime 100000 gives a deadline of 130000,
        // which pause turns back into a remaining time.
        playEndDeadline = SystemClock.elapsedRealtime() + delay;

        if (paused) {
            playEndLeft = (int) delay;
            return;
        }

        // Re-reporting replaces the pending play-end timer rather than adding a second one.
        cancelPlayEnd();
        playEndTask = TaskFactory.createTask(playEndEvent, this);
        taskQueue.postTaskDelayed((DelayedTask) playEndTask, delay);
    }

    /**
     * 准备完成，被等待的item，可以开始去进行后面节目的准备了
     */
    protected final void reportReadyPrepareOther(long delay) {
        checkCreatorThread();
        // Like reportPlayEnd, this is accepted only in STARTED with no queued error, and a new
        // report replaces the pending one.
        if (state != STARTED) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ reportReadyPrepareOther ignore by state[%s], must be state[%s]", name, instanceIndex, stateName(state), stateName(STARTED));
            }
            return;
        }

        if (errorTask != null) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ reportReadyPrepareOther ignore by ongoing error report", name, instanceIndex);
            }
            return;
        }

        readyPrepareOtherDeadline = SystemClock.elapsedRealtime() + delay;

        if (paused) {
            readyPrepareOtherLeft = (int) delay;
            return;
        }

        cancelReadyPrepareOther();
        readyPrepareOtherTask = TaskFactory.createTask(readyPrepareOtherEvent, this);
        taskQueue.postTaskDelayed((DelayedTask) readyPrepareOtherTask, delay);
    }

    /**
     * 扩展状态信息
     */
    protected final void reportExtraState(int state, Object extra) {
        // Posted at once, with no state, thread or error check; the only filter is on delivery in
        // onExtraState, which drops it after release.
        taskQueue.postTask(TaskFactory.createTaskWithArgs(extraStateEvent, this, state, extra));
    }

    private int nextInstanceIndex() {
        // Per-name counter shared by all items: the first item with a given name gets 1, the
        // second 2, and so on.
        Integer lastIndex = (Integer) itemCounts.get(name);
        int newIndex = (lastIndex == null ? 0 : lastIndex.intValue()) + 1;
        itemCounts.put(name, newIndex);
        return newIndex;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 其他
    ///////////////////////////////////////////////////////////////////////////
    public void joinPrepareItem(PlayItem item) {
        // A null item leaves any existing join untouched.
        if (item == null) {
            return;
        }
        // Both items must still be IDLE or PREPARING; a join requested after either one has
        // prepared, failed or stopped is ignored with a warning.
        if (state > PREPARING) {
            Logger2.warnFormat(TAG, "%s[%d]~ joinPrepareItem ignored by state: %s", name, instanceIndex, stateName(state));
            return;
        }
        if (item.state > PREPARING) {
            Logger2.warnFormat(TAG, "%s[%d]~ joinPrepareItem ignored by join state: %s", name, instanceIndex, stateName(item.state));
            return;
        }
        // Links are set on both sides, so the joined item can later find this waiter and release
        // it through reportPrepared or clearPrepareChain.
        this.joinedItem = item;
        item.joinedBy = this;
    }

    protected void onClear() {
    }

    public void setTag(Object data) {
        tag = data;
    }

    ///////////////////////////////////////////////////////////////////////////
    // pause/resume
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 暂停，取消未到期的定时任务并记录剩余时间
     */
    public void pause() {
        checkCreatorThread();
        // Repeated pause calls are no-ops, so the remaining times are not recomputed.
        if (paused) {
            return;
        }
        paused = true;

        // Each pending timer is cancelled and the time it had left is kept; for example, a
        // play-end deadline of 130000 paused at 115000 leaves playEndLeft at 15000.
        long now = SystemClock.elapsedRealtime();
        if (preparedTask != null) {
            preparedTask.cancel();
            preparedTask = null;
            preparedLeft = (int) (preparedDeadline - now);
        }

        if (readyPrepareOtherTask != null) {
            readyPrepareOtherTask.cancel();
            readyPrepareOtherTask = null;
            readyPrepareOtherLeft = (int) (readyPrepareOtherDeadline - now);
        }

        if (playEndTask != null) {
            playEndTask.cancel();
            playEndTask = null;
            playEndLeft = (int) (playEndDeadline - now);
            Log.e("ddd","mPlayEndLeft: "+playEndLeft);
        }
        Logger2.debugFormat(TAG, "%s[%d]~ paused in state[%s]", name, instanceIndex, stateName(state));
        onPause();
        // listener is null if prepare never ran; PAUSED reaches only the listener and does not
        // change state.
        if (listener != null) {
            listener.onStateChanged(this, PAUSED, null);
        }
    }

    protected void onPause() {
    }

    /**
     * 恢复item，如果之前有定时任务，将继续定时
     */
    public void resume() {
        checkCreatorThread();
        if (!paused) {
            return;
        }
        // paused is cleared before re-reporting, because the report methods only store the time
        // left while paused.
        paused = false;

        if (state == PREPARING) {
            // preparedDeadline > 0 shows that a prepared report was made; it is posted again with
            // what was left.
            if (preparedDeadline > 0) {
                reportPrepared(preparedLeft);
            }
        }

        if (state == STARTED) {
            if (playEndDeadline > 0) {
                // Play-end gets 2000 extra on resume, so 15000 left at pause is reposted as 17000.
                reportPlayEnd(playEndLeft + 2000);
            }

            if (readyPrepareOtherDeadline > 0) {
                // Posts with the remaining time that pause kept.
                reportReadyPrepareOther(readyPrepareOtherLeft);
            }
        }
        Logger2.debugFormat(TAG, "%s[%d]~ resume in state[%s]", name, instanceIndex, stateName(state));

        onResume();
        if (listener != null) {
            listener.onStateChanged(this, RESUME, null);
        }
    }

    protected void onResume() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // getters
    ///////////////////////////////////////////////////////////////////////////
    public int getState() {
        // Checks the creator thread, so ScheduleInfo.describe, which calls this, must run on that
        // thread too.
        checkCreatorThread();
        return state;
    }

    private void cancelErrorReport() {
        if (errorTask == null) {
            return;
        }
        errorTask.cancel();
        errorTask = null;
    }

    private void cancelPrepared() {
        if (preparedTask != null) {
            preparedTask.cancel();
            preparedTask = null;
        }
    }

    protected final void cancelPlayEnd() {
        checkCreatorThread();
        if (playEndTask != null) {
            playEndTask.cancel();
            playEndTask = null;
        }
    }

    /**
     * 该item是否允许其他item提前准备
     */
    public final boolean isReadyPrepareOtherDone() {
        checkCreatorThread();
        return readyPrepareOtherDone;
    }

    protected final void cancelReadyPrepareOther() {
        checkCreatorThread();
        if (readyPrepareOtherTask != null) {
            readyPrepareOtherTask.cancel();
            readyPrepareOtherTask = null;
        }
    }

    public void onReady() {
    }

    public Object getTag() {
        return tag;
    }

    private void checkCreatorThread() {
        // Every lifecycle call, report and getter that runs this check throws IllegalAccessError
        // on any thread other than the constructing one.
        if (Thread.currentThread() != creatorThread) {
            throw new IllegalAccessError("This method must be invoked in create loop[" + creatorThread + "], current is: " + Thread.currentThread());
        }
    }

    public static String describe(PlayItem item) {
        // Reads state directly without the thread check, unlike getState; a null item gives null.
        if (item == null) {
            return null;
        }

        return item.name + "[" + item.instanceIndex + "] - " + stateName(item.state);
    }

    protected void onScheduleChanged(ScheduleInfo curSchedule, ScheduleInfo next) {
    }

    /**
     * Called once this item reaches PREPARED or ERROR; it walks up the joinedBy chain so every
     * waiter behind this item is released.
     */
    private void clearPrepareChain() {
        // For this item the state is no longer PREPARING, so the branch applies to waiters: if A
        // joined B and already reported, then when B fails, A re-reports with 0, passes its join
        // check because B is in ERROR, and prepares.
        if (state == PREPARING && prepareDelay >= 0) {
            // 已经上报过prepared但还在等待被join的item，直接完成prepare
            reportPrepared(0);
        }

        joinedItem = null;
        if (joinedBy != null) {
            joinedBy.clearPrepareChain();
            joinedBy = null;
        }
    }

    /**
     * Package-level entry points through which the static event keys below reach the private
     * callbacks.
     */
    static void dispatchError(PlayItem item, PlayError error) {
        item.onError(error);
    }

    static void dispatchExtraState(PlayItem playItem, int i, Object obj) {
        playItem.onExtraState(i, obj);
    }

    static void dispatchPlayEnd(PlayItem item) {
        item.onPlayEnd();
    }

    static void dispatchPrepared(PlayItem item) {
        item.onPrepared();
    }

    static void dispatchReadyPrepareOther(PlayItem item) {
        item.onReadyPrepareOther();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 事件回调
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 错误回调，切换到error状态
     */
    private void onError(PlayError error) {
        // The marker is cleared first, since this task is the one it pointed to, so the
        // queued-error checks stop blocking.
        errorTask = null;
        // A stop between reportError and this callback leaves the item STOPPED, and the error is
        // only logged.
        if (state != PREPARING && state != PREPARED && state != PLAY_END && state != STARTED) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ didError ignore by state[%s], error:%s", name, instanceIndex, stateName(state), error);
            }
            return;
        }
        // Entering ERROR and then clearing the chain releases any item that joined this one.
        transitionTo(ERROR, "didError", error);
        clearPrepareChain();
    }

    /**
     * 播放完成CALLBACK
     */
    private void onPlayEnd() {
        // The task has run, so the reference is dropped whatever the state is.
        playEndTask = null;

        if (state != STARTED) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ didPlayEnd ignore by state[%s], must be state[%s]", name, instanceIndex, stateName(state), stateName(STARTED));
            }
            return;
        }

        changeState(PLAY_END, "didPlayEnd");
    }

    /**
     * 准备完成CALLBACK
     */
    private void onPrepared() {
        preparedTask = null;
        if (state != PREPARING) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ didPrepared ignore by state[%s], must be state[%s]", name, instanceIndex, stateName(state), stateName(PREPARING));
            }
            return;
        }
        // Only now can start be called; clearing the chain afterwards lets a waiting item finish
        // its own prepare.
        changeState(PREPARED, "didPrepared");
        clearPrepareChain();
    }

    /**
     * 准备完成后，可以进行下一个item的prepare了
     */
    private void onReadyPrepareOther() {
        readyPrepareOtherTask = null;
        // Zeroing the deadline keeps resume from reposting this callback once it has fired.
        readyPrepareOtherDeadline = 0;
        if (state != STARTED) {
            if (Logger2.isLoggable(TAG, android.util.Log.WARN)) {
                Logger2.warnFormat(TAG, "%s[%d]~ didReadyPrepareOther ignore by state[%s], must be state[%s]", name, instanceIndex, stateName(state), stateName(STARTED));
            }
            return;
        }

        if (Logger2.isLoggable(TAG, android.util.Log.DEBUG)) {
            Logger2.debugFormat(TAG, "%s[%d]~ didReadyPrepareOther", name, instanceIndex);
        }
        readyPrepareOtherDone = true;
        // Ready-prepare-other reaches the listener as an extra state, not as a state change.
        listener.onExtraState(this, MSG_TYPE_READY_PREPARE_OTHER, null);
    }

    private void onExtraState(int type, Object obj) {
        // Extra states queued before release are dropped here, because release does not cancel
        // them.
        if (state == RELEASED) {
            return;
        }

        if (Logger2.isLoggable(TAG, android.util.Log.DEBUG)) {
            if (obj == null) {
                Logger2.debugFormat(TAG, "%s[%d]~ extraState[%s]: %s", name, instanceIndex, stateName(state), extraStateName(type));
            } else {
                Logger2.debugFormat(TAG, "%s[%d]~ extraState[%s]: %s, %s", name, instanceIndex, stateName(state), extraStateName(type), obj);
            }
        }

        listener.onExtraState(this, type, obj);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 扩展属性
    ///////////////////////////////////////////////////////////////////////////
    /**
     * prepare超时时间
     */
    public int getPrepareTimeout() {
        // A fixed 3000; subclasses may override it.
        return 3000;
    }

    /**
     * prepare花费多少时间
     */
    public long getPrepareDuration() {
        // Returns -1 when either timestamp is unset or the two are out of order; for example, a
        // start at 1000 and a prepared timer posted at 1450 give 450.
        if (prepareStartTime <= 0 || preparedUptime <= 0 || preparedUptime < prepareStartTime) {
            return -1;
        }

        return preparedUptime - prepareStartTime;
    }

    public Object getData() {
        return data;
    }

    /**
     * onStateChanged receives the stored states plus PAUSED and RESUME; onExtraState receives the
     * MSG_TYPE codes and any code passed to reportExtraState.
     */
    public interface StateListener {
        void onStateChanged(PlayItem item, int state, Object obj);

        void onExtraState(PlayItem item, int type, Object obj);
    }

    public static String stateName(int state) {
        switch (state) {
        case IDLE:
            return "idle";
        case PREPARING:
            return "preparing";
        case PREPARED:
            return "prepared";
        case STARTED:
            return "started";
        case PLAY_END:
            return "play-end";
        case STOPPED:
            return "stoped";
        case ERROR:
            return "error";
        case RELEASED:
            return "released";
        case PAUSED:
            return "paused";
        case RESUME:
            return "resume";
        }

        // Unknown codes come back as unknow-N rather than failing.
        return "unknow-" + state;
    }

    public static String extraStateName(int state) {
        switch (state) {
        case MSG_TYPE_READY_PREPARE_OTHER:
            return "ready-prepare-other";
        case MSG_TYPE_TEMP_ERROR:
            return "temp-error";
        case MSG_TYPE_NEXT_PREPARED:
            return "next-prepared";
        }

        return "extra-" + state;
    }

    /**
     * Shared by every PlayItem, keyed by name, and holding the last index handed out for that
     * name.
     */
    private static Map itemCounts = new HashMap();

    /**
     * Each event key casts the task's target back to PlayItem and forwards to the matching
     * dispatch helper, which calls the private callback.
     */
    private static final ActionKey playEndEvent = new ActionKey(PlayItem.class, "didPlayEnd") {
        @Override
        public Object invoke(Object self, EventArgs args) {
            return handle((PlayItem) self, (EmptyEventArgs) args);
        }

        public Void handle(PlayItem self, EmptyEventArgs args) {
            dispatchPlayEnd(self);
            return null;
        }
    };

    private static final ActionKey preparedEvent = new ActionKey(PlayItem.class, "didPrepared") {
        @Override
        public Object invoke(Object self, EventArgs args) {
            return handle((PlayItem) self, (EmptyEventArgs) args);
        }

        public Void handle(PlayItem self, EmptyEventArgs args) {
            dispatchPrepared(self);
            return null;
        }
    };

    private static final AsyncCallback extraStateEvent = new AsyncCallback(PlayItem.class, "didExtraState") {
        @Override
        public Object invoke(Object self, EventArgs args) {
            return handle((PlayItem) self, (ErrorArgs) args);
        }

        public Void handle(PlayItem self, ErrorArgs args) {
            // arg1 carries the type code and arg2 the extra object given to reportExtraState.
            dispatchExtraState(self, EventUtils.toInt((Integer) args.arg1), args.arg2);
            return null;
        }
    };

    private static final ActionKey readyPrepareOtherEvent = new ActionKey(PlayItem.class, "didReadyPrepareOther") {
        @Override
        public Object invoke(Object self, EventArgs args) {
            return handle((PlayItem) self, (EmptyEventArgs) args);
        }

        public Void handle(PlayItem self, EmptyEventArgs args) {
            dispatchReadyPrepareOther(self);
            return null;
        }
    };

    private static final AsyncMethod errorEvent = new AsyncMethod(PlayItem.class, "didError") {
        @Override
        public Object invoke(Object self, EventArgs args) {
            return handle((PlayItem) self, (DataEventArgs) args);
        }

        public Void handle(PlayItem self, DataEventArgs args) {
            // The PlayError passed to reportError comes back here as arg1.
            dispatchError(self, (PlayError) args.arg1);
            return null;
        }
    };
}
