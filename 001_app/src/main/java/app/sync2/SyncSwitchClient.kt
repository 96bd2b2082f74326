/*
 * Coordinates synchronized playback between this device and a channel server, acting as either
 * master or client. It listens to a sync scheduler, a set of playlists and the current item
 * player, and reports play state, readiness and ready counts to the server. It also applies the
 * play-state messages the server sends back. On a client, server messages fill three requests
 * (preparing, queued, playing), and selectNextRequest turns them into playlist attachments and
 * play indices on the sync scheduler. A SwitchBlocker step inserted into the player's
 * TransitionPlayer holds item transitions until the server answers or a main-loop timer fires.
 * handleSyncState drives setup and teardown; setupBlocker needs a player, so setPlayer and
 * setSchedulers re-run it while syncing.
 */
package app.sync2

import android.util.Log
import app.cache2.CacheManager2
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.torralix.MsgOkPlay
import app.torralix.MsgPlayState
import app.torralix.MsgReadyCountChange
import app.torralix.MsgSwitchEnter
import app.rensavel.ChannelManager
import app.ntp.SyncClock
import app.resource.ResourceKey
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlayList
import ashy.earl.player.PlayScheduler
import ashy.earl.player.ScheduleInfo
import ashy.earl.player.SwitchInfo
import ashy.earl.player.SyncScheduler
import ashy.earl.player.TransitionPlayer

/**
 * The ChannelManager.ServerModule base supplies sendToServer, isActive and the
 * handleServerMsg/onActiveChanged callbacks; the same instance also listens to the player and to
 * every playlist in schedulers.
 */
