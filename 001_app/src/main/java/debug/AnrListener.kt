package debug

/**
 * Told by DebugClient of a stall: the stage ("anr", "media-player-release", ...), the thread that
 * hangs and what was reported with it (its stack under "stacks").
 */
fun interface AnrListener {
    fun onEvent(stage: String, thread: Thread, extras: Map<*, *>)
}
