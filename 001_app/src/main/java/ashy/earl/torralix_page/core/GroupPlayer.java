/*
 * Coordinates one page played across several screen tiles as a single group, moving every tile
 * through prepare, switch and start together. Commands go out through the page server as messages
 * to each tile's session. Each tile's replies come back through onPlayStateChanged, which records
 * a per-tile state and advances the group state only once every tile has reached the same step.
 * Each waiting step is bounded by a delayed task on the creating thread's executor; a timeout, a
 * tile error or stop cancels every pending timer. Calls must follow the order prepare, then
 * switchPage after onPrepared, then start after onSwitched, and each of these throws when called
 * out of order.
 */
package ashy.earl.torralix_page.core;

import app.task.ActionKey;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import android.os.SystemClock;
import android.util.Log;

import app.rensavel.ChannelManager;
import collection.LongSparseMap;
import torralix.TorralixPlayList;
import app.core.Logger2;

import java.util.HashMap;

public class GroupPlayer {

  // Player and tile states
  private static final int STATE_INIT = 1;
  private static final int STATE_PREPARING = 2;
  private static final int STATE_PREPARED = 3;
  private static final int STATE_SWITCHING = 4;
  private static final int STATE_SWITCHED = 5;
  private static final int STATE_START = 6;
  private static final int STATE_ERROR = 7;
  private static final int STATE_STOP = 8;
  private static final int STATE_PLAY_END = 9;
  private static final int STATE_POST_PREPARED = 10;

  // Message codes sent to the page clients
  private static final int CODE_PREPARE = 53;
  private static final int CODE_SWITCH_PAGE = 55;
  private static final int CODE_START = 56;
  private static final int CODE_STOP = 58;

  /**
   * Default switch range used when switchPage gets no per-screen config; every tile then receives
   * the same reason, start offset and end time.
   */
  static final PageItem.SwitchRange alphaSwitchInfo = new PageItem.SwitchRange("alpha", 0L, 600L);

  final int pageId;
  private final PageServer pageHost;
  private final GroupPlayerListener listener;
  final GroupConfig config;
  /**
   * Keyed by screen id, one TileState per configured screen; the all-tiles scans in
   * onPlayStateChanged read these per-tile states.
   */
  private final LongSparseMap/*<Long, TileState>*/ tiles;
  /**
   * Group state, changed only through setState; prepare is accepted only while this is still
   * STATE_INIT and nothing sets it back, so an instance runs a single prepare cycle.
   */
  private int state = STATE_INIT;
  /**
   * Set when any tile's prepared reply asks for post-prepare; makes the switched step wait for
   * those tiles before reporting switched.
   */
  private boolean needPostPrepare = false;

  /**
   * Announced start moment in elapsedRealtime milliseconds, recorded by start.
   */
  private long switchDeadline;
  /**
   * Pending timers, null when not scheduled; each timeout handler clears its own field before
   * acting, so a later cancel never touches a task that already ran.
   */
  private Task playEndTask;
  private Task preparingTask;
  private Task switchTask;
  private Task preparedTask;
  private Task postPrepareTask;


  // Timeouts run on the creating (main) thread, as the page player's own tasks do.
  private final TaskExecutor scheduler = TaskExecutor.current();


  /**
   * Each cancel helper checks for null and clears the field, so fail and stop can call all of them
   * whether or not anything is pending.
   */
  private void cancelPlayEndTask() {
    if (playEndTask != null) {
      playEndTask.cancel();
      playEndTask = null;
    }
  }

  private void cancelPreparingTask() {
    if (preparingTask != null) {
      preparingTask.cancel();
      preparingTask = null;
    }
  }

  private void cancelPreparedTask() {
    if (preparedTask != null) {
      preparedTask.cancel();
      preparedTask = null;
    }
  }

  private void cancelSwitchTask() {
    if (switchTask != null) {
      switchTask.cancel();
      switchTask = null;
    }
  }

  private void cancelPostPrepareTask() {
    if (postPrepareTask != null) {
      postPrepareTask.cancel();
      postPrepareTask = null;
    }
  }