class SyncSwitchClient(
  private val scheduler: SyncScheduler,
  channel: ChannelManager
) :
  ChannelManager.ServerModule(channel), ItemPlayer.Listener,
  PlayList.PlayListListener {
  companion object {
    private const val TAG = "SyncSwitchClient"
    /**
     * Delays in milliseconds: 20 000 for the master's preparing-item heartbeat, 40 000 for a held
     * switch, and 3 600 000 (one hour) before a client with no server play state falls back.
     */
    private const val TIMEOUT_LOADING_CHANGE = 20 * 1000L
    private const val TIMEOUT_LOADING = 40 * 1000L
    private const val TIMEOUT_FALLBACK = 1 * 60 * 60 * 1000L

    /**
     * Message type ids passed to sendToServer and matched in handleServerMsg.
     */
    private const val MSG_TYPE_SYNC_STATE = 31
    private const val MSG_TYPE_OK_TO_PLAY = 32
    private const val MSG_TYPE_PLAY_STATE = 35
    private const val MSG_TYPE_READY_COUNT = 36
  }

  /**
   * A transition step that runs only through run, finish or its callbacks. Paths that call
   * run(false, SwitchInfo.DEFAULT, 0) let the switch go at once; paths that return without it
   * leave the switch waiting on a timer, extendTimeout or a finish from selectNextRequest or
   * server state 9.
   */
  inner class SwitchBlocker(switcher: TransitionPlayer, schedulers: List<PlayScheduler>) :
    TransitionPlayer.Step(switcher, schedulers) {
    /**
     * The blocker's own timer, separate from the outer heartbeat timeoutTask; unqualified
     * timeoutTask inside this class refers to this field.
     */
    private var timeoutTask: Task? = null

    /**
     * The step holds an item only while syncing. A master holds only items whose schedule is in
     * schedulers. A client holds only items from a SyncScheduler.
     */
    override fun onEnter(comeout: ScheduleInfo) {
      // 同步播放中，客户端只拦截同步调度，管理端只拦截同步播放调度范围内的资源
      if (isSyncing && (isMaster || comeout.schedule is SyncScheduler)
        && (!isMaster || this@SyncSwitchClient.schedulers.contains(comeout.schedule))
      ) {
        if (isMaster) {
          // Stops the outer preparedHeartbeat loop so it no longer re-reports the preparing item
          // while this switch waits.
          this@SyncSwitchClient.timeoutTask?.cancel()
          this@SyncSwitchClient.timeoutTask = null
          // Reports the incoming item to the server as state 8, with isPlaying false. The key is
          // empty when the item tag is not a ResourceKey.
          sendToServer(
            MSG_TYPE_PLAY_STATE, MsgPlayState(
              sourceToken, false, comeout.schedule.logTag,
              comeout.playIndex, 8,
              key = comeout.item.tag.let { if (it is ResourceKey) it.key else "" }
            )
          )

          // Waits up to 40 s. In didWaitSwitchTimeout, the identity check passes when both
          // requests are still PlayRequest.EMPTY, so the switch is released and fallbackPlay runs.
          timeoutTask = AppContext.mainLoop().postTaskDelayed(
            SupplierTask(this::didWaitSwitchTimeout), TIMEOUT_LOADING
          )

          return
        }

        // The server already chose the preloaded request, and selectNextRequest made it the
        // playing one, so the switch goes through immediately.
        if (playingRequest === preparingRequest) {
          run(false, SwitchInfo.DEFAULT, 0)
          return
        }

        // When the queued request is the one being played, the client reports it and waits for
        // server state 4 (extendTimeout) or the 40 s timeout. Otherwise it returns without run or
        // a timer.
        if (playingRequest === queuedRequest) {
          sendToServer(
            MSG_TYPE_PLAY_STATE, MsgPlayState(
              sourceToken, false, (comeout.startPayload as PlayList).logTag,
              comeout.playIndex, 8,
              key = comeout.item.tag.let { if (it is ResourceKey) it.key else "" }
            )
          )

          timeoutTask = AppContext.mainLoop().postTaskDelayed(
            SupplierTask(this::didWaitSwitchTimeout), TIMEOUT_LOADING
          )
        }

        return
      }

      run(false, SwitchInfo.DEFAULT, 0)
    }

    /**
     * Clears all three requests so the next server message starts selection from nothing.
     */
    override fun onCancelled() {
      timeoutTask?.cancel()
      timeoutTask = null
      preparingRequest = PlayRequest.EMPTY
      queuedRequest = PlayRequest.EMPTY
      playingRequest = PlayRequest.EMPTY
    }

    /**
     * Consumes whichever request drove the finished switch, then lets selectNextRequest pick the
     * rest. For example, with preparing and playing being the same instance, preparing is cleared,
     * so a non-empty queued request is prepared next.
     */
    override fun onComplete() {
      timeoutTask?.cancel()
      timeoutTask = null

      // 正在播放预加载的资源
      if (playingRequest === preparingRequest) {
        preparingRequest = PlayRequest.EMPTY
        playingRequest = PlayRequest.EMPTY
        selectNextRequest()

        // 正在播放请求的资源
      } else if (playingRequest === queuedRequest) {
        queuedRequest = PlayRequest.EMPTY
        playingRequest = PlayRequest.EMPTY
        selectNextRequest()
      }
    }

    private fun didWaitSwitchTimeout() {
      var err: String? = null

      if (Logger2.isLoggable("switcher", Log.DEBUG)) {
        err =
          "SyncSwitchClient[$sourceToken]~ didWaitSwitchTimeout:" + playingRequest.hashCode() + " vs " + queuedRequest.hashCode()
        Logger2.debugThrowable("switcher", null, err)
      }

      timeoutTask = null
      // 强制取消切换
      if (playingRequest === queuedRequest) {
        run(false, SwitchInfo.DEFAULT, 0)

        fallbackPlay()
      }
    }

    /**
     * Restarts the 40 s window when the server repeats the same queued request; does nothing if no
     * timer is running.
     */
    fun resetTimeout() {
      if (timeoutTask == null) return

      if (Logger2.isLoggable("switcher", Log.DEBUG)) {
        Logger2.debugThrowable("switcher", null, "SyncSwitchClient[$sourceToken]~ resetTimeout")
      }

      timeoutTask?.cancel()

      timeoutTask = AppContext.mainLoop().postTaskDelayed(
        SupplierTask(this::didWaitSwitchTimeout), TIMEOUT_LOADING
      )
    }

    /**
     * Passes the server-derived delay as run's third argument, only while a switch is being timed.
     */
    fun extendTimeout(delay: Long) {
      if (timeoutTask == null) return
      run(false, SwitchInfo.DEFAULT, delay)
    }
  }

  /**
   * Playlists inside the sync area; onEnter, onItemState and updateReadyCount test membership or
   * contents here.
   */
  private val schedulers = ArrayList<PlayList>()
  /**
   * Converts the server's ntpTime values to local elapsed time for switch delays.
   */
  private val clock: SyncClock

  private var player: ItemPlayer? = null
  private var isMaster = false
  private var isSyncing = false
  private var sourceToken = ""
  /**
   * Dedup keys of the form "<token>_<bool>", e.g. "t1_true"; ok-to-play is resent only when the
   * key changes. Master and client keep separate keys.
   */
  private var readyKey = ""
  private var readyKeyMaster = ""
  /**
   * Master-only heartbeat timer for preparedHeartbeat; cancelled by resetState and by
   * SwitchBlocker.onEnter.
   */
  private var timeoutTask: Task? = null
  private var blocker: SwitchBlocker? = null
  /**
   * Client-only timer, armed on item state 4 and cancelled by any play-state message with the
   * matching token.
   */
  private var fallbackTask: Task? = null

  /**
   * logTag of the playlist currently attached to the sync scheduler; an empty value forces
   * prepareRequest to reattach.
   */
  private var currentSchedulerName: String = ""
  /**
   * playingRequest is compared by identity (===) with the other two to tell which request the
   * scheduler was set to. equals is used only to detect a changed server request, so a changed
   * request gets a fresh instance that no longer matches playingRequest.
   */
  private var preparingRequest: PlayRequest = PlayRequest.EMPTY
  private var queuedRequest: PlayRequest = PlayRequest.EMPTY
  private var playingRequest: PlayRequest = PlayRequest.EMPTY

  private var readyCount: Int = 0

  /**
   * Only the sync scheduler is registered here; playlists are added by setSchedulers and the
   * player by setPlayer.
   */
  init {
    this.clock = channel.syncStats
    scheduler.addListener(this)
  }

  override fun onItemExtra(item: ScheduleInfo, type: Int, payload: Any?) {}

  /**
   * Called for the sync scheduler and every playlist. Requests are reset only when the sync
   * scheduler itself stops being playable.
   */
  override fun onPlayableChanged(scheduler: PlayScheduler, playable: Boolean) {
    updateOkToPlay()

    if (!playable && scheduler === this.scheduler) {
      resetState()
    }

    updateReadyCount()
  }

  override fun onItemScheduled(scheduler: PlayList, cacheState: CacheManager2.ResourceSetLoad, state: Int) {
    if (!isSyncing) return

    val playingInfo = this.scheduler.playingInfo
    val preparingInfo = this.scheduler.preparingInfo

    // With nothing playing or preparing after state 2, a client whose list has data asks the
    // server to stop the switch.
    if (state == 2) {
      // 当前没有正在播放或等待播放的资源
      if (playingInfo == null && preparingInfo == null) {
        if (scheduler.data?.isNotEmpty() == true && !isMaster) {
          sendStopSwitch()
        }
      }
    }

    updateReadyCount()
  }

  /**
   * The ready count is updated for both roles; the rest runs only on a syncing client.
   */
  override fun onPlayListEnded(scheduler: PlayList) {
    updateReadyCount()

    if (!isSyncing || isMaster) return

    val playingInfo = this.scheduler.playingInfo
    val preparingInfo = this.scheduler.preparingInfo

    // 当前没有正在播放或等待播放的资源
    if (playingInfo == null && preparingInfo == null) {
      if (scheduler.data?.isNotEmpty() == true) {
        sendStopSwitch()
        return
      }
    }

    // Clearing the name and playingRequest makes the next prepareRequest reattach, and makes the
    // identity checks in the blocker fail.
    fun skipPlayList() {
      currentSchedulerName = ""
      playingRequest = PlayRequest.EMPTY
    }

    skipPlayList()

    // 正在播放/等待播放的资源属于该调度，且该调度已找不到可播放的位置
    if ((playingInfo != null && playingInfo.startPayload === scheduler
        && scheduler.findIndexOpen(playingInfo) == -1)
      || (preparingInfo != null && preparingInfo.startPayload === scheduler
        && scheduler.findIndexOpen(preparingInfo) == -1)
    ) {
      this.scheduler.stopPlay("nothing-play")
    } else {
      scheduler.data
      this.scheduler.attachScheduler(scheduler)
    }

    sendStopSwitch()
  }

  override fun onActiveChanged(active: Boolean) {
    // Going offline drops all sync state, including the dedup keys, so the next updateOkToPlay
    // resends ok-to-play.
    if (!active) {
      scheduler.stopPlay("offline")
      resetState()
      sourceToken = ""
      currentSchedulerName = ""
      isMaster = false
      isSyncing = false
      readyKey = ""
      readyKeyMaster = ""
      setupBlocker(false)
    } else {
      // On reconnect, the current ok-to-play flag and ready count are pushed without dedup.
      sendToServer(MSG_TYPE_OK_TO_PLAY, MsgOkPlay(sourceToken, scheduler.isOkToPlay))
      sendToServer(MSG_TYPE_READY_COUNT, MsgReadyCountChange(sourceToken, readyCount))
    }
  }

  /**
   * Moves listeners from the old lists to the new ones. The blocker keeps a copy of the list it
   * was built with, so it is rebuilt while syncing.
   */
  fun setSchedulers(schedulers: List<PlayList>) {
    for (list in this.schedulers) {
      list.removeListener(this)
    }

    this.schedulers.clear()
    this.schedulers.addAll(schedulers)

    for (list in schedulers) {
      list.addListener(this)
    }

    if (isSyncing) {
      setupBlocker(false)
      setupBlocker(true)
    }
  }

  fun setPlayer(player: ItemPlayer) {
    if (this.player === player) return

    // Must run before this.player changes, because setupBlocker removes the step from the current
    // player's switcher.
    setupBlocker(false)
    this.player?.removeListener(this)
    this.player = player
    player.addListener(this)
    updateOkToPlay()

    if (isSyncing) {
      sendPlayingAndPreparingInfo()
      setupBlocker(true)
    }
  }

  /**
   * Ignores a player that is not the current one.
   */
  fun clearPlayer(player: ItemPlayer) {
    if (this.player !== player) return

    setupBlocker(false)
    this.player = null
    player.removeListener(this)
  }

  override fun onItemState(info: ScheduleInfo, type: Int, payload: Any?) {
    // Only item states 2, 3 and 4 send anything; the schedule filter is the same as in
    // SwitchBlocker.onEnter.
    when (type) {
      2 -> {
        val player = player ?: return
        // 管理端播放调度范围内的资源，才拦截播放
        if (isMaster && !schedulers.contains(info.schedule)) return
        // 客户端只处理同步调度
        else if (!isMaster && info.schedule !is SyncScheduler) return

        if (isMaster) {
          if (player.playingItem == info) {
            sendSwitchInfo(info, true)
            return
          } else if (player.preparingItem == info) {
            sendSwitchInfo(info, false)
          }

          return
        }

        // A client reports a queued switch with isPlaying false and a preloaded one with isPlaying
        // true.
        if (playingRequest === queuedRequest) {
          sendSwitchInfo(info, false)
          return
        } else if (playingRequest === preparingRequest) {
          sendSwitchInfo(info, true)
          return
        }
      }
      3 -> {
        val player = player ?: return

        // 当前未同步播放
        if (sourceToken.isEmpty()) return
        // 管理端播放调度范围内的资源，才拦截播放
        if (isMaster && !schedulers.contains(info.schedule)) return
        // 客户端只处理同步调度
        else if (!isMaster && info.schedule !is SyncScheduler) return

        if (isMaster) {
          if (player.playingItem == info) {
            sendSwitchInfo(info, true)
          } else if (player.preparingItem == info) {
            sendSwitchInfo(info, false)
          }
        } else {
          if (playingRequest === queuedRequest) {
            sendSwitchInfo(info, false)
          } else if (playingRequest === preparingRequest) {
            sendSwitchInfo(info, true)
          }
        }

        // 管理端定时重新上报预加载的资源
        if (isMaster) {
          timeoutTask?.cancel()
          timeoutTask = AppContext.mainLoop().postTaskDelayed(
            SupplierTask(this::preparedHeartbeat), TIMEOUT_LOADING_CHANGE
          )
        }
      }
      4 -> {
        val player = player ?: return

        // 管理端播放调度范围内的资源，才拦截播放
        if (isMaster && !schedulers.contains(info.schedule)) return
        // 客户端只处理同步调度
        else if (!isMaster && info.schedule !is SyncScheduler) return

        // For the playing item, a blank message (empty name, index -1, state 1, isPlaying false)
        // follows its own report.
        if (player.playingItem == info) {
          sendSwitchInfo(info, true)

          sendToServer(
            MSG_TYPE_PLAY_STATE, MsgPlayState(
              sourceToken,
              false,
              "",
              -1,
              1
            )
          )

        } else if (player.preparingItem == info) {
          sendSwitchInfo(info, false)
        }

        // 客户端超时后退出播放
        if (!isMaster) {
          fallbackTask?.cancel()
          fallbackTask = AppContext.mainLoop().postTaskDelayed(
            SupplierTask(this::fallbackPlay), TIMEOUT_FALLBACK
          )
        }
      }
      5, 7, 8, 9, 10 -> return
    }
  }

  /**
   * Returns true for sync-state messages, token mismatches and master play states; returns false
   * for client play states and other types.
   */
  override fun handleServerMsg(type: Int, msg: Any): Boolean {
    when (type) {
      MSG_TYPE_SYNC_STATE -> {
        handleSyncState(msg as MsgSwitchEnter)

        return true
      }
      MSG_TYPE_PLAY_STATE -> {
        val payload = msg as MsgPlayState

        if (payload.token != sourceToken) {
          if (Logger2.isLoggable("switcher", Log.DEBUG)) {
            Logger2.debugThrowable(
              "switcher", null,
              "SyncSwitchClient[$sourceToken]~ onNewMsg[$type] token mismatch: ${payload.token}"
            )
          }

          return true
        }

        if (isMaster) {
          when (payload.state) {
            4 -> {
              // The delay is the server time converted to local time minus now. For example, 105
              // 000 − 100 000 gives 5 000 ms.
              val time = clock.toLocalTime(payload.ntpTime) - SyncClock.elapsedRealtime()
              blocker?.extendTimeout(time)
            }
          }

          return true
        }

        fallbackTask?.cancel()
        fallbackTask = null

        when (payload.state) {
          // For a repeated request, e.g. ("A", 3) twice, the queued instance is kept and the
          // timeout restarted, so selectNextRequest returns early; a different request replaces
          // it.
          2, 3 -> {
            val newRequest = PlayRequest(payload.scheduler, payload.index)
            // 请求发生变化
            if (newRequest != queuedRequest) {
              queuedRequest = newRequest
            } else {
              blocker?.resetTimeout()
            }

            selectNextRequest()
          }
          7 -> {
            val newRequest = PlayRequest(payload.scheduler, payload.index)

            // Ignores a preload the scheduler is already preparing for the same playlist and index
            // while a queued switch waits.
            val playing = scheduler.preparingInfo
            if (playing != null
              && (playing.stopPayload is PlayRequest)
            ) {
              val playingRequest = playing.stopPayload as PlayRequest
              if (playingRequest.index == payload.index
                && currentSchedulerName == payload.scheduler
                && this.playingRequest === queuedRequest
              ) {
                return true
              }
            }

            // Also ignores it if that index is already playing and no request is pending.
            val playingInfo = scheduler.playingInfo
            if (playingInfo != null) {
              if (playingInfo.stopPayload is PlayRequest) {
                val playingRequest = playingInfo.stopPayload as PlayRequest
                if (playingRequest.index == payload.index
                  && currentSchedulerName == payload.scheduler
                  && this.playingRequest === PlayRequest.EMPTY
                ) {
                  return true
                }
              }
            }

            // 请求发生变化
            if (newRequest != preparingRequest) {
              preparingRequest = newRequest
            }

            selectNextRequest()
          }
          8 -> {
            // State 8 drops any preload so selectNextRequest acts on the queued request.
            preparingRequest = PlayRequest.EMPTY
            val newRequest = PlayRequest(payload.scheduler, payload.index)
            // 请求发生变化
            if (newRequest != queuedRequest) {
              queuedRequest = newRequest
            }

            selectNextRequest()
          }
          4 -> {
            // Only a client waiting on the queued request applies the server's delay.
            if (playingRequest === queuedRequest) {
              val time = clock.toLocalTime(payload.ntpTime) - SyncClock.elapsedRealtime()

              if (Logger2.isLoggable("ddd", Log.ERROR)) {
                Logger2.errorThrowable("ddd", null, "switch delay $time")
              }

              blocker?.extendTimeout(time)
            }
          }
          9 -> {
            // Releases a held switch before stopping the scheduler and forgetting the attached
            // playlist.
            blocker?.finish()

            scheduler.stopPlay("exit-sync-switch")
            currentSchedulerName = ""
          }
        }

        return false
      }
    }

    return false
  }

  private fun updateOkToPlay() {
    if (!isActive) return

    // A master is ready when the sync scheduler or any playlist is; a client uses the sync
    // scheduler alone.
    if (isMaster) {
      var canPlay = scheduler.isOkToPlay

      for (s in schedulers) {
        if (s.isOkToPlay) {
          canPlay = true
          break
        }
      }

      val key = "${sourceToken}_$canPlay"
      if (readyKeyMaster == key) return

      readyKeyMaster = key
      sendToServer(MSG_TYPE_OK_TO_PLAY, MsgOkPlay(sourceToken, canPlay))

    } else {
      val key = "${sourceToken}_${scheduler.isOkToPlay}"
      if (readyKey == key) return

      readyKey = key
      sendToServer(MSG_TYPE_OK_TO_PLAY, MsgOkPlay(sourceToken, scheduler.isOkToPlay))
    }
  }

  private fun sendSwitchInfo(info: ScheduleInfo, isPlaying: Boolean) {
    // Item state 2 maps to 2, 3 to 3 and 4 to 7. Anything else maps to 1.
    val type = when (info.item.state) {
      2 -> 2
      3 -> 3
      4 -> 7
      else -> 1
    }

    sendToServer(
      MSG_TYPE_PLAY_STATE, MsgPlayState(
        sourceToken, isPlaying,
        // 管理端无法区分
        if (isMaster) info.schedule.logTag else (info.startPayload as PlayList).logTag,
        info.playIndex, type, key = info.item.tag.let { if (it is ResourceKey) it.key else "" }
      )
    )
  }

  /**
   * Sends one message for the playing slot and one for the preparing slot. A slot that is empty or
   * outside schedulers is sent as blank, with index -1 and state 1.
   */
  private fun sendPlayingAndPreparingInfo() {
    val player = player ?: return
    val playing = player.playingItem
    val preparing = player.preparingItem

    if (playing == null || !schedulers.contains(playing.schedule)) {
      sendToServer(
        MSG_TYPE_PLAY_STATE, MsgPlayState(
          sourceToken, true, "",
          -1, 1
        )
      )
    } else {
      sendSwitchInfo(playing, true)
    }

    if (preparing == null || !schedulers.contains(preparing.schedule)) {
      sendToServer(
        MSG_TYPE_PLAY_STATE, MsgPlayState(
          sourceToken, false, "",
          -1, 1
        )
      )
    } else {
      sendSwitchInfo(preparing, false)
    }
  }

  /**
   * A blank message with state 10 and isPlaying true, sent by clients when their playlists cannot
   * continue.
   */
  private fun sendStopSwitch() {
    sendToServer(
      MSG_TYPE_PLAY_STATE, MsgPlayState(
        sourceToken, true, "",
        -1, 10
      )
    )
  }

  /**
   * Clients only. A preload takes priority over a queued request, and a request already being
   * played is left alone.
   */
  private fun selectNextRequest() {
    if (isMaster) return

    if (preparingRequest !== PlayRequest.EMPTY) {
      // 在等待切换该资源
      if (playingRequest === preparingRequest) return

      if (prepareRequest(preparingRequest)) {
        // 切换到正在加载的资源
        playingRequest = preparingRequest
      } else {
        // If the playlist is missing or nothing is preparing, nothing counts as playing, and the
        // server is sent state 9 with that playlist name.
        playingRequest = PlayRequest.EMPTY

        sendSwitchRequest(preparingRequest.scheduler, true)
      }
    } else {
      if (queuedRequest !== PlayRequest.EMPTY) {
        // 在等待切换该资源
        if (playingRequest === queuedRequest) return

        // Releases any held switch before moving the scheduler to the queued request.
        blocker?.finish()

        if (prepareRequest(queuedRequest)) {
          // 切换到正在加载的资源
          playingRequest = queuedRequest
        } else {
          playingRequest = PlayRequest.EMPTY

          sendSwitchRequest(queuedRequest.scheduler, false)
        }
      } else {
        // With no requests left, anything still playing from a request is stopped.
        if (playingRequest !== PlayRequest.EMPTY) {
          scheduler.stopPlay("nothing-play")
          currentSchedulerName = ""
          playingRequest = PlayRequest.EMPTY
        }
      }
    }
  }

  /**
   * Does nothing without a player or a TransitionPlayer switcher; setup is skipped when a blocker
   * already exists.
   */
  private fun setupBlocker(setup: Boolean) {
    val player = player ?: return

    if (setup) {
      if (blocker != null) return

      val switcher = player.switcher
      if (switcher == null || switcher !is TransitionPlayer) return

      // 新增当前调度，可以切入同步播放区域
      val scheduler = ArrayList<PlayScheduler>(schedulers)
      scheduler.add(this.scheduler)

      blocker = SwitchBlocker(switcher, scheduler)
      switcher.addStep(blocker!!)

      if (Logger2.isLoggable(TAG, Log.DEBUG)) {
        Logger2.debugThrowable(TAG, null, "setup blocker: $blocker")
      }
    } else if (blocker != null) {
      val switcher = player.switcher
      if (switcher != null && switcher is TransitionPlayer) {
        switcher.removeStep(blocker!!)

        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
          Logger2.debugThrowable(TAG, null, "unsetup blocker: $blocker")
        }

        blocker = null
      }
    }
  }

  private fun handleSyncState(msg: MsgSwitchEnter) {
    // 现在和之前不一致
    if (isSyncing != msg.enter || (sourceToken != msg.token)) {
      isSyncing = msg.enter
      sourceToken = msg.token

      // 正在同步播放
      if (isSyncing) {
        isMaster = msg.master
        updateOkToPlay()

        if (isMaster) {
          sendPlayingAndPreparingInfo()
          // A master stops its own sync scheduler; its playlists drive playback and report through
          // onItemState.
          scheduler.stopPlay("master-play")
        }

        setupBlocker(true)

        // Sent unconditionally with the stored count; updateReadyCount then sends again only if
        // the count changed.
        sendToServer(MSG_TYPE_READY_COUNT, MsgReadyCountChange(sourceToken, readyCount))
        updateReadyCount()

        // 停止同步播放
      } else {
        isMaster = false
        setupBlocker(false)
        scheduler.stopPlay("exit-sync-switch")
        resetState()
        currentSchedulerName = ""
        readyKey = ""
        readyKeyMaster = ""
      }
    }
  }

  private fun fallbackPlay() {
    currentSchedulerName = ""
    scheduler.stopPlay("fallback-play")
    resetState()
  }

  /**
   * Counts the items of the first playlist with non-empty data. For example, lists holding [] and
   * [a, b, c] give 3, and no data gives 0.
   */
  private fun updateReadyCount() {
    if (!isSyncing) return

    // 第一个有资源的调度的资源数
    val count = schedulers.firstNotNullOfOrNull { list -> list.data?.takeIf { it.isNotEmpty() }?.size } ?: 0
    if (count == this.readyCount) return

    if (Logger2.isLoggable(TAG, Log.DEBUG)) {
      Logger2.debugThrowable(
        TAG, null,
        "ready count changed: ${this.readyCount} -> $count"
      )
    }

    this.readyCount = count
    sendToServer(MSG_TYPE_READY_COUNT, MsgReadyCountChange(sourceToken, count))
  }

  /**
   * Re-sends the preparing item every 20 s while it belongs to schedulers; once it does not,
   * timeoutTask stays null and the loop ends.
   */
  private fun preparedHeartbeat() {
    timeoutTask = null

    val player = player ?: return
    val preparing = player.preparingItem ?: return
    if (!schedulers.contains(preparing.schedule)) return

    sendSwitchInfo(preparing, false)

    timeoutTask = AppContext.mainLoop().postTaskDelayed(
      SupplierTask(this::preparedHeartbeat), TIMEOUT_LOADING_CHANGE
    )
  }

  private fun sendSwitchRequest(scheduler: String, isPlaying: Boolean) {
    sendToServer(
      MSG_TYPE_PLAY_STATE,
      MsgPlayState(sourceToken, isPlaying, scheduler, -1, 9)
    )
  }

  /**
   * Leaves the blocker, token, role and dedup keys unchanged; callers clear those themselves.
   */
  private fun resetState() {
    currentSchedulerName = ""
    playingRequest = PlayRequest.EMPTY
    preparingRequest = PlayRequest.EMPTY
    queuedRequest = PlayRequest.EMPTY

    timeoutTask?.cancel()
    timeoutTask = null

    fallbackTask?.cancel()
    fallbackTask = null
  }

  private fun prepareRequest(request: PlayRequest): Boolean {
    // Reattaches when the requested playlist differs or the scheduler has no sections. It returns
    // false if no playlist has that logTag.
    if (currentSchedulerName != request.scheduler || scheduler.getSections().isEmpty()) {
      val list = schedulers.find { it.logTag == request.scheduler } ?: return false
      currentSchedulerName = request.scheduler
      // 初始化 sections 数据
      list.data
      scheduler.attachScheduler(list)
    }

    // 更新播放索引
    scheduler.setPlayIndex(request.index)

    // 更新 stopPayload 为 request
    val preparing = scheduler.preparingInfo ?: return false
    // Tagging the preparing info with the request lets server state 7 recognise an index already
    // being prepared or played.
    preparing.stopPayload = request

    return true
  }

  /**
   * Value type for a server request: equal when both playlist name and index match. The hash is 31
   * × hash(scheduler) + index. EMPTY is a shared ("", −1) instance compared by identity.
   */
  private class PlayRequest(val scheduler: String, val index: Int) {

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is PlayRequest) return false

      if (scheduler != other.scheduler) return false
      if (index != other.index) return false

      return true
    }

    override fun hashCode(): Int {
      var result = scheduler.hashCode()
      result = 31 * result + index.hashCode()
      return result
    }

    override fun toString(): String {
      return "PlayRequest(scheduler=$scheduler, index=$index)"
    }

    companion object {
      val EMPTY = PlayRequest("", -1)
    }
  }
}
