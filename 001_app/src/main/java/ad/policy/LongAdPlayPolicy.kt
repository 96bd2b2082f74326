/*
 * Drives a two-state timer that alternates a three-minute normal period with an ad period of at
 * most one minute, and tells the listener which sections to play. load stores the sections and the
 * listener, then starts scheduling. schedulePlay posts a delayed switchPlay on the shared task
 * executor, and switchPlay flips the state, clears the period counters and schedules again.
 * adPlayed adds reported ad time so the ad minute can end early, pause cancels the pending switch,
 * and resume schedules again from the saved period state.
 */
package ad.policy

import android.os.SystemClock
import com.dorsazo.player.base.app.AppContext
import app.cover2.Section
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import ashy.earl.common.task.UnaryTask

/**
 * Alternates 3 minutes of normal play with up to 1 minute of ad play,
 * cycling through ad sectors 1 to 3.
 */
class LongAdPlayPolicy : PlaybackController {
    private val scheduler: TaskExecutor = AppContext.taskExecutor()
    private val sections = arrayListOf<Section>()
    private var player: PlaybackController.PlaybackListener? = null
    private var scheduledTask: Task? = null
    private var paused = false
    private var adPlaying = false
    private var normalStartMillis = 0L
    /**
     * Stays 0 until the first ad period; switchPlay then advances it 1, 2, 3, 1, so each ad period
     * uses the next sector.
     */
    private var sector = 0
    /**
     * Ad time reported through adPlayed since the current ad period began; 0 marks a fresh period
     * that has not yet notified the player.
     */
    private var playedMillis = 0L

    private fun findSectionsForSector(sector: Int): java.util.ArrayList<Section> {
        // Matches against adSector strings such as "sector1"; all sections are scanned on every
        // call.
        val sectorString = "sector${sector}"
        return sections.filterTo(arrayListOf()) {
            it.adSector == sectorString
        }
    }

    private fun schedulePlay(reason: String) {
        val now = SystemClock.elapsedRealtime()
        if (adPlaying) {
            scheduledTask?.cancel()
            // Notify only when an ad period begins. Each later adPlayed only recomputes the rest
            // of the minute.
            if (playedMillis == 0L) {
                val sections = findSectionsForSector(sector)
                if (sections.isEmpty()) {
                    // A sector with no sections ends the ad period at once, and switchPlay then
                    // starts normal play.
                    switchPlay(false)
                } else {
                    player?.notifyItem(sections, reason)
                    scheduledTask = scheduler.postTaskDelayed(UnaryTask(::switchPlay, false), 1 * 60_000L - playedMillis)
                }
            } else if (playedMillis >= 1 * 60_000L) {
                switchPlay(false)
            } else {
                // The remainder is counted from now: after 45000 ms have been reported, the switch
                // back is posted 15000 ms later.
                scheduledTask = scheduler.postTaskDelayed(UnaryTask(::switchPlay, false), 1 * 60_000L - playedMillis)
            }
        } else {
            // The start is kept until switchPlay clears it, so a resume or reload keeps the
            // original deadline: a period started at 10000 and rescheduled at 70000 posts its
            // switch 120000 ms later.
            if (normalStartMillis == 0L) {
                normalStartMillis = now
            }
            player?.notifyItem(emptyList(), "stop-ad-play")
            scheduledTask?.cancel()
            scheduledTask = scheduler.postTaskDelayed(UnaryTask(::switchPlay, true), normalStartMillis + 3 * 60_000L - now)
        }
    }

    private fun switchPlay(playing: Boolean) {
        // A posted switch that matches the current state does nothing, so only a real change
        // resets the counters and moves the sector.
        if (adPlaying == playing) return
        this.adPlaying = playing
        playedMillis = 0L
        normalStartMillis = 0L
        if (playing) {
            sector ++
            if (sector > 3) {
                sector = 1
            }
        }
        schedulePlay(if (playing) "switch-ad-play" else "switch-normal-play")
    }

    override fun load(sections: List<Section>, playImpl: PlaybackController.PlaybackListener) {
        // An equal list returns early, so the stored listener is not replaced either.
        if (this.sections == sections) return
        this.sections.clear()
        this.sections.addAll(sections)
        this.player = playImpl
        // adPlaying is left as it is, so a reload during an ad period restarts from sector 1 only
        // at the next ad period.
        sector = 0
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
                // Goes negative if the posted switch is late or has been cancelled by pause.
                to.append(normalStartMillis + 3 * 60_000L - now).append(" ms")
                to.append(" left)\n")
            }

        }
    }

    override fun adPlayed(section: Section, playTime: Long) {
        playedMillis += playTime
        schedulePlay("ad-played")
    }

    override fun pause() {
        if (paused) return
        paused = true
        scheduledTask?.cancel()
        // With the reference cleared, only resume or another schedulePlay call creates a new
        // timer.
        scheduledTask = null
    }

    override fun resume() {
        if (!paused) return
        paused = false
        schedulePlay("resume-ad-play")
    }

    companion object
}