  /**
   * True when every tile that asked for post-prepare has reached STATE_POST_PREPARED; tiles that
   * did not ask are ignored, and an empty tile map yields true.
   */
  private boolean allPostPrepared() {
    for (int i = 0, count = tiles.size(); i < count; i++) {
      TileState tile = (TileState) tiles.valueAt(i);
      if (tile.needPostPrepare && tile.state != STATE_POST_PREPARED) {
        return false;
      }
    }
    return true;
  }

  // 播放结束
  private static final ActionKey playEndHandler = new ActionKey(GroupPlayer.class, "didPlayEnd") {
    @Override
    public Object invoke(Object target, EventArgs args) {
      return run((GroupPlayer) target, (EmptyEventArgs) args);
    }

    public Void run(GroupPlayer player, EmptyEventArgs args) {
      player.onPlayEnd();
      return null;
    }
  };

  /**
   * Runs config.timeout + 80 ms after start. A play end is honoured only in STATE_START, so a
   * timer that fires in any other state is logged and dropped instead of moving the group to
   * play-end.
   */
  private void onPlayEnd() {
    playEndTask = null;

    if (state != STATE_START) {
      Logger2.errorFormat("page", "%s[%d]~ didPlayEnd in error state[%s]", "GroupPlayer", pageId, stateName(state));
      return;
    }

    setState(STATE_PLAY_END);
    listener.onPlayEnd(this);
  }

  // 后准备超时
  private static final ActionKey postPrepareTimeoutHandler = new ActionKey(GroupPlayer.class, "didWaitPostPrepareTimeout") {
    @Override
    public Object invoke(Object target, EventArgs args) {
      return run((GroupPlayer) target, (EmptyEventArgs) args);
    }

    public Void run(GroupPlayer player, EmptyEventArgs args) {
      player.onPostPrepareTimeout();
      return null;
    }
  };

  /**
   * The tiles that asked for post-prepare did not all report within 20000 ms of the group entering
   * STATE_POST_PREPARED.
   */
  private void onPostPrepareTimeout() {
    postPrepareTask = null;
    fail("didWaitPostPrepareTimeout");
  }

  // 准备超时
  private static final ActionKey preparedTimeoutHandler = new ActionKey(GroupPlayer.class, "didWaitPreparedTimeout") {
    @Override
    public Object invoke(Object target, EventArgs args) {
      return run((GroupPlayer) target, (EmptyEventArgs) args);
    }

    public Void run(GroupPlayer player, EmptyEventArgs args) {
      player.onPreparedTimeout();
      return null;
    }
  };

  /**
   * The 20000 ms window that opens once every tile reported preparing closed before every tile
   * reported prepared.
   */
  private void onPreparedTimeout() {
    preparedTask = null;
    fail("didWaitPreparedTimeout");
  }

  // 准备中超时
  private static final ActionKey preparingTimeoutHandler = new ActionKey(GroupPlayer.class, "didWaitPreparingTimeout") {
    @Override
    public Object invoke(Object target, EventArgs args) {
      return run((GroupPlayer) target, (EmptyEventArgs) args);
    }

    public Void run(GroupPlayer player, EmptyEventArgs args) {
      player.onPreparingTimeout();
      return null;
    }
  };

  /**
   * Not every tile reported preparing within 5000 ms of prepare.
   */
  private void onPreparingTimeout() {
    preparingTask = null;
    fail("didWaitPreparingTimeout");
  }

  // switch超时
  private static final ActionKey switchTimeoutHandler = new ActionKey(GroupPlayer.class, "didWaitSwitchTimeout") {
    @Override
    public Object invoke(Object target, EventArgs args) {
      return run((GroupPlayer) target, (EmptyEventArgs) args);
    }

    public Void run(GroupPlayer player, EmptyEventArgs args) {
      player.onSwitchTimeout();
      return null;
    }
  };

  /**
   * Not every tile reported switched within the delay computed in switchPage.
   */
  private void onSwitchTimeout() {
    switchTask = null;
    fail("didWaitSwitchTimeout");
  }

  // 错误
  private void fail(String msg) {
    // Only the first failure acts: once the group is in error or stop, later failures neither
    // cancel again nor call onError a second time.
    if (state != STATE_ERROR && state != STATE_STOP) {
      setState(STATE_ERROR);
      cancelPlayEndTask();
      cancelPreparingTask();
      cancelSwitchTask();
      cancelPostPrepareTask();
      cancelPreparedTask();

      listener.onError(this, msg);
    }
  }

