/*
 * Alternates one minute of normal play with an ad period of at most one minute, sending the
 * listener the sections of the next ad sector and an empty list when normal play returns. State
 * lives in the mode flag, the normal-period start time, the ad time played and the sector counter.
 * Every event (load, adPlayed, resume, or a timer firing) goes through schedulePlay, which cancels
 * the pending task and posts a switchPlay for when the current period should end. Each step is
 * also written to Logger2 under the tag "ddd" at error level when that level is enabled.
 */
package ad.policy

import android.os.SystemClock
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.cover2.Section
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import ashy.earl.common.task.UnaryTask

/**
 * Alternates 1 minute of normal play with up to 1 minute of ad play,
 * cycling through ad sectors 1 to 3.
 */
class ShortAdPlayPolicy : PlaybackController {
    private val scheduler: TaskExecutor = AppContext.taskExecutor()
    private val sections = arrayListOf<Section>()
    private var player: PlaybackController.PlaybackListener? = null
    private var scheduledTask: Task? = null
    private var paused = false
    private var adPlaying = false
    private var normalStartMillis = 0L
    /**
     * 0 after load, then 1 to 3 in turn as each ad period begins.
     */
    private var sector = 0
    /**
     * Accumulates playTime from adPlayed; switchPlay sets it back to 0.
     */
    private var playedMillis = 0L

    private fun findSectionsForSector(sector: Int): java.util.ArrayList<Section> {
        // Built as "sector" plus the number, so sector 2 selects sections whose adSector is
        // "sector2".
        val sectorString = "sector${sector}"
        return sections.filterTo(arrayListOf()) {
            it.adSector == sectorString
        }
    }

    private fun schedulePlay(reason: String) {
        val now = SystemClock.elapsedRealtime()
        // "last" is the time since normalStartMillis, which is the raw clock value whenever that
        // start is 0.
        val msg = "schedulePlay: $reason, mPlayingAd:$adPlaying, sector:$sector, played:$playedMillis, last:${now - normalStartMillis}"
        // The check comes first, so no message is written when error logging is off for "ddd".
        if (Logger2.isLoggable("ddd", Log.ERROR)) { Logger2.e("ddd", null, msg) }
        if (adPlaying) {
            scheduledTask?.cancel()
            // Only a fresh ad period notifies the player. Later adPlayed calls only shorten the
            // remaining minute.
            if (playedMillis == 0L) {
                val sections = findSectionsForSector(sector)
                if (sections.isEmpty()) {
                    // An empty sector skips straight to normal play and does not try the next
                    // sector.
                    switchPlay(false)
                } else {
                    player?.notifyItem(sections, reason)
                    scheduledTask = scheduler.postTaskDelayed(UnaryTask(::switchPlay, false), 1 * 60_000L - playedMillis)
                }
            } else if (playedMillis >= 1 * 60_000L) {
                // Once a full minute has been reported, for example 30000 ms then 35000 ms, normal
                // play starts without waiting for the timer.
                switchPlay(false)
            } else {
                scheduledTask = scheduler.postTaskDelayed(UnaryTask(::switchPlay, false), 1 * 60_000L - playedMillis)
            }
        } else {
            // Set only when a normal period begins, so a reschedule 20000 ms into it posts the
            // switch 40000 ms later instead of a full minute.
            if (normalStartMillis == 0L) {
                normalStartMillis = now
            }
            player?.notifyItem(emptyList(), "stop-ad-play")
            scheduledTask?.cancel()
            // The delay is negative or zero when the deadline has already passed, as after a long
            // pause.
            scheduledTask = scheduler.postTaskDelayed(UnaryTask(::switchPlay, true), normalStartMillis + 1 * 60_000L - now)
        }
    }

    private fun switchPlay(playing: Boolean) {
        // Guards against a stale posted task switching to the state the controller is already in.
        if (adPlaying == playing) return
        val msg = "switchPlay, adPlay:$playing"
        if (Logger2.isLoggable("ddd", Log.ERROR)) { Logger2.e("ddd", null, msg) }
        this.adPlaying = playing
        playedMillis = 0L
        normalStartMillis = 0L
        if (playing) {
            // Incrementing before the range check makes the first ad period after load use sector
            // 1.
            sector ++
            if (sector > 3) {
                sector = 1
            }
        }
        schedulePlay(if (playing) "switch-ad-play" else "switch-normal-play")
    }

    override fun load(sections: List<Section>, playImpl: PlaybackController.PlaybackListener) {
        // Equal contents return early without replacing the listener or resetting the sector.
        if (this.sections == sections) return
        this.sections.clear()
        this.sections.addAll(sections)
        this.player = playImpl
        sector = 0
        // schedulePlay is called even when adPlaying is still true, so a reload during an ad
        // period continues the current minute.
        schedulePlay("ad-play-list-changed")
    }

    override fun writeLog(to: StringBuilder, prefix: String) {
        if (sections.isEmpty()) {
            to.append(prefix)
            to.append("No sections\n")
        } else {
            to.append(prefix)
            to.append("ad 3-1 play policy\n")
            val now = SystemClock.elapsedRealtime()
            if (adPlaying) {
                to.append(prefix)
                to.append(" ad playing(sector").append(sector).append(")\n")
                sections.forEach {
                    to.append(prefix)
                    to.append("   ")
                    player?.describe(to, it)
                    to.append("\n")
                }
            } else {
                to.append(prefix)
                to.append(" normal playing(")
                // Uses the one-minute length that schedulePlay uses, so the figure matches the
                // posted switch while nothing is paused.
                to.append(normalStartMillis + 1 * 60_000L - now).append(" ms")
                to.append(" left)\n")
            }

        }
    }

    override fun adPlayed(section: Section, playTime: Long) {
        val msg = "adPlayed: ${section.cacheName}, playTime: $playTime"
        if (Logger2.isLoggable("ddd", Log.ERROR)) { Logger2.e("ddd", null, msg) }
        playedMillis += playTime
        schedulePlay("ad-played")
    }

    override fun pause() {
        if (paused) return
        // Logged only on a real transition, because a repeated pause returns first.
        if (Logger2.isLoggable("ddd", Log.ERROR)) { Logger2.e("ddd", null, "pause") }
        paused = true
        scheduledTask?.cancel()
        scheduledTask = null
    }

    override fun resume() {
        if (!paused) return
        if (Logger2.isLoggable("ddd", Log.ERROR)) { Logger2.e("ddd", null, "resume") }
        paused = false
        // Normal play picks up the stored deadline, while an ad period in progress gets a fresh
        // minute minus the ad time already reported.
        schedulePlay("resume-ad-play")
    }

    companion object
}