  /**
   * Sends the same message object to every tile's session, in map order.
   */
  private void broadcast(int messageCode, Object msg) {
    for (int i = 0, count = tiles.size(); i < count; i++) {
      final TileState state = (TileState) tiles.valueAt(i);
      pageHost.dispatchMessage(state.clientState.session, messageCode, msg);
    }
  }

  /**
   * Per-screen record holding the page server's record for the screen, the section it plays, and
   * its progress, using the same STATE_ constants as the group.
   */
  private static class TileState {
    final PageServer.PageRecord clientState;
    final TorralixPlayList.SectionInfo playInfo;
    int state = STATE_INIT;

    /**
     * Set from this tile's own prepared reply; decides whether the tile must also report
     * post-prepared before the group counts as switched.
     */
    boolean needPostPrepare = false;

    private TileState(PageServer.PageRecord clientState, TorralixPlayList.SectionInfo playInfo) {
      this.clientState = clientState;
      this.playInfo = playInfo;
    }

    @Override public String toString() {
      return "TileState{" +
          "clientState=" + clientState +
          ", playInfo=" + playInfo +
          ", state=" + state +
          '}';
    }
  }

  /**
   * screenIds and playInfos are parallel arrays: playInfos[i] plays on screenIds[i], so playInfos
   * needs at least as many entries as screenIds or the loop throws ArrayIndexOutOfBoundsException.
   */
  GroupPlayer(GroupConfig config, PageServer pageHost, GroupPlayerListener listener) {
    this.listener = listener;
    this.config = config;

    this.tiles = new LongSparseMap(config.screenIds.length);
    for (int i = 0; i < config.screenIds.length; ++i) {
      TileState state = new TileState(pageHost.getPageRecord(config.screenIds[i]), config.playInfos[i]);
      tiles.put(config.screenIds[i], state);
    }

    this.pageHost = pageHost;
    // Id taken from the page server; carried in every message and log line this group produces.
    this.pageId = pageHost.nextId();
  }

  /**
   * Sends each tile a prepare message with its own section id and type, then allows 5000 ms for
   * all of them to report preparing.
   */
  void prepare(String player, String from, HashMap data) {
    if (state != STATE_INIT) {
      throw new IllegalStateException("You can only invoke prepare in state["
          + stateName(STATE_INIT) + "] current is: " + stateName(state));
    }
    // Cleared first so that only this cycle's prepared replies can set it.
    needPostPrepare = false;
    setState(STATE_PREPARING);

    for (int i = 0, count = tiles.size(); i < count; i++) {
      TileState tile = (TileState) tiles.valueAt(i);
      TorralixPlayList.SectionInfo playInfo = tile.playInfo;

      final MessageCodec.MsgPrepare msg = new MessageCodec.MsgPrepare(player, pageId, from, playInfo.sectionId, playInfo.sectionType, data);
      pageHost.dispatchMessage(tile.clientState.session, CODE_PREPARE, msg);
    }

    preparingTask = TaskFactory.create(preparingTimeoutHandler, this);
    scheduler.schedule((DelayedTask)preparingTask, 5000);
  }

  /**
   * Announces the start as a moment 80 ms after the current clock reading. For example, now =
   * 100000 gives a start of 100080, and a config.timeout of 30000 fires the play-end timer 30080
   * ms later, at 130080, which is 30000 ms after the announced start.
   */
  void start(String player) {
    if (state != STATE_SWITCHED) {
      throw new IllegalStateException("You can only invoke switchPage in state["
          + stateName(STATE_SWITCHED) + "] current is: " + stateName(state));
    }
    setState(STATE_START);

    long copyTime = 80;
    long nowMillis = SystemClock.elapsedRealtime() + copyTime;

    broadcast(CODE_START, new MessageCodec.MsgStart(player, pageId, nowMillis));

    if (playEndTask != null) {
      playEndTask.cancel();
    }

    switchDeadline = nowMillis;
    playEndTask = TaskFactory.create(playEndHandler, this);
    scheduler.schedule((DelayedTask)playEndTask, config.timeout + copyTime);
  }

  /**
   * Allowed in any state after prepare; from init or an earlier stop it does nothing. It cancels
   * every timer and tells each tile to stop, but does not call onStopped, which comes only from
   * release replies, and those are ignored once the group is stopped.
   */
  void stop(String from) {
    if (state == STATE_INIT || state == STATE_STOP) {
      return; // No need to do anything
    }

    setState(STATE_STOP);
    cancelPlayEndTask();
    cancelPreparingTask();
    cancelSwitchTask();
    cancelPreparedTask();
    cancelPostPrepareTask();

    broadcast(CODE_STOP, new MessageCodec.MsgStop(from, pageId));
  }

  /**
   * screenConfig maps screen id to that tile's switch range, and null gives every tile
   * alphaSwitchInfo. The size check rejects a mismatch early; a same-size map with a wrong key is
   * caught inside the loop.
   */
  void switchPage(String from, LongSparseMap/*<long, SwitchRange>*/ screenConfig) {
    if (state != STATE_PREPARED) {
      throw new IllegalStateException("You can only invoke switchPage in state["
          + stateName(STATE_PREPARED) + "] current is: " + stateName(state));
    }
    if (screenConfig != null && screenConfig.size() != tiles.size()) {
      throw new IllegalArgumentException("switch info not match: " + screenConfig + " vs " + tiles);
    }

    setState(STATE_SWITCHING);
    long deadline;
    if (screenConfig == null) {
      // The absolute switch moment sent to the tiles is now + startTime + 50 ms, while the timer
      // below is scheduled as a relative delay of startTime + 5050 ms.
      deadline = alphaSwitchInfo.startTime + 50 + SystemClock.elapsedRealtime();
      broadcast(
          CODE_SWITCH_PAGE,
          new MessageCodec.MsgSwitchPage(from, pageId, alphaSwitchInfo.reason, deadline, alphaSwitchInfo.endTime)
      );
      deadline = alphaSwitchInfo.startTime + 5000 + 50;
    } else {
      long maxTime = 0;
      // One clock reading shared by every tile, so all start offsets count from the same moment.
      long switchPoint = SystemClock.elapsedRealtime();
      for (int i = 0, count = tiles.size(); i < count; i++) {
        TileState state = (TileState) tiles.valueAt(i);
        long screenId = tiles.keyAt(i);
        PageItem.SwitchRange info = (PageItem.SwitchRange) screenConfig.get(screenId);
        if (info == null) {
          throw new IllegalArgumentException("Can't find switch info for " + screenId + ", switch infos:" + screenConfig);
        }
        pageHost.dispatchMessage(
            state.clientState.session, CODE_SWITCH_PAGE,
            new MessageCodec.MsgSwitchPage(from, pageId, info.reason, switchPoint + 50 + info.startTime, info.endTime)
        );
        // Tracks the latest tile start offset; for example, start times 0 and 300 give maxTime 350
        // and a switch timeout of 5350 ms.
        if (info.startTime + 50 > maxTime) {
          maxTime = info.startTime + 50;
        }
      }

      deadline = maxTime + 5000;
    }

    switchTask = TaskFactory.create(switchTimeoutHandler, this);
    scheduler.schedule((DelayedTask)switchTask, deadline);
  }

  /**
   * Repeated transitions are skipped; the debug check avoids formatting the log line when debug
   * logging is off.
   */
  private void setState(int newState) {
    if (state == newState) {
      return;
    }
    if (Logger2.isLoggable("page", Log.DEBUG)) {
      Logger2.debugFormat("page", "%s[%d]~ state change %s -> %s", "GroupPlayer", pageId, stateName(state), stateName(newState));
    }
    state = newState;
  }

  /**
   * Readable name for logs and exception text; an unknown value prints as unknow- followed by the
   * number.
   */
  static String stateName(int state) {
    switch (state) {
      case STATE_ERROR:
        return "error";
      case STATE_INIT:
        return "init";
      case STATE_PREPARING:
        return "preparing";
      case STATE_PREPARED:
        return "prepared";
      case STATE_SWITCHING:
        return "switching";
      case STATE_SWITCHED:
        return "switched";
      case STATE_START:
        return "start";
      case STATE_STOP:
        return "stop";
      case STATE_PLAY_END:
        return "play-end";
      case STATE_POST_PREPARED:
        return "post-prepared";
    }
    return "unknow-" + state;
  }

  int getState() {
    return state;
  }

  /**
   * True once any tile's prepared reply in this cycle asked for post-prepare.
   */
  boolean isNeedPostPrepare() {
    return needPostPrepare;
  }

  /**
   * Tile replies are looked up by the sender's screen id, and those from screens outside this
   * group are logged and dropped. Each case records the tile's new state, ignores replies that do
   * not fit the group state, and advances the group only when the scan over all tiles finds them
   * at the same step.
   */
  void onPlayStateChanged(ChannelManager.ClientInfo2 session, MessageCodec.MsgPlayState payload) {
    TileState tile = (TileState) tiles.get(session.screenId);
    if (tile == null) {
      Logger2.errorFormat("page", "%s[%d]~ playStateChanged error for no such screen[%d], tile states:%s",
          "GroupPlayer", pageId, session.screenId, tiles);
      return;
    }

    switch (payload.state) {
      case "error":
        tile.state = STATE_ERROR;
        // The tile is marked failed even when the group has already stopped or failed, but only
        // then is the reply kept from reaching fail.
        if (state == STATE_ERROR || state == STATE_STOP) {
          Logger2.warnFormat("page", "%s[%d]~ playStateChanged error in state[%s], client:%s[%s], msg:%s",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip, payload.msg);
          return;
        }
        fail(payload.msg);
        break;
      case "preparing":
        if (state != STATE_PREPARING) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged preparing error in state[%s], client:%s[%s]",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip);
          return;
        }
        // A null preparing timer here means every tile already reported preparing and the timer
        // was swapped for the prepared one, so a repeated preparing reply is ignored.
        if (preparingTask == null) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged preparing error by all preparing, client:%s[%s]",
              "GroupPlayer", pageId, session.screenId, session.ip);
          return;
        }
        tile.state = STATE_PREPARING;
        for (int i = 0, count = tiles.size(); i < count; i++) {
          TileState state = (TileState) tiles.valueAt(i);
          if (state.state != STATE_PREPARING) {
            return; // Not every tile is preparing yet
          }
        }
        // Every tile is preparing: the 5000 ms limit is replaced by 20000 ms to finish preparing.
        cancelPreparingTask();

        preparedTask = TaskFactory.create(preparedTimeoutHandler, this);
        scheduler.schedule((DelayedTask)preparedTask, 20000);
        break;
      case "prepared":
        if (state != STATE_PREPARING) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged prepared error in state[%s], client:%s[%s]",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip);
          return;
        }
        // The reply text need-post-prepare flags both the tile and the group; any other text
        // clears only the tile's flag.
        if ("need-post-prepare".equals(payload.msg)) {
          needPostPrepare = true;
          tile.needPostPrepare = true;
          Logger2.debugFormat("page",
              "%s[%d]~ playStateChanged prepared need post-prepare, client:%s[%s]",
              "GroupPlayer", pageId, session.screenId, session.ip);
        } else {
          tile.needPostPrepare = false;
        }
        tile.state = STATE_PREPARED;
        for (int i = 0, count = tiles.size(); i < count; i++) {
          TileState state = (TileState) tiles.valueAt(i);
          if (state.state != STATE_PREPARED) {
            return; // Not every tile is prepared yet
          }
        }
        setState(STATE_PREPARED);
        // Both timers are cancelled because a tile can report prepared before every tile has
        // reported preparing, leaving the preparing timer still pending.
        cancelPreparingTask();
        cancelPreparedTask();
        listener.onPrepared(this);
        break;
      case "switched":
        if (state != STATE_SWITCHING) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged switched error in state[%s], client:%s[%s]",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip);
          return;
        }
        tile.state = STATE_SWITCHED;
        for (int i = 0, count = tiles.size(); i < count; i++) {
          TileState state = (TileState) tiles.valueAt(i);
          // A tile may already have post-prepared while the group was still switching, so that
          // also counts as switched.
          if (state.state != STATE_SWITCHED && state.state != STATE_POST_PREPARED) {
            return; // Not every tile is switched yet
          }
        }

        // If any tile asked for post-prepare and has not finished it, the group waits up to
        // 20000 ms for those tiles before reporting switched. The switch timeout no longer applies.
        if (needPostPrepare && !allPostPrepared()) {
          setState(STATE_POST_PREPARED);
          cancelSwitchTask();
          cancelPostPrepareTask();
          postPrepareTask = TaskFactory.create(postPrepareTimeoutHandler, this);
          scheduler.schedule((DelayedTask)postPrepareTask, 20000);
        } else {
          setState(STATE_SWITCHED);
          cancelSwitchTask();
          listener.onSwitched(this);
        }
        break;
      case "release":
        if (state == STATE_STOP) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged stop error in state[%s], client:%s[%s]",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip);
          return;
        }
        // The group stops only after every tile has released; then the play-end timer is cancelled
        // and the listener is told.
        tile.state = STATE_STOP;
        for (int i = 0, count = tiles.size(); i < count; i++) {
          TileState state = (TileState) tiles.valueAt(i);
          if (state.state != STATE_STOP) {
            return; // Not every tile is stopped yet
          }
        }
        setState(STATE_STOP);
        cancelPlayEndTask();
        listener.onStopped(this);
        break;
      case "post-prepared":
        // Accepted only when some tile asked for post-prepare, the group is switching or waiting
        // for post-prepare, and this tile has already switched.
        if (needPostPrepare == false) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged post prepare error in state[%s], client:%s[%s], no need post prepare",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip);
          return;
        }
        if (state != STATE_POST_PREPARED && state != STATE_SWITCHING) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged post prepare error in state[%s], client:%s[%s]",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip);
          return;
        }
        if (tile.state != STATE_SWITCHED) {
          Logger2.errorFormat("page",
              "%s[%d]~ playStateChanged post prepare error in state[%s], client:%s[%s]: %s",
              "GroupPlayer", pageId, stateName(state), session.screenId, session.ip, stateName(tile.state));
          return;
        }
        tile.state = STATE_POST_PREPARED;
        for (int i = 0, count = tiles.size(); i < count; i++) {
          TileState state = (TileState) tiles.valueAt(i);
          Logger2.warnFormat("page", "%s[%d]~ tile:%s[%s] need-post-prepare:%b, state:%s",
              "GroupPlayer", pageId, state.clientState.session.screenId, state.clientState.session.ip,
              state.needPostPrepare, stateName(state.state));
          // Tiles that asked for post-prepare are waited for; the others must have switched.
          if (state.needPostPrepare ? state.state != STATE_POST_PREPARED : state.state != STATE_SWITCHED) {
            // Not post prepared or not switched yet
            return;
          }
        }
        // Every flagged tile post-prepared and every other tile switched: the group reports
        // switched and drops both the switch and post-prepare timers.
        setState(STATE_SWITCHED);
        cancelSwitchTask();
        cancelPostPrepareTask();
        cancelSwitchTask();
        listener.onSwitched(this);
        break;
      default:
        // Unknown reply states are ignored without logging.
        return; // Do nothing
    }
  }

  /**
   * Group-level outcomes raised by the state changes above; onError fires at most once per group,
   * because after an error the only way out is stop, which also blocks fail.
   */
  public interface GroupPlayerListener {
    void onSwitched(GroupPlayer player);
    void onPrepared(GroupPlayer player);
    void onStopped(GroupPlayer player);
    void onPlayEnd(GroupPlayer player);
    void onError(GroupPlayer player, String msg);
  }

  /**
   * Describes one group: timeout is the play length used for the play-end timer, and screenIds and
   * playInfos are parallel arrays with one entry per tile.
   */
  public static class GroupConfig {
    public final long startId;
    public final long timeout;
    public final long[] screenIds;
    public final TorralixPlayList.SectionInfo[] playInfos;

    GroupConfig(long startId, long timeout, long[] screenIds, TorralixPlayList.SectionInfo[] playInfos) {
      this.startId = startId;
      this.timeout = timeout;
      this.screenIds = screenIds;
      this.playInfos = playInfos;
    }
  }
}
